/*
 * Process-wide holder for the latest fingerprint and trace id, written by FingerprintTask and
 * FingerPrintManager and passed to callbacks on success.
 */
package com.brivavia.android.function;

public class FingerPrintData {
    private static class SingletonHolder {
        public static final FingerPrintData instance = new FingerPrintData();
    }

    public static FingerPrintData getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Stays null until a success path fills it.
     */
    private String fingerPrint = null;
    private String traceId = null;

    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
