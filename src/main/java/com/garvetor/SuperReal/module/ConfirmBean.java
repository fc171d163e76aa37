/*
 * Request to confirm ID details, sending the token, name and ID number.
 */
package com.garvetor.SuperReal.module;

/**
 * 身份证信息确认
 */
public class ConfirmBean extends BaseBean {
    public String token;
    /**
     * 姓名
     */
    public String id_name;
    /**
     * 身份证
     */
    public String id_no;


}
