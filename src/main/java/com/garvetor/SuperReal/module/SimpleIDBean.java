/*
 * Request with name, ID number and notify URL on top of BaseBean's fields.
 */
package com.garvetor.SuperReal.module;

/**
 * 身份证号基础认证
 */
public class SimpleIDBean extends BaseBean {
    public String id_name;
    public String id_no;

    public String url_notify;

}
