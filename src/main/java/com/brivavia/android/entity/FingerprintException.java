package com.brivavia.android.entity;

public class FingerprintException extends Exception {
    private String errorMsg;
    private String detailMsg;

    /**
     * @param errorMsg      simple error message
     */
    public FingerprintException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    /**
     * @param errorMsg      simple error message
     * @param detailMsg     detail error message
     */
    public FingerprintException(String errorMsg, String detailMsg) {
        // With this constructor, getMessage() returns detailMsg and getErrorMsg() returns
        // errorMsg.
        super(detailMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
