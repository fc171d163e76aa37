/*
 * Request holding one photo_living string plus BaseBean's user_id and auth_key.
 */
package com.garvetor.SuperReal.module;

public class VideoFaceAuthBean extends BaseBean {
    public String photo_living;

}
