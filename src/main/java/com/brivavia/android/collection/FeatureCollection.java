package com.brivavia.android.collection;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Collects the device's features that the fingerprint is made from.
 */
public class FeatureCollection {
    private final Context context;

    public FeatureCollection(Context context) {
        this.context = context;
    }

    public Map<String, String> invokeAll(String partnerCode) {
        Map<String, String> features = new HashMap<>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        features.put("partnerCode", partnerCode);
        features.put("brand", Build.BRAND);
        features.put("model", Build.MODEL);
        features.put("manufacturer", Build.MANUFACTURER);
        features.put("device", Build.DEVICE);
        features.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        features.put("screen", metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi);
        features.put("locale", Locale.getDefault().toString());
        features.put("timeZone", TimeZone.getDefault().getID());
        features.put("packageName", context.getPackageName());
        features.put("androidId", String.valueOf(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        return features;
    }
}
