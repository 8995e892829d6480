/*
 * Serializable description of a device, with an OS, a push type and token, a token and a uuid.
 * toString prints every field.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

public class DeviceModel implements Serializable
{
  private static final long serialVersionUID = 6608447362115478271L;
  private String os;
  private String pushtype;
  private String pushtoken;
  private String token;
  private String uuid;

  @Override
  public String toString() {
    // Both token values appear unmasked, so the output carries them wherever it is logged.
    return "DeviceModel [os=" + os
        + ", pushtype=" + pushtype
        + ", pushtoken=" + pushtoken
        + ", token=" + token
        + ", uuid=" + uuid + "]";
  }
}
