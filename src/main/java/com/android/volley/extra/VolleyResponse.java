/*
 * Result of one VolleyRequest, built either from the response text or from a network error, and
 * carrying the request's ID, sequence number and background flag. The text is parsed as a JSON
 * object with a boolean isSuccess. When true, the retval value is kept as business data; when
 * false, errorCode and message are kept. An optional time string is read in both cases.
 */
package com.android.volley.extra;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyResponse {

    private boolean isBackgroundRequest;

    private int requestSequence;

    private int requestID;

    /**
     * 服务器返回的原始数据
     */
    private String rawData;

    /**
     * 数据是非法的
     */
    private boolean isEmpty;

    /**
     * 网络错误
     */
    private boolean isError;

    /**
     * 业务错误/成功
     */
    private boolean isSuccess;

    /**
     * 网络错误对象
     */
    private VolleyError errorObject;

    /**
     * 业务错误码
     */
    private int businessCode;

    /**
     * 业务错误码消息
     */
    private String businessMessage;

    private String businessTime;

    /**
     * retval字段的内容
     */
    private Object businessData;

    protected VolleyResponse(String rawData, VolleyRequest request) {
        isBackgroundRequest = request.isBackgroundMode();
        requestSequence = request.getSequence();
        requestID = request.getID();
        parse(rawData);
    }

    protected VolleyResponse(VolleyError err, VolleyRequest request) {
        isBackgroundRequest = request.isBackgroundMode();
        requestSequence = request.getSequence();
        requestID = request.getID();
        // Network errors leave rawData null and isSuccess false, and the business fields keep
        // their defaults.
        errorObject = err;
        isError = true;
    }

    private void parse(String rawData) {
        this.rawData = rawData;

        try {
            JSONObject obj = new JSONObject(this.rawData);
            // getBoolean throws when isSuccess is missing or can't be read as a boolean, which
            // lands in the catch.
            boolean isSuccess = obj.getBoolean("isSuccess");

            if (isSuccess) {
                businessData = obj.get("retval");
            } else {
                businessCode = obj.getInt("errorCode");
                businessMessage = obj.getString("message");
            }
            if (obj.has("time")) {
                businessTime = obj.optString("time");
            }
            // Assigned only after every required key has been read, so a failed parse leaves
            // isSuccess false.
            this.isSuccess = isSuccess;
        } catch (JSONException e) {
            // Any parse failure, including a missing retval, errorCode or message, marks the
            // response empty with code 500 and "internal error", overwriting any errorCode already
            // read; {"isSuccess":false,"errorCode":7} ends with code 500.
            isEmpty = true;
            businessCode = 500;
            businessMessage = "internal error";
        }
    }

    public boolean isBackgroundRequest() {
        return isBackgroundRequest;
    }

    public int getRequestSequence() {
        return requestSequence;
    }

    public int getRequestID() {
        return requestID;
    }

    public String getRawData() {
        return rawData;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public VolleyError getErrorObject() {
        return errorObject;
    }

    public int getBusinessCode() {
        return businessCode;
    }

    public String getBusinessMessage() {
        return businessMessage;
    }

    public String getBusinessTime() {
        return businessTime;
    }

    public JSONObject getBusinessData() {
        // A retval that is a string, number or JSON null yields null here and from
        // getBusinessArrayData.
        return businessData instanceof JSONObject
                ? (JSONObject) businessData : null;
    }

    public JSONArray getBusinessArrayData() {
        return businessData instanceof JSONArray
                ? (JSONArray) businessData : null;
    }
}
