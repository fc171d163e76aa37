package com.brivavia.android.tool;

public class BSConstant {
    public static final String PLATFORM_CODE = "Android";

    public static String URL;
    public static String PARTNER_CODE;
    public static String SECRET_KEY;
    public static boolean isLite;
}
