/*
 * Supplies device identifiers through a lazily made single instance: the build serial, and an id
 * that is the ANDROID_ID or, when that is empty, a random UUID saved in the key_device_info
 * preferences.
 */
package org.brileno.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class Util
{
  private static final String KEY_DEVICE_INFO = "key_device_info";

  private static Util _instance;

  public static Util GetInstance()
  {
    if (Util._instance == null)
    {
      Util._instance = new Util();
    }

    return Util._instance;
  }

  public String GetDeviceSn(Context context)
  {
    // The context is unused; the value comes straight from Build.SERIAL.
    return Build.SERIAL;
  }

  /**
   * The ANDROID_ID, or else a random id created once and kept in the preferences, so it stays
   * the same for this install.
   */
  public String GetDeviceID(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (!StringUtil.IsEmpty(androidId))
    {
      return androidId;
    }
    SharedPreferences preferences = context.getSharedPreferences(KEY_DEVICE_INFO, Context.MODE_PRIVATE);
    String deviceId = preferences.getString("deviceId", "");
    if (StringUtil.IsEmpty(deviceId))
    {
      deviceId = UUID.randomUUID().toString();
      // commit writes synchronously, so the UUID is stored before it is returned, and later calls
      // read the same id.
      preferences.edit().putString("deviceId", deviceId).commit();
    }
    return deviceId;
  }
}
