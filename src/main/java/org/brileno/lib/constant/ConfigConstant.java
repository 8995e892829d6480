/*
 * Holds the chat server host and port and a default message-order value; GetServerHostUrl joins
 * host and port as "host:port".
 */
package org.brileno.lib.constant;

public class ConfigConstant
{
  //修改此处的Url为最新网址;
  public static final String SERVER_HOST_URL = "http://app.chatserver.example";
  public static final String SERVER_PORT_CODE = "6789";
  public static final int CCHATMESSAGE_DEFAULT_MESSAGE_ORDER = 1;
  
  public static String GetServerHostUrl( ){
    return SERVER_HOST_URL + ":" + SERVER_PORT_CODE;
  }
}
