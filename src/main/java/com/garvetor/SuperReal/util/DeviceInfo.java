/*
 * Collects device and app identifiers and adds them to outgoing request parameters, either into a
 * plain map or into a JSON body wrapped in a RequestData. Each getter asks Android for its value
 * and keeps it in an instance field once it is non-null, so later calls reuse it; only the machine
 * id is guarded by the lock. buildRequest merges the caller's JSON with these fields, the risk
 * fields and deviceInfo, then URL-encodes most values and pairs the body with a URL from AuthUrl.
 */
package com.garvetor.SuperReal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.garvetor.SuperReal.http.RequestData;

public enum DeviceInfo {

    /**
     * The single constant means all caches and risk fields are shared process-wide through
     * DeviceInfo.INSTANCE.
     */
    INSTANCE;

    /**
     * Static cache that holds the result of the first isRooted call, "1" or "0", which is then
     * returned without touching the file system.
     */
    private static String rootCache = "";

    /**
     * 以空间换效率 减少连续多次读取文件的开销
     *
     * @return 1为真 0为假
     */
    public static String isRooted() {
        if (!"".equals(rootCache)) {
            return rootCache;
        }
        // Looks for an su file in each directory; the first one found marks the device rooted, and
        // an exception falls through to "0".
        String[] paths = {"/system/bin/", "/system/xbin/",
                "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                File file = new File(path + "su");
                if (file.exists()) {
                    rootCache = "1";
                    return rootCache;
                }
            }
        } catch (Exception e) {
        }
        rootCache = "0";
        return rootCache;
    }

    /**
     * 是否有读取设备信息的权限
     */
    private boolean hasPermission(Context context, String permission) {
        // Runtime permissions exist only from API 23; on older versions permissions are granted at
        // install, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Null means not yet read or unavailable; each getter queries again on the next call, but only
     * while the needed permission is granted.
     */
    private String imei;
    private String imsi;
    private String machineId;
    private String macAddress;
    private String wifiName;
    private String appName;
    private String appId;

    /**
     * Sent as the device_info object by buildRequest and exempt from URL encoding.
     */
    public JSONObject deviceInfo;

    public String dividRisk;
    public String checkidRisk;

    /**
     * Serializes the lazy creation of machineId so concurrent callers compute it only once.
     */
    private Lock lock = new ReentrantLock();

    private String getImei(Context context) {
        if (imei == null
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    private String getImsi(Context context) {
        if (imsi == null
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
        }
        return imsi;
    }

    private String getMachineId(Context context) {
        try {
            lock.lock();
            if (machineId == null) {
                machineId = generateMachineId(context);
            }
            return machineId;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Seeds the id with IMEI followed by IMSI (a missing part counts as empty), then the Wi-Fi MAC
     * if that seed is empty. If nothing is readable it returns NotGrant unhashed.
     */
    private String generateMachineId(Context context) {
        String deviceId = getImei(context);
        String subscriberId = getImsi(context);
        String serialNumber = (TextUtils.isEmpty(deviceId) ? "" : deviceId) +
                (TextUtils.isEmpty(subscriberId) ? "" : subscriberId);
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = getMacAddress(context);
        }
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = "NotGrant";
        } else {
            // The high bits are the seed's hashCode widened to long; the low bits put the hash in
            // the upper 32 bits and OR in the sign-extended hash. Example: hash 5 gives
            // 00000000-0000-0005-0000-000500000005.
            serialNumber = new UUID(serialNumber.hashCode(), ((long)
                    serialNumber.hashCode()) << 32 | serialNumber.hashCode()).toString();
        }
        return serialNumber;
    }

    private String getMacAddress(Context context) {
        if (macAddress == null
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {

            WifiManager wfManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wfManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * 读取当前连接的 wifi 的 ssid
     */
    @SuppressWarnings("deprecation")
    private String getWifiName(Context context) {
        if (wifiName == null
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {

            WifiManager wfManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wfManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiName = wifiInfo.getSSID();
            }
        }
        return wifiName;
    }

    private String getAppName(Context context){
        if (appName == null){
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            appName =(String)packageManager.getApplicationLabel(applicationInfo);
        }

        return appName;

    }

    private String getAppId(Context context){
        if (appId == null){

            appId = context.getPackageName();
        }

        return appId;

    }

    /**
     * 公共参数
     */
    public void putCommonParams(Map<String, String> params, Context context) {
        // Fills a plain map with transcode 1000; unlike buildRequest it adds no risk or
        // device_info fields and encodes nothing.
        params.put("transcode", "1000");
        params.put("id_machine", getMachineId(context));
        params.put("flag_chnl", "1");
        params.put("ver_sdk", "1.6");
        params.put("manufacturer",Build.MANUFACTURER);
        params.put("app_id",getAppId(context));
        params.put("app_name",getAppName(context));
        params.put("imei_mob", getImei(context));
        params.put("imsi_mob", getImsi(context));
        params.put("mac_address", getMacAddress(context));
        params.put("wifi_name", getWifiName(context));
        params.put("dri_name", android.os.Build.MODEL);
        params.put("and_root",isRooted());
    }

    /**
     * Parses paramsJson, and invalid JSON throws JSONException; the common fields then overwrite
     * any keys with the same name.
     */
    public RequestData buildRequest(
            Context context,
            String paramsJson,
            String transCode,
            String url) throws JSONException {
        JSONObject jsonObject = new JSONObject(paramsJson);
        jsonObject.put("transcode",transCode);
        jsonObject.put("id_machine", getMachineId(context));
        jsonObject.put("flag_chnl", "1");
        jsonObject.put("ver_sdk", "1.6");
        jsonObject.put("manufacturer", android.os.Build.MANUFACTURER);
        jsonObject.put("app_id",getAppId(context));
        jsonObject.put("app_name",getAppName(context));
        // org.json drops a key when put is given null, so identifiers that can't be read are left
        // out rather than sent.
        jsonObject.put("imei_mob", getImei(context));
        jsonObject.put("imsi_mob", getImsi(context));
        jsonObject.put("mac_address", getMacAddress(context));
        jsonObject.put("wifi_name", getWifiName(context));
        jsonObject.put("dri_name", android.os.Build.MODEL);
        jsonObject.put("and_root",isRooted());
        jsonObject.put("divid_risk", dividRisk);
        jsonObject.put("checkid_risk", checkidRisk);
        jsonObject.put("device_info", deviceInfo);

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Every other value is turned into its string form and URL-encoded as UTF-8; for
                // example "a b" becomes "a+b".
                if (!"timer_active".equals(key) && !"photo_active".equals(key) && !"device_info".equals(key)) {
                    jsonObject.put(key, URLEncoder.encode(jsonObject.optString(key,""),"utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String strRequest = jsonObject.toString();
        DebugLog.logError("strRequest: " + strRequest);

        // Example: url "check" becomes the base URL followed by "check.htm?".
        String strUrl = AuthUrl.buildUrl(url);

        return new RequestData(strUrl,strRequest);
    }
}
