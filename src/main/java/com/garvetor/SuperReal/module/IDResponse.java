/*
 * Result of ID card checks, adding order, token and card detail strings to the common status
 * fields. SuperResponse extends it with result_auth and be_idcard.
 */
package com.garvetor.SuperReal.module;

/**
 * 身份证格式校验
 */
public class IDResponse extends BaseResponse {
    /**
     * 订单号
     */
    public String oid_authorder;
    /**
     * 平台交易号
     */
    public String token;
    /**
     * 姓名
     */
    public String id_name;
    /**
     * 身份证号
     */
    public String id_no;
    /**
     * 住址
     */
    public String addr_card;
    public String start_card;
    /**
     * 性别
     */
    public String flag_sex;
    /**
     * 生日
     */
    public String date_birthday;
    /**
     * 签发机关
     */
    public String branch_issued;
    /**
     * 校验返回状态
     */
    public String state_id;

}
