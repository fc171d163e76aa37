/*
 * Callback that carries the face-authentication result string back to its caller.
 */
package io.dcloud.woxin;

public interface OnAuthReturnListener {
    void onResult(String result);
}
