/*
 * Turns the first object of a JSON array into an AuthResult with Gson. It logs the JSON text at
 * debug level, and it is reached through a lazily created shared instance.
 */
package org.brileno.lib.util;

import android.util.Log;

import com.google.gson.Gson;

import org.brileno.lib.http.model.AuthResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 将JSON数组中的首个对象解析为AuthResult.
 *
 */
public class JsonUtil
{
  private static JsonUtil _instance;

  public static JsonUtil GetInstance()
  {
    if (_instance == null)
      _instance = new JsonUtil();
    return JsonUtil._instance;
  }

  /**
   * Any exception is printed and swallowed, leaving the result null. That covers a null or empty
   * array, a first element that is not an object, or JSON that Gson cannot map.
   */
  public AuthResult GetAuthResultByJson(JSONArray content)
  {
    AuthResult authResult = null;
    try
    {
      final JSONObject realBody = content.getJSONObject(0);
      if (realBody != null)
      {
        String json = realBody.toString();
        Log.d("JsonUtil", "GetAuthResultByJson:"+"Json->"+json);
        authResult = new Gson().fromJson(json,AuthResult.class); 
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return authResult;

  }
}
