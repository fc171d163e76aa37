package com.brivavia.android.entity;

public class UDResponse {
    private String deviceId;
    private String traceId;
    /**
     * Milliseconds until the fingerprint is to be fetched again; -1 when the reply has none.
     */
    private long expiration = -1L;
    private String signature;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
