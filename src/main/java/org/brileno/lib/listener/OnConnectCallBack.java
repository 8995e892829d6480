package org.brileno.lib.listener;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.constant.ErrorCodeConstant;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;

/**
 * 消息事件监听接口.
 *
 */
public interface OnConnectCallBack
{
  /**
   * 连接成功事件.
   */
  public void onConnectSuccessful();

  /**
   * 连接失败事件.
   */
  public void onConnectFailed(ErrorCodeConstant errorCodeEnum, String message);

  /**
   * 身份认证事件.
   */
  public void onAuthCallBack(AuthResult authResult);

  /**
   * 接收消息事件.
   */
  public void onReceiveMessage(CChatMessage cChatMessage);

  /**
   * 消息送达事件.
   */
  public void onMessageDelivered(SendResult sendResult);

}
