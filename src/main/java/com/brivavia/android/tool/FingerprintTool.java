package com.brivavia.android.tool;

import com.brivavia.android.entity.UDRequest;
import com.brivavia.android.entity.UDResponse;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FingerprintTool {

    /**
     * The last reply, whose signature FingerprintValidate.validateSignature checks.
     */
    static UDResponse lastResponse;

    /** The features as JSON, keys sorted, so the same device gives the same text. */
    public static String getPackageStr(Map<String, String> features) {
        return new JSONObject(new TreeMap<>(features)).toString();
    }

    /** Hex HMAC-SHA256 under the partner's secret of partnerCode, platform, nonceStr and packageStr. */
    public static String getSignature(String secretKey, UDRequest request) {
        return hmac(secretKey, request.getPartnerCode() + request.getPlatform()
                + request.getNonceStr() + request.getPackageStr());
    }

    public static UDResponse jsonToUDResponse(JSONObject json) {
        UDResponse response = new UDResponse();
        response.setDeviceId(json.optString("deviceId", null));
        response.setTraceId(json.optString("traceId", null));
        response.setExpiration(json.optLong("expiration", -1L));
        response.setSignature(json.optString("signature", null));
        lastResponse = response;
        return response;
    }

    static String hmac(String secretKey, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
