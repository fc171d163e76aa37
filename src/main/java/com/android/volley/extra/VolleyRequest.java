/*
 * POST request whose URL comes from the native nativeUrl method and whose outcome reaches the
 * listener as a VolleyResponse, for success and failure alike. Parameters collected by addParam go
 * into the query string when a binary payload is set, with the payload as the body, and into the
 * form body otherwise. getUrl builds the URL once and caches it, so parameters must be added
 * before the queue first asks for it. The request ID is stored as the tag and copied into every
 * response together with the sequence number.
 */
package com.android.volley.extra;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torrenex.sdk.util.LogUtils;
import com.torrenex.sdk.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class VolleyRequest extends Request<VolleyResponse> {

    public static final int LEVEL_HIGH = 1;

    public static final int LEVEL_MEDIUM = 2;

    public static final int LEVEL_LOW = 3;

    private final Response.Listener<VolleyResponse> listener;

    /**
     * 参数
     */
    private Map<String, String> params;

    private String strURL;

    /**
     * 二进制上传
     */
    private byte[] payload;

    private String contentType;

    private boolean backgroundMode;

    private static final String TAG = "http";

    public VolleyRequest(int requestID, Response.Listener<VolleyResponse> listener) {
        this(requestID, listener, LEVEL_LOW);
    }

    /**
     * Caching is off and the tag holds the boxed requestID, which getID casts back. The level
     * picks the timeout (5 s, 20 s or 30 s) with one retry and backoff multiplier 1, so the retry
     * waits just as long; any other level keeps Volley's default policy.
     */
    public VolleyRequest(int requestID, Response.Listener<VolleyResponse> listener, int level) {
        super(Method.POST, null, null);

        this.listener = listener;

        setShouldCache(false);
        setTag(requestID);

        switch (level) {
        case LEVEL_HIGH:
            setRetryPolicy(new DefaultRetryPolicy(1000 * 5, 1, 1));
            break;

        case LEVEL_MEDIUM:
            setRetryPolicy(new DefaultRetryPolicy(1000 * 20, 1, 1));
            break;

        case LEVEL_LOW:
            setRetryPolicy(new DefaultRetryPolicy(1000 * 30, 1, 1));
            break;
        }
    }

    @Override
    protected Response<VolleyResponse> parseNetworkResponse(NetworkResponse response) {
        Response<VolleyResponse> ret;
        try {
            // Decodes the body with the charset named in the headers; an unsupported charset
            // becomes a ParseError, which Volley then routes to deliverError.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtils.info(TAG, "response <== seq=%d,id=%d,response=%s",
                    getSequence(), getID(), json);
            ret = Response.<VolleyResponse> success(new VolleyResponse(json, this),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    @Override
    protected void deliverResponse(VolleyResponse response) {
        if (listener != null && !isCanceled())
            listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Errors are wrapped in a VolleyResponse and sent to the same listener, so callers must
        // check isError; a cancelled request delivers nothing.
        if (listener != null && !isCanceled()) {
            VolleyResponse response = new VolleyResponse(error, this);
            listener.onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getUrl() {
        // Built once and cached; addParam calls made after the first getUrl do not change the URL.
        if (strURL != null) {
            return strURL;
        }

        strURL = nativeUrl();

        // With a payload the body is raw bytes, so parameters must go into the query. Without one
        // they stay out of the URL and super.getBody form-encodes them from getParams.
        if (params != null && payload != null) {
            strURL = Utils.urlBuildQuery(strURL, params,
                    getParamsEncoding());
        }

        LogUtils.debug(TAG, "request  ==> seq=%d,id=%d,url=%s",
                getSequence(), getID(), strURL);

        return strURL;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return payload != null ? payload : super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return contentType != null ? contentType : super.getBodyContentType();
    }

    /**
     * 获取请求ID
     */
    public int getID() {
        // Throws ClassCastException if the tag has been replaced by something other than an
        // Integer.
        return (Integer) getTag();
    }

    public void setBackgroundMode(boolean v) {
        backgroundMode = v;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Null or empty keys and values are skipped without notice; a repeated key overwrites the
     * earlier value.
     */
    public void addParam(String key, String val) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
            return;
        }

        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.put(key, val);
    }

    public void addParam(Map<String, String> param) {
        if (param == null || param.isEmpty()) {
            return;
        }

        if (params == null) {
            // The first map is stored itself, not copied, so later addParam calls write into the
            // caller's map.
            params = param;
        } else {
            params.putAll(param);
        }
    }

    public void setPayload(byte[] binary) {
        payload = binary;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    /**
     * 构造带查询参数的URL
     */
    public void buildQuery() {
        // Unlike getUrl, this adds the query whenever parameters exist, even without a payload. It
        // only takes effect if called before the first getUrl, since both share the cached strURL.
        if (strURL == null) {
            strURL = nativeUrl();
            if (params != null && !params.isEmpty()) {
                strURL = Utils.urlBuildQuery(strURL, params,
                        getParamsEncoding());
            }
        }
    }

    private native String nativeUrl();
}
