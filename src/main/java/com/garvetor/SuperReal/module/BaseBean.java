/*
 * Base for request beans; auth_key copies SuperBuilder.AUTH_KEY each time a bean is constructed.
 */
package com.garvetor.SuperReal.module;

import com.garvetor.SuperReal.api.SuperBuilder;

import java.io.Serializable;

public class BaseBean implements Serializable {
    public String user_id;
    /**
     * 授权服务KEY
     */
    public String auth_key = SuperBuilder.AUTH_KEY;

}
