/*
 * Result of authenticating: whether it succeeded, whether the number is bound to another device,
 * and the user. There are no setters here, only getters.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

public class AuthResult implements Serializable
{
  private static final long serialVersionUID = 4372161549620375327L;
  private boolean authed;
  /**
   * True when the number is bound to another device.
   */
  private boolean changeDevice;
  private UserModel user;

  public boolean isAuthed()
  {
    return authed;
  }

  public boolean isChangeDevice()
  {
    return changeDevice;
  }

  public UserModel getUser()
  {
    return user;
  }
}
