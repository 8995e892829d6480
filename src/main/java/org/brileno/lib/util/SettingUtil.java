/*
 * Stores and reads three strings in three separate private SharedPreferences files: the user id,
 * the server URL and a device uid. Each getter returns an empty string when nothing is saved. The
 * shared instance is created on first GetInstance call and reused.
 */
package org.brileno.lib.util;

import android.content.Context;

public class SettingUtil
{
  private static final String KEY_USER_INFO = "key_user_info";
  private static final String KEY_SERVER_URL = "key_server_url";
  private static final String KEY_NEW_DEVICE_UID = "key_device_uid";

  private static SettingUtil _instance;

  public static SettingUtil GetInstance()
  {
    if (SettingUtil._instance == null)
    {
      SettingUtil._instance = new SettingUtil();
    }

    return SettingUtil._instance;
  }

  /**
   * commit() writes synchronously and returns true only if the value reached storage.
   */
  public boolean SaveUserInfo(Context context, String userId)
  {
    return context.getSharedPreferences(KEY_USER_INFO, Context.MODE_PRIVATE).edit().putString("userId", userId).commit();
  }

  public String GetUserId(Context context)
  {
    return context.getSharedPreferences(KEY_USER_INFO, Context.MODE_PRIVATE).getString("userId", "");
  }

  public boolean SaveServerUrl(Context context, String serverUrl)
  {
    return context.getSharedPreferences(KEY_SERVER_URL, Context.MODE_PRIVATE).edit().putString("serverUrl", serverUrl).commit();
  }

  public String GetServerUrl(Context context)
  {
    return context.getSharedPreferences(KEY_SERVER_URL, Context.MODE_PRIVATE).getString("serverUrl", "");
  }

  public boolean SaveNewDeviceUid(Context context, String newDeviceUid)
  {
    return context.getSharedPreferences(KEY_NEW_DEVICE_UID, Context.MODE_PRIVATE).edit().putString("deviceUid", newDeviceUid).commit();
  }

  public String GetNewDeviceUid(Context context)
  {
    return context.getSharedPreferences(KEY_NEW_DEVICE_UID, Context.MODE_PRIVATE).getString("deviceUid", "");
  }
  
  /**
   * True when the stored uid equals the given one, ignoring case. With nothing stored, the given
   * uid is compared against the empty default. A null argument gives false.
   */
  public boolean isChangeNewDevice(Context context,String deviceUid){
    String storedUid = GetNewDeviceUid(context);
    return storedUid.equalsIgnoreCase(deviceUid);
  }
}
