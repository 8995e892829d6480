/*
 * Holds one Android Handler per chat event kind and declares one abstract create method for each.
 * There are 18 of each, and each method's name matches one field, for example
 * createUploadFileProgressHandler and uploadProgressHandler. Nothing here assigns the fields, so a
 * subclass must call the create methods before the handlers are used.
 */
package org.brileno.lib.handler;

import android.os.Handler;

/**
 * 负责创建用于通知CChatMessageListener的Handler.
 *
 */
public abstract class CChatMessageEventHandlerContainer
{  
  /**
   * All eighteen handlers start null. They are protected so subclass create methods can assign
   * them. Messages sent to a Handler run on the thread of the Looper it is bound to.
   */
  protected Handler connectionFailedHandler;
  protected Handler disconnectFailedHandler;
  protected Handler authFailHandler;
  protected Handler messageSentFailedHandler;
  protected Handler exceptionCaughtHandler;
  protected Handler messageReceivedHandler;
  protected Handler messageSentSuccessfulHandler;
  protected Handler connectionSucHandler;
  protected Handler disconnectSucHandler;
  protected Handler authSucHandler;
  protected Handler replyReceivedHandler;
  protected Handler uploadFileHandler;
  protected Handler uploadProgressHandler;
  protected Handler reconnectHandler;
  protected Handler historyMessageSucHandler;
  protected Handler historyMessageFailHandler;
  protected Handler networkChangedHandler;
  protected Handler onUserLoggedInFromOtherDeviceHandler;
  
  /**
   * Each create method builds the handler for its named event and stores it in the matching field.
   * Callers must run it first, or that field stays null.
   */
  public abstract void createConnectionFailedHandler();
  public abstract void createDisconnectFailedHander();
  public abstract void createAuthFailHandler();
  public abstract void createMessageSentFailedHandler();
  public abstract void createExceptionCaughtHandler();
  public abstract void createMessageReceivedHandler();
  public abstract void createMessageSentSuccessfulHandler();
  public abstract void createUploadFileHandler();
  public abstract void createUploadFileProgressHandler();
  public abstract void createConnectionSucHandler();
  public abstract void createDisconnectSucHandler();
  public abstract void createAuthSucHandler();
  public abstract void createReplyReceivedHandler();
  public abstract void createReconnectHandler();
  public abstract void createHistoryMessageSucHandler();
  public abstract void createHistoryMessageFailHandler();
  public abstract void createNetworkChangedHandler();
  public abstract void createOnUserLoggedInFromOtherDeviceHandler();
}
