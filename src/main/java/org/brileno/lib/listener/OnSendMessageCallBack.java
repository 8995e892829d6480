/*
 * Single-method callback that receives the SendResult of a message send.
 */
package org.brileno.lib.listener;

import org.brileno.lib.http.model.SendResult;

/**
 * 消息发送回调接口.
 *
 */
public interface OnSendMessageCallBack
{
  public void onSendMessage(SendResult sendResult);
}
