/*
 * Result holder with result_auth and the be_idcard similarity score, both as strings.
 */
package com.garvetor.SuperReal.module;

/**
 * 身份证人像比对
 */
public class VideoFaceAuthResponse extends BaseBean {
    public String result_auth;
    /**
     * 0.0-100.0，这里的相似度是指人脸比对相似度，而且越高比对成功的可能性越高。
     */
    public String be_idcard;


}
