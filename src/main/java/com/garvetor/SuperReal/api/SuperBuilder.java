package com.garvetor.SuperReal.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garvetor.SuperReal.ui.SuperActivity;

/**
 * Session settings that the SDK's screens read, and the start of face auth. Other modes start with
 * SuperActivity.createIntent(context, mode) after the fields are set.
 */
public class SuperBuilder {

    public static String AUTH_KEY;
    public static String USER_ID;
    public static String URL_NOTIFY;
    public static String ID_NAME;
    public static String ID_NO;
    public static String MOBILE_AUTH;
    public static String INFO_ORDER;
    public static String OID_AUTHORDER;
    /** The recognition request, kept as JSON after the recognize modes finish. */
    public static String REQUEST_ID_AUTH;
    /** Whether the auth flow shows the confirm step for a preset ID number. */
    public static boolean SHOW_CONFIRM = true;
    public static boolean isVoiceEnable = true;
    /** A demo page shown from the card step, with its title. */
    public static String link;
    public static String linkName;
    /** The photo that identify_special compares with, and its kind (flag_grid). */
    public static String photo;
    public static String photoType;
    public static OnResultListener mResultListener;

    public SuperBuilder(String userId, String authKey, String urlNotify, OnResultListener listener) {
        USER_ID = userId;
        AUTH_KEY = authKey;
        URL_NOTIFY = urlNotify;
        mResultListener = listener;
    }

    public void setIDCard(String name, String no) {
        ID_NAME = name;
        ID_NO = no;
    }

    public void isShowConfirm(boolean show) {
        SHOW_CONFIRM = show;
    }

    public void setUserPhone(String phone) {
        MOBILE_AUTH = phone;
    }

    public void setInfoOrder(String infoOrder) {
        INFO_ORDER = infoOrder;
    }

    public void faceAuth(Context context) {
        Intent intent = SuperActivity.createIntent(context, "auth");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
