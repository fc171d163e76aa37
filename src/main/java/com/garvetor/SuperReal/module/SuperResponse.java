/*
 * IDResponse plus result_auth and be_idcard for the combined verification result.
 */
package com.garvetor.SuperReal.module;

public class SuperResponse extends IDResponse {
    public String result_auth;
    public String be_idcard;
}
