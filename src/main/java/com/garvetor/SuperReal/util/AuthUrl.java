/*
 * Builds service URLs from a mutable base; buildUrl("x") returns the base followed by "x.htm?".
 */
package com.garvetor.SuperReal.util;

/**
 * 认证请求地址
 */
public class AuthUrl {

    public static String baseUrl = "https://auth.service.example/authserver/sdk/";

    public static void setDebug(boolean isDebug) {
    }

    public static String buildUrl(String action) {
        return baseUrl + action + ".htm?";
    }
}
