/*
 * Exposes a face-authentication flow that a webview page can call: the request first fetches an
 * auth key by POSTing JSON, then hands that key, with the user's name, ID number and user id, to
 * the face-authentication SDK builder. The SDK's result string travels back through an
 * OnAuthReturnListener chain to the webview callback the caller named. Control passes from
 * openGarvetorSDK to getAuthKey (background fetch through submit, then main-thread handling) and
 * on to faceAuth. Alongside the SDK launch, a separate thread posts the same identity fields as a
 * form through updateUserAuthKey and postMethod.
 */
package io.dcloud.woxin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.garvetor.SuperReal.api.OnResultListener;
import com.garvetor.SuperReal.api.SuperBuilder;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a StandardFeature, its public methods are invoked with the calling webview and the JavaScript
 * argument array.
 */
public class PGPluginTest extends StandardFeature {
    private static final String URL_NOTIFY = "http://api.example/icredit/auth/garvetorNotify.do";//回调地址
    /**
     * Sent as oid_partner in the auth-key request.
     */
    private static final String PARTNER_NO = "YOUR_PARTNER_NO";//商户号

    /**
     * Expects jArray as [callbackId, [action, name, idNo, userid]], e.g. ["cb1", ["auth", "Name",
     * "ID", "u1"]]; action is only logged.
     */
    public void openGarvetorSDK(IWebview pWebview, JSONArray jArray) {
        Log.d("_garvetor", "========== openGarvetorSDK ==========");
        Log.d("_garvetor", "jArray: " + jArray.toString());

        final String callbackId = jArray.optString(0);
        final JSONArray jData = jArray.optJSONArray(1);
        // Without a second array element nothing is started and the JavaScript callback is never
        // invoked.
        if (jData != null) {
            String action = jData.optString(0);
            String name = jData.optString(1);//姓名
            String idNo = jData.optString(2);//身份证号
            String userid = jData.optString(3);//用户名
            Log.d("_garvetor", "Action: " + action + "," + "Name: " + name + "," + "ID: " + idNo);
            // The type is fixed to "auth", which is the value that makes getAuthKey go on to
            // faceAuth.
            getAuthKey(pWebview.getContext(), "auth", name, idNo, userid, new OnAuthReturnListener() {
                @Override
                public void onResult(String result) {
                    try {
                        // The SDK result must be JSON object text; otherwise the exception is
                        // logged and no callback fires. keepCallback false makes it a one-shot
                        // callback.
                        JSONObject retData = new JSONObject(result);
                        JSUtil.execCallback(pWebview, callbackId, retData, JSUtil.OK, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * doInBackground runs the network request off the main thread; onPostExecute then runs on the
     * main thread, where the Toast and the SDK launch happen.
     */
    private void getAuthKey(final Context context, final String type, final String idname, final String idno, final String userid, final OnAuthReturnListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("oid_partner", PARTNER_NO);//商户编号
                    jsonObject.put("transcode", "1014");//接口名
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // submit returns "" on any failure, which the parse below turns into the failure
                // branch.
                return submit("http://api.example/icredit/auth/getAuthKey.do", jsonObject);
            }

            @Override
            protected void onPostExecute(String resultData) {
                super.onPostExecute(resultData);
                Log.e("super", "resultData : " + resultData);

                String auth_key = "";
                try {
                    // An empty or non-JSON response throws here, leaving auth_key as "".
                    JSONObject jsonObject = new JSONObject(resultData);
                    auth_key = jsonObject.optString("auth_key");//取出auth_key
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no key the user only sees a Toast; the listener is never called, so the
                // webview gets no callback.
                if ("".equals(auth_key)) {
                    Toast.makeText(context, "AUTH_KEY 获取失败！", Toast.LENGTH_LONG).show();

                } else if ("auth".equals(type)) {
                    faceAuth(context, auth_key, idname, idno, userid, listener);
                }
            }
        }.execute();
    }


    /**
     * Returns the raw response body, or "" when the status is not 200 or when any exception
     * occurs.
     */
    private String submit(String path, JSONObject json) {
        String returnStr = "";
        Log.e("superdemo", "strUrl:" + path);
        try {

            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            OutputStream outputStream = conn.getOutputStream();

            // getBytes() uses the platform default charset for the JSON body.
            outputStream.write(json.toString().getBytes());
            outputStream.close();
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                inputStream.close();
                returnStr = new String(outStream.toByteArray());//取出返回值
            }
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            returnStr = "";
        }
        return returnStr;
    }



    /**
     * Configures the SDK builder with the auth key, notify URL, ID data and user id as order info,
     * then starts the SDK on the given context.
     */
    public void faceAuth(Context context, String authKey, final String idName, final String idNo, final String userid, final OnAuthReturnListener listener){

        SuperBuilder superBuilder = new SuperBuilder("1", authKey, URL_NOTIFY,
                new OnResultListener() {
                    @Override
                    public void onResult(String result) {

                        Log.e("super", "faceAuth result : " + result);
                        // Forwards the SDK's result unchanged up to openGarvetorSDK's listener.
                        listener.onResult(result);
                    }
                });

        superBuilder.setIDCard(idName, idNo);
        superBuilder.isShowConfirm(false);
        superBuilder.setUserPhone("");//设置手机号
        superBuilder.setInfoOrder(userid);//传入订单信息
        // Runs concurrently with the SDK launch below, so the update request and the SDK result
        // have no fixed order; its exceptions are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUserAuthKey( idNo,idName,userid);
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        superBuilder.faceAuth(context);

    }



    /**
     * Sends idNo, idName and userid as a form POST and returns the response body as a string.
     */
    public String updateUserAuthKey(String idNo, String idName,String userid) throws HttpException, IOException {
        HttpClient httpclient = new HttpClient();
        String url = "https://api.example/icredit/auth/updateUserAuthKey.do";
        HttpMethod method = postMethod(idNo, idName, url,userid);
        httpclient.executeMethod(method);
        String responseResult = new String(method.getResponseBodyAsString().getBytes("ISO-8859-1"));
        method.releaseConnection();
        Log.e("response", "response:" + responseResult);
        return responseResult;
    }


    /**
     * Builds a form-encoded POST carrying the three identity fields; the caller executes it.
     */
    private HttpMethod postMethod(String idNo, String idName, String url,String userid) {
        PostMethod httppost = new PostMethod(url);
        httppost.setRequestHeader("Content-Type",
                "application/x-www-form-urlencoded;charset=gbk");
        NameValuePair[] param =
                {
                        new NameValuePair("idNo", idNo),
                        new NameValuePair("idName", idName),
                        new NameValuePair("userid", userid)
                };
        httppost.setRequestBody(param);
        httppost.releaseConnection();
        return httppost;
    }
}
