/*
 * Maps history-record message states to and from their lowercase text form.
 */
package org.brileno.lib.constant;

/**
 * 历史记录消息状态的枚举类型.
 *
 */
public enum HistoryMessageState
{
  /**
   * 已发送.
   */
  SENT("sent"),
  /**
   * 接收.
   */
  RECEIVE("receive");

  private String state;

  private HistoryMessageState(String state)
  {
    this.state = state;
  }

  /**
   * Null maps to SENT, "sent" in any letter case maps to SENT, and any other text maps to RECEIVE;
   * for example "SENT" gives SENT, while "Receive" or "abc" gives RECEIVE.
   */
  public static HistoryMessageState ToHistoryMessageState(String state)
  {
    if (state != null)
    {
      if (state.equalsIgnoreCase("sent"))
      {
        return HistoryMessageState.SENT;
      }
      else
        return HistoryMessageState.RECEIVE;
    }
    else
      return HistoryMessageState.SENT;
  }

  /**
   * Returns the lowercase text given at construction, "sent" or "receive".
   */
  public String GetValue()
  {
    return this.state;
  }
}
