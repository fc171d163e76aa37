/*
 * Common result holder for service replies: it keeps ret_code, ret_msg and the raw JSON text, and
 * isSuccess is true only for code 000000. The constants are JSON templates for errors produced
 * locally, and some have a %s slot that createResponse fills.
 */
package com.garvetor.SuperReal.module;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse implements Serializable {
    public final static String RES_SUCCESS = "000000";
    private String ret_msg;
    public String ret_code;
    private String jsonString;

    public final static String SYSTEM_EXCEPTION =
            "{'ret_code':'709999','ret_msg':'接口异常，请联系客服'}";
    public final static String ERROR_SOCKET_TIMEOUT_EXCEPTION =
            "读取响应超时";
    public final static String CONNECT_TIMEOUT =
            "{'ret_code':'700002','ret_msg':'%s'}";
    public final static String PARAM_INVALID =
            "{'ret_code':'700001','ret_msg':'商户请求参数校验错误[%s]'}";
    public final static String USER_CANCEL =
            "{'result_auth':'F','ret_code':'777777','ret_msg':'用户取消验证！'}";

    public BaseResponse() {

    }

    public BaseResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            ret_code = jsonObject.optString("ret_code", "");
            ret_msg = jsonObject.optString("ret_msg", "");
            jsonString = result;
        } catch (Exception e) {
            jsonString = SYSTEM_EXCEPTION;
            ret_code = "709999";
            ret_msg = "接口异常，请联系客服";
        }
    }

    public BaseResponse(String ret_code, String ret_msg) {
        this.ret_code = ret_code;
        this.ret_msg = ret_msg;
        try {
            jsonString = new JSONObject()
                    .put("ret_code", ret_code)
                    .put("ret_msg", ret_msg)
                    .toString();
        } catch (JSONException e) {
            // On failure the JSON text is empty, while ret_code and ret_msg keep the values passed
            // in.
            e.printStackTrace();
            jsonString = "";
        }
    }

    public static BaseResponse createResponse(
            String format, String param) {
        // Example: createResponse(PARAM_INVALID, "id_no") yields code 700001 and a message ending
        // in [id_no].
        return new BaseResponse(String.format(format, param));
    }

    public boolean isSuccess() {
        return RES_SUCCESS.equals(ret_code);
    }

    public String toJson() {
        return jsonString;
    }

    public String getRet_msg() {
        return ret_msg;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
