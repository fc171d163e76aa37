package com.brivavia.android.store;

import android.content.Context;

import com.brivavia.android.entity.UDResponse;

public class FingerprintStore {

    /**
     * Keeps the fingerprint as deviceId#expiration#traceId#signature, the form FingerPrintManager
     * reads back.
     */
    public static void store(Context context, UDResponse response) {
        String record = response.getDeviceId() + "#" + response.getExpiration() + "#"
                + response.getTraceId() + "#" + response.getSignature();
        context.getSharedPreferences("FINGERPRINT", 0).edit().putString("FINGERPRINT", record).apply();
    }
}
