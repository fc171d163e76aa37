/*
 * Request for ID card recognition: three int failure counters plus string fields for card images,
 * token, order and notify data; the auth fields come from BaseBean.
 */
package com.garvetor.SuperReal.module;

/**
 * 身份证ocr识别
 */
public class IDBean extends BaseBean {
    public int numocr_frontfail;
    public int numocr_backfail;
    public int numsdk_frontfail;
    public String front_card;
    public String back_card;
    public String token;
    public String mobile_auth;
    public String photo_get;
    public String info_order;

    public String url_notify;
    public String type_order;
    public String oid_authorder;
}
