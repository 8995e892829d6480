package com.zenvator.coberim.bean;

/**
 * 闪屏图片配置信息的bean
 */

public class SplashImageBean {
    /**
     * Plain data holder. time is whole seconds, so fractional durations cannot be expressed.
     */
    public String url;//图片地址
    public int time;//显示时间（秒）
}
