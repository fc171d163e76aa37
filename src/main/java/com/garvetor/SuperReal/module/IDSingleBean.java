/*
 * Request carrying photo_card, side_card, photo_get and oid_authorder on top of BaseBean.
 */
package com.garvetor.SuperReal.module;

public class IDSingleBean extends BaseBean {
    public String photo_card;
    public String side_card;
    public String photo_get;
    public String oid_authorder;

}
