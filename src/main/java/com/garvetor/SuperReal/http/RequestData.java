/*
 * Holds the POST target URL and JSON body, plus the key, IV and salt bytes that parseResponse uses
 * to decrypt a payload.
 */
package com.garvetor.SuperReal.http;

import java.io.Serializable;

/**
 * @类功能描述:请求地址、请求体及解密返回数据所用的字节数据
 */
public class RequestData implements Serializable {
    public String body;
    public byte[] keyBytes;
    public byte[] ivBytes;
    public byte[] saltBytes;
    public String url;

    public RequestData(String url, String bodyJsonString) {
        this.url = url;
        this.body = bodyJsonString;
    }
}
