package org.brileno.lib.http.model;

import java.io.Serializable;

/**
 * The server's answer to a sent message: its id, the receiver and the time it was delivered.
 */
public class SendResult implements Serializable
{
  private static final long serialVersionUID = -1873306458271925413L;
  private String mid;
  private String tel;
  private long timestamp;

  public String getMid()
  {
    return mid;
  }

  public String getTel()
  {
    return tel;
  }

  public long getTimestamp()
  {
    return timestamp;
  }
}
