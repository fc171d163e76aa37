/*
 * Public string fields for recognized bank card details, plus the inherited ret_code and ret_msg
 * that report the call status.
 */
package com.garvetor.SuperReal.module;

/**
 * 银行卡（bank card）ocr识别返回数据
 */
public class BankCardResponse extends BaseResponse {
    /**
     * 接口编号
     */
    public String transcode;
    /**
     * 银行名称
     */
    public String name_bank;

    /**
     * 银行卡号
     */
    public String no_bankcard;
    /**
     * 银行代码
     */
    public String code_bank;
    /**
     * 卡类型
     */
    public String type_bankcard;

    public String info_order;


}
