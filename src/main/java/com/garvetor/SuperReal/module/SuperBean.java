/*
 * Full verification request: token and identity fields, liveness photos and timelines, and
 * options, all held as strings on top of BaseBean. In DeviceInfo.buildRequest, keys named
 * timer_active and photo_active skip URL encoding, while other values are encoded.
 */
package com.garvetor.SuperReal.module;

public class SuperBean extends BaseBean {
    /**
     * 交易流水号
     */
    public String token;
    /**
     * 身份证号
     */
    public String id_no;
    /**
     * 皮纹
     */
    public String photo_user;
    /**
     * 用户操作视频时间轴
     */
    public String timer_active;
    /**
     * 用户实时位移量
     */
    public String photo_active;
    /**
     * 身份证人脸照
     */
    public String photo_living;
    /**
     * 视频检测时间轴
     */
    public String timer_living;
    /**
     * 判断眨眼张嘴轴
     */
    public String second_living;
    /**
     * live:是（true 默认）,false：否
     */
    public String flag_oper;
    /**
     * 限制次数(默认系统是1)
     */
    public String flag_grid;
    /**
     * 接收回调地址
     */
    public String url_notify;
    /**
     * 用于标识客户，并关联客户信息
     */
    public String info_order;

    /**
     * 姓名
     */
    public String id_name;
    /**
     * 手机号码
     */
    public String mobile_auth;
}
