/*
 * Request body for bank card recognition; user_id and auth_key come from BaseBean.
 */
package com.garvetor.SuperReal.module;

/**
 * 银行卡ocr识别
 */
public class BankCardBean extends BaseBean {

    public String token;
    public String photo_bankcard;
    public String info_order;

}
