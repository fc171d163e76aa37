/*
 * Adds a single token field to the common result fields.
 */
package com.garvetor.SuperReal.module;

public class CheckIDResponse extends BaseResponse {
    /**
     * 平台订单号
     */
    public String token;

}
