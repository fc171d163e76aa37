package com.garvetor.SuperReal.api;

/**
 * Receives the SDK's result JSON once per session.
 */
public interface OnResultListener {
    void onResult(String result);
}
