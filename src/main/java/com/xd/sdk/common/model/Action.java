package com.xd.sdk.common.model;

/**
 * 动作基类
 */
public abstract class Action {
}
