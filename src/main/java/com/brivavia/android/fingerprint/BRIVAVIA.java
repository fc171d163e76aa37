/*
 * Public entry point that checks the caller's partner code, fills the shared BSConstant settings
 * and hands off to FingerPrintManager. Collection reads BSConstant.PARTNER_CODE, URL and
 * SECRET_KEY, which are set in this class by getFingerPrint. Background collection stops early
 * while PARTNER_CODE is unset, so getFingerPrint should run in the process before refreshes can
 * send requests.
 */
package com.brivavia.android.fingerprint;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.function.FingerPrintManager;
import com.brivavia.android.tool.BSConstant;
import com.brivavia.android.tool.BSLog;

public class BRIVAVIA {
    private static class SingletonHolder {
        public static final BRIVAVIA instance = new BRIVAVIA();
    }

    public static BRIVAVIA getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Switches BSLog's debug flag for the whole process.
     */
    public void isDebug(boolean is) {
        BSLog.isDebug = is;
    }

    /**
     * @param context       The Context for Volley RequestQueue Init And Meta-Data Loading
     * @param callBack      SDK Callback
     * @param partnerCode   PartnerCode for generate fingerprint
     */
    public void getFingerPrint(Context context, FingerCallBack callBack, String partnerCode) {
        if (partnerCode == null || partnerCode.equals("")) {
            if (callBack != null) {
                callBack.onFailed(new FingerprintException("Validate Error", "Load Partner Code Error"));
            }

            return;
        }

        BSConstant.PARTNER_CODE = partnerCode;

        // setupUrl always returns true, so a failure here comes from loading the secret key; both
        // cases share one error message.
        if (!setupUrl(callBack) || !loadSecretKey(context)) {
            if (callBack != null) {
                callBack.onFailed(new FingerprintException("Network Error", "Load Network Properties Error"));
            }

            return;
        }

        FingerPrintManager.getInstance().getFingerPrint(context, callBack);
    }

    /**
     * Set Fingerprint Generate Url
     *
     * @param callBack      SDK Callback
     * @return              Result
     */
    private boolean setupUrl(FingerCallBack callBack) {
		BSConstant.URL = "https://service.devicecheck.example:10000/api/device-fingerprint";
        return true;
    }

    /**
     * Load Secret Key and Lite Flag from the application's meta-data
     *
     * @param context       The Context for Get Secret Key
     * @return              Result
     */
    private boolean loadSecretKey(Context context) {
        boolean result = true;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Throws if the app declares no meta-data, since metaData is then null; the catch
            // turns that into false.
            Object signature = ai.metaData.get("UD_SIGNATURE");
            // Non-string meta-data values are turned into text by concatenation.
            BSConstant.SECRET_KEY = signature == null ? null : signature + "";
            // A missing UD_EXTRA becomes the text "null", so isLite is true only for the exact
            // value YES.
            BSConstant.isLite = (ai.metaData.get("UD_EXTRA") + "").equals("YES");

            if (BSConstant.SECRET_KEY == null || BSConstant.SECRET_KEY.equals("")) {
                result = false;
                BSLog.e("Customer Secret Key from MetaData is null or empty");
            }
        } catch (Exception e) {
            result = false;
            BSLog.e("Get Customer Info Failed");
        }

        return result;
    }

    public void free() {
        FingerPrintManager.getInstance().cancel();
    }

    public void init(Context context) {
        // Reuses a cached fingerprint or collects a new one with no callback; collection needs
        // PARTNER_CODE set earlier by getFingerPrint.
        FingerPrintManager.getInstance().init(context);
    }
}
