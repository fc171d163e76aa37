/*
 * Upload request bundling video and photo strings with result, order and notify fields; every
 * value is a string.
 */
package com.garvetor.SuperReal.module;

/**
 * 视频检测上传
 */
public class VideoUploadBean extends BaseBean {
    public String video;
    public String photo_living;
    /**
     * F:失败
     * T：成功
     * E：异常
     **/
    public String result_auth;
    public String be_idcard;
    public String info_order;
    public String url_notify;
    public String no_order;
    public String dt_order;

}
