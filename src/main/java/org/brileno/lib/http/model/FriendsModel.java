/*
 * Serializable holder for a list of UserBasicModel entries. The accessors getFriends/setFriends
 * read and write the friendList field.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;
import java.util.List;

public class FriendsModel implements Serializable{

  private static final long serialVersionUID = 7221079276814830753L;
  
  /**
   * Null until set. The getter returns this same list reference, not a copy.
   */
  private List<UserBasicModel> friendList;

  public List<UserBasicModel> getFriends() {
    return friendList;
  }

  public void setFriends(List<UserBasicModel> friendList) {
    this.friendList = friendList;
  }

  @Override
  public String toString() {
    return "FriendsModel [friendList=" + friendList + "]";
  }

}
