/*
 * Builds a Volley request whose body is a multipart entity. Files added through addFile and the
 * request's ordinary params are merged into one params object the first time getBody runs, and
 * that object produces the HttpEntity that is written out as the body bytes. getBody has to run
 * before getBodyContentType, because httpEntity stays null until then.
 */
package com.android.volley.extra.multipart;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.extra.VolleyRequest;
import com.android.volley.extra.VolleyResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;

public class MultipartRequest extends VolleyRequest {
	
	
	private MultipartRequestParams multipartParams = new MultipartRequestParams();
	
	private HttpEntity httpEntity = null;
	
	/**
	 * Stays true until the first getBody call. After that the params are not merged again, so
	 * files added later are left out of the body.
	 */
	private boolean build = true;
	
	public MultipartRequest(int id, Response.Listener<VolleyResponse> cb) {
		super(id, cb);
	}
	
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		buildMultipartParams();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {  
            httpEntity.writeTo(bos);  
        }  
        catch (IOException e) {  
        	// getBody can only declare AuthFailureError, so the IOException from writing the
        	// entity is wrapped in it.
        	throw new AuthFailureError(e.getMessage(), e);
        }
        return  bos.toByteArray();
	}
	
	@Override
	public String getBodyContentType() {
		return httpEntity.getContentType().getValue();
	}
	
	public void addFile(String paramName, MultipartRequestParams.FileWrapper file) {
		multipartParams.put(paramName, file);
	}
	
	
	private void buildMultipartParams() throws AuthFailureError {
		if(build) {
			build = false;
			
			multipartParams.putAll(super.getParams());
			
	        httpEntity = multipartParams.getEntity();
		}
	}
	
}
