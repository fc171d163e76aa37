// Stand-in for the hybrid-app host's JavaScript bridge (DCloud), a host program that can't be had
// here: execCallback prints the callback that the page would get.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONObject data, int status, boolean keepCallback) {
        System.out.println("execCallback " + callbackId + " status=" + status + " keep=" + keepCallback + " " + data);
    }
}
