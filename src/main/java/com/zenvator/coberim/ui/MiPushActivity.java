/*
 * Handles a push notification click delivered through UmengNotifyClickActivity. The body extra is
 * parsed with Gson into a UMessage, MainActivity is started if parsing yields a message, and the
 * activity then finishes in every case.
 */
package com.zenvator.coberim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.zenvator.coberim.MainActivity;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

public class MiPushActivity extends UmengNotifyClickActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The window has no title, lets touches outside it reach windows behind, and takes no key
    // focus.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  @Override
  public void onMessage(Intent intent) {
    super.onMessage(intent);
    String body = intent.getStringExtra("body");
    Log.e(getClass().getName(), body);
    Gson gson = new Gson();
    UMessage msg = null;
    try {
      msg = gson.fromJson(body, UMessage.class);
    } catch (Exception e) {
    }
    // A body that fails to parse leaves msg null, so only a parsed message opens MainActivity.
    if (msg != null) {
      startActivity(new Intent(this, MainActivity.class));
    }
    finish();
  }
}
