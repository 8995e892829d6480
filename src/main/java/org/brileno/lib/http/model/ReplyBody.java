/*
 * Serializable model of a reply message: an id string, a numeric timestamp and a nested
 * ReplyContent with seven text fields. Its plain getters and setters let a JSON or bean mapper
 * fill it. ReplyContent is a non-static inner class, so each of its instances is tied to an
 * enclosing ReplyBody instance. Both toString methods join every field into one readable line.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

public class ReplyBody implements Serializable
{
  private static final long serialVersionUID = -7310011354380706220L;
  private String mid;
  /**
   * Zero until set. The code gives it no unit.
   */
  private long timestamp;
  private ReplyContent content;

  public String getMid()
  {
    return mid;
  }

  public void setMid(String mid)
  {
    this.mid = mid;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public ReplyContent getContent()
  {
    return content;
  }

  public void setContent(ReplyContent content)
  {
    this.content = content;
  }
  
  @Override
  public String toString() {
    // Calls content.toString() directly, so this throws NullPointerException when content has not
    // been set.
    return "ReplyBody [timestamp=" + timestamp 
        +", content=" + content.toString()
        +", mid=" + mid;
  }

  /**
   * Non-static, so code outside ReplyBody must create it through an existing ReplyBody instance,
   * written as body.new ReplyContent().
   */
  public class ReplyContent
  {
    private String senddate;
    private String senduser;
    private String smsbody;
    private String produceclass;
    private String producename;
    private String type;
    private String adlink;

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getAdlink() {
      return adlink;
    }

    public void setAdlink(String adlink) {
      this.adlink = adlink;
    }

    public String getSenddate()
    {
      return senddate;
    }

    public void setSenddate(String senddate)
    {
      this.senddate = senddate;
    }

    public String getSenduser()
    {
      return senduser;
    }

    public void setSenduser(String senduser)
    {
      this.senduser = senduser;
    }

    public String getSmsbody()
    {
      return smsbody;
    }

    public void setSmsbody(String smsbody)
    {
      this.smsbody = smsbody;
    }

    public String getProduceclass()
    {
      return produceclass;
    }

    public void setProduceclass(String produceclass)
    {
      this.produceclass = produceclass;
    }

    public String getProducename()
    {
      return producename;
    }

    public void setProducename(String producename)
    {
      this.producename = producename;
    }
    
    /**
     * Fields that are still null print as the text "null" through string concatenation.
     */
    @Override
    public String toString() {
      return "ReplyContent [senddate=" + senddate 
          + ", senduser=" + senduser
          + ", smsbody=" + smsbody
          + ", produceclass=" + produceclass
          + ", producename=" + producename
          + ", type=" + type
          + ", adlink=" + adlink + "]";
    }
    
  }
}
