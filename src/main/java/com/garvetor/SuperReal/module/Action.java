/*
 * Holds two strings copied from builders, so later edits to those builders don't change it.
 */
package com.garvetor.SuperReal.module;

/**
 * 用户实时位移量
 */
public class Action {
    public String active;
    public String timeex;

    public Action(StringBuilder sbActive, StringBuilder sbTime) {
        active = sbActive.toString();
        timeex = sbTime.toString();
    }
}
