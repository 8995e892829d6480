/*
 * Serializable user model with a device, a string id and a phone number. Its _id is a String here,
 * unlike the long in UserBasicModel.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

public class UserModel implements Serializable
{
  private static final long serialVersionUID = -2390466406784919627L;
  private DeviceModel device;
  private String _id;
  private String tel;

  public String getTel() {
    return tel;
  }

  public void setTel(String tel) {
    this.tel = tel;
  }

  public DeviceModel getDevice()
  {
    return device;
  }

  public void setDevice(DeviceModel device)
  {
    this.device = device;
  }

  public String get_id()
  {
    return _id;
  }

  public void set_id(String _id)
  {
    this._id = _id;
  }
  
  @Override
  public String toString() {
    // The device prints through its own toString. Unset fields print as "null".
    return "UserModel [device=" + device
        + ", _id=" +_id
        +", tel=" + tel + "]";
  }
}
