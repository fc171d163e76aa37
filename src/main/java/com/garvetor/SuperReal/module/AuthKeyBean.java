package com.garvetor.SuperReal.module;

/**
 * 请求参数模块
 * 获取授权服务KEY
 */
public class AuthKeyBean {
    /**
     * 商户标识
     */
    public String oid_partner;
}
