/*
 * Holds a telephone number and its log text in public fields.
 */
package com.zenvator.coberim.bean;

/**
 * 日志信息的bean
 */

public class LogBean {
    public LogBean(){
    }

    public String tel;
    public String log;


}
