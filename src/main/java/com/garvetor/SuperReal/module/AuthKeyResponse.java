/*
 * Service reply that adds the authorization key to the inherited ret_code and ret_msg.
 */
package com.garvetor.SuperReal.module;

public class AuthKeyResponse extends BaseResponse {
    /**
     * 授权服务KEY
     */
    public String auth_key;

}
