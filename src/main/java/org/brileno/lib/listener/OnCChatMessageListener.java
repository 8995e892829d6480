package org.brileno.lib.listener;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;

/**
 * 消息事件监听接口.
 *
 */
public interface OnCChatMessageListener
{
  /**
   * 身份验证成功事件.
   */
  public void onAuthSuccessful(AuthResult authResult);

  /**
   * 身份验证失败事件.
   */
  public void onAuthFailed(Exception e);

  /**
   * 连接成功事件.
   */
  public void onConnectionSuccessful();

  /**
   * 连接失败事件.
   */
  public void onConnectionFailed(Exception e);

  /**
   * 连接断开事件.
   */
  public void onConnectionClosed();

  /**
   * 主动断开事件.
   */
  public void onDisconnectSuccessful();

  /**
   * 主动断开失败事件.
   */
  public void onDisconnectionFailed(Exception e);

  /**
   * 接收消息事件.
   */
  public void onMessageReceived(CChatMessage cChatMessage);

  /**
   * 发送消息成功事件.
   */
  public void onSentSuccessful(SendResult sendResult);

  /**
   * 发送消息失败事件.
   */
  public void onSentFailed(Exception e, SendResult sendResult);

  /**
   * 接收广告事件.
   */
  public void onReplyReceived(SendResult sendResult);

  /**
   * 上传文件进度事件，0-100.
   */
  public void onUploadFileProgressChanged(CChatMessage cChatMessage,int progress);

  /**
   * 获取历史记录成功事件.
   */
  public void onGetHistorySuccessful(HistoryRecordModel historyRecordModel);

  /**
   * 获取历史记录失败事件.
   */
  public void onGetHistoryFailed(Exception e);

  /**
   * 网络状态变化事件.
   */
  public void onNetworkChanged(boolean networkAvaliable);

  /**
   * 异常事件.
   */
  public void onExceptionCaught(Throwable t);
  
  /**
   * 用户从另外设备登录事件.
   */
  public boolean onUserLoggedInOnOtherDevice();
}
