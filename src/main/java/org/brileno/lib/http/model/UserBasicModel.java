/*
 * Serializable holder of a single numeric user id, read and written through get_id/set_id.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

public class UserBasicModel implements Serializable{
  private static final long serialVersionUID = -3674631300786860661L;
  
  /**
   * A primitive long, so it reads 0 until set.
   */
  private long _id;

  public long get_id() {
    return _id;
  }

  public void set_id(long _id) {
    this._id = _id;
  }

  @Override
  public String toString() {
    return "UserBasicModel [_id=" + _id + "]";
  }
}
