/*
 * Adds transcode, token and flag_idcheck to the common result fields.
 */
package com.garvetor.SuperReal.module;

/**
 * 实名验证接口返回
 *
 */
public class AuthUserResponse extends BaseResponse {

    public String transcode;
    public String token;//临时token号
    public String flag_idcheck;


}
