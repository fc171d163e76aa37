/*
 * Common result fields plus a filename string returned by the service.
 */
package com.garvetor.SuperReal.module;

public class SendFileResponse extends BaseResponse {
    public String filename;


}
