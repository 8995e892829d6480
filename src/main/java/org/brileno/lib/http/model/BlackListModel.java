/*
 * Serializable holder for a list of UserBasicModel entries. The accessors are named
 * getBlackList/setBlackList but read and write the blackListData field.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;
import java.util.List;

public class BlackListModel implements Serializable{

  private static final long serialVersionUID = -6114876464504020273L;
  
  /**
   * Null until set. The getter returns this same list reference, so changes through it affect the
   * model.
   */
  private List<UserBasicModel> blackListData;

  public List<UserBasicModel> getBlackList() {
    return blackListData;
  }

  public void setBlackList(List<UserBasicModel> blackListData) {
    this.blackListData = blackListData;
  }

  @Override
  public String toString() {
    return "BlackListModel [blackListData=" + blackListData + "]";
  }
  
}
