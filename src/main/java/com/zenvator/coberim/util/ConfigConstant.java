/*
 * Holds the push message server's host URL and port as shared string constants.
 */
package com.zenvator.coberim.util;

public class ConfigConstant {

    public static final String PUSH_MSG_HOST_NAME = "http://app.pushhost.example";
    public static final String PUSH_MSG_PORT = "6789";
}
