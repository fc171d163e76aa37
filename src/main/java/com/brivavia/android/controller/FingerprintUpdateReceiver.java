/*
 * Runs when the refresh alarm fires and starts a new fingerprint collection without a callback,
 * skipping the cache; that collection's success path schedules the following alarm again.
 */
package com.brivavia.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavia.android.function.FingerPrintManager;
import com.brivavia.android.tool.BSLog;

public class FingerprintUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BSLog.d("Received Update Broadcast");

        if (intent != null) {
            String tag = intent.getStringExtra("TAG");

            // Only intents carrying the tag that FingerprintUpdateManager puts on its alarm start
            // a refresh.
            if (tag != null && tag.equals("BSFIT")) {
                if (context != null) {
                    FingerPrintManager.getInstance().getFingerPrint(context);
                } else {
                    BSLog.w("UpdateReceiver received Context is null");
                }
            } else {
                BSLog.w("Illegal Broadcast TAG");
            }
        } else {
            BSLog.w("UpdateReceiver received Intent is null");
        }
    }
}
