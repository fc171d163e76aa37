/*
 * Decides whether a cached fingerprint can be reused or a new one must be collected and requested.
 * getFingerPrint reads the cached string from SharedPreferences. A well-formed, still-valid entry
 * is reported at once and its refresh alarm is rescheduled. An empty, malformed or rejected entry
 * leads to startCollection, which gathers device features, signs a request and runs a
 * FingerprintTask. init goes through the cache check without a callback, while
 * getFingerPrint(Context), used by the refresh receiver, skips the cache entirely.
 */
package com.brivavia.android.function;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivavia.android.collection.FeatureCollection;
import com.brivavia.android.controller.FingerprintTask;
import com.brivavia.android.controller.FingerprintUpdateManager;
import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.entity.UDRequest;
import com.brivavia.android.fingerprint.FingerCallBack;
import com.brivavia.android.tool.BSConstant;
import com.brivavia.android.tool.BSLog;
import com.brivavia.android.tool.FingerprintTool;
import com.brivavia.android.tool.FingerprintValidate;

import java.util.Map;

public class FingerPrintManager {
    private static class SingletonHolder {
        public static final FingerPrintManager instance = new FingerPrintManager();
    }

    public static FingerPrintManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holds the most recent task; each collection replaces it.
     */
    private FingerprintTask task;

    private String fingerprintHistory(Context context) {
        SharedPreferences sp = context.getSharedPreferences("FINGERPRINT", 0);
        // Returns an empty string when nothing is cached, which sends the caller straight to
        // collection.
        return sp.getString("FINGERPRINT", "");
    }

    public void getFingerPrint(Context context, FingerCallBack callBack) {
        String fpstr = fingerprintHistory(context);

        if (fpstr == null || fpstr.equals("")) {
            startCollection(context, callBack);
            return;
        }

        // Fields are read as fingerprint#expiration#traceId#signature, e.g. "fp#3600000#t1#s"
        // splits into four parts; split drops trailing empty fields, so "fp#3600000#t1#" gives
        // three and is recollected.
        String[] fpstrArr = fpstr.split("#");

        if (fpstrArr.length == 4) {
            String oldFP = fpstrArr[0];
            String oldExp = fpstrArr[1];
            String oldTrace = fpstrArr[2];
            String oldSig = fpstrArr[3];

            if (FingerprintValidate.validateExpTime(oldExp, oldSig)) {
                // Without a callback the shared FingerPrintData is left unchanged, so init on a
                // cache hit only reschedules.
                if (callBack != null) {
                    FingerPrintData.getInstance().setFingerPrint(oldFP);
                    FingerPrintData.getInstance().setTraceId(oldTrace);
                    callBack.onSuccess(FingerPrintData.getInstance());
                }

                if (FingerprintUpdateManager.getInstance() != null) {
                    BSLog.d("--- call manager ---");
                    // Cancel any pending alarm, then set the delay and context that
                    // sendNextUpdateBroadcast checks before scheduling.
                    FingerprintUpdateManager.getInstance().cancelNextUpdateBroadcast();
                    FingerprintUpdateManager.getInstance().setExpTime(Long.valueOf(oldExp));
                    FingerprintUpdateManager.getInstance().setContext(context.getApplicationContext());
                    FingerprintUpdateManager.getInstance().sendNextUpdateBroadcast();
                    BSLog.d("--- call done manager ---");
                } else {
                    BSLog.w("--- AlarmManager is null ---");
                }
            } else {
                startCollection(context, callBack);
            }
        } else {
            startCollection(context, callBack);
        }
    }

    public void getFingerPrint(Context context) {
        startCollection(context, null);
    }

    /**
     * Collects device features and sends a fingerprint request; callBack may be null
     *
     * @param context       The Context for Volley RequestQueue Init
     */
    private void startCollection(Context context, FingerCallBack callBack) {
        // Background refreshes pass no callback, so a missing partner code only logs and no
        // request is sent.
        if (BSConstant.PARTNER_CODE == null || BSConstant.PARTNER_CODE.equals("")) {
            if (callBack != null) {
                callBack.onFailed(new FingerprintException("PARTNER_CODE IS NULL OR EMPTY"));
            } else {
                BSLog.d("self is dead");
            }

            return;
        }

        FeatureCollection collection = new FeatureCollection(context);
        Map<String, String> dataMap = collection.invokeAll(BSConstant.PARTNER_CODE);

        // Construct Request
        UDRequest udRequest = new UDRequest();
        udRequest.setPackageStr(FingerprintTool.getPackageStr(dataMap));
        // The nonce is always sent empty.
        udRequest.setNonceStr("");
        udRequest.setPartnerCode(BSConstant.PARTNER_CODE);
        udRequest.setPlatform(BSConstant.PLATFORM_CODE);
        // Signed last, after every other field is set, using the secret key loaded from meta-data.
        udRequest.setSignature(FingerprintTool.getSignature(BSConstant.SECRET_KEY, udRequest));

        // Both branches run a new task; they differ only in whether results reach a callback.
        if (callBack != null) {
            task = new FingerprintTask(callBack, context);
            task.execute(udRequest);
        } else {
            task = new FingerprintTask(context);
            task.execute(udRequest);
        }
    }

    public void cancel() {
        FingerprintUpdateManager.getInstance().cancelNextUpdateBroadcast();
    }

    public void init(Context context) {
        getFingerPrint(context, null);
    }
}
