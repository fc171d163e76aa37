package com.brivavia.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UDRequest {
    private String packageStr;
    private String nonceStr;
    private String partnerCode;
    private String platform;
    private String signature;

    public String getPackageStr() {
        return packageStr;
    }

    public void setPackageStr(String packageStr) {
        this.packageStr = packageStr;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public static JSONObject toJson(UDRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageStr", request.packageStr);
            json.put("nonceStr", request.nonceStr);
            json.put("partnerCode", request.partnerCode);
            json.put("platform", request.platform);
            json.put("signature", request.signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
