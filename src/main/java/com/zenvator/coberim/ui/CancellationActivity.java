/*
 * Screen for deleting the user's account. The delete button stays disabled until the agreement box
 * is checked, and pressing it opens a confirmation popup. Confirming logs the user out in the
 * local database, clears the saved phone number, sets the private_show_key preference to true,
 * broadcasts the app's close action and finishes this screen. Tapping the document text opens the
 * notice in WebUrlActivity.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.SettingUtils;

public class CancellationActivity extends Activity {

    CheckBox checkBox;
    Button cancellationBt;
    TextView documentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancellation);

        checkBox = (CheckBox) findViewById(R.id.check_view);
        documentView = (TextView) findViewById(R.id.document_view);
        cancellationBt = (Button) findViewById(R.id.cancellation_bt);
        cancellationBt.setEnabled(false);
        // The checkbox state alone decides whether the button is enabled, in both directions.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            cancellationBt.setEnabled(isChecked);
        });
        cancellationBt.setOnClickListener(view -> {
            // XPopup runs the first lambda on confirm and the second, empty one on cancel; the
            // final false keeps the cancel button visible.
            new XPopup.Builder(CancellationActivity.this)
                    .asConfirm("注销账号确认", "　　注销账号会注销所有信息和数据，且原先浏览、定制、收藏的任何内容或信息无法找回，请确认是否注销",
                            "暂不注销", "确认注销",
                            () -> {
                        UserDBHandler.getInstance(CancellationActivity.this).loginOut();
                        SettingUtils.getInstance(CancellationActivity.this).saveTelephoneNumber("");
                        SharedPreferences preferences = getSharedPreferences("private_show",Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("private_show_key",true).apply();
                        // Components registered for this action receive it, and this screen then
                        // finishes on its own.
                        Intent intent = new Intent("com.zenvator.coberim_close_action");
                        sendBroadcast(intent);
                        finish();
                            },
                            () -> {

                            }, false).show();

        });
        documentView.setOnClickListener(view -> {
            openWeb(view, "账号注销须知", "http://www.site.example/privacy.html");
        });
    }

    private void openWeb(View v, String title, String url) {
        // A disabled view means a start is already under way. The view is disabled during
        // startActivity and re-enabled in finally, even if starting throws.
        if (!v.isEnabled()) {
            return;
        }
        v.setEnabled(false);
        try {
            Intent intent = new Intent(CancellationActivity.this,
                    WebUrlActivity.class);
            intent.putExtra(WebUrlActivity.KEY_TITLE, title);
            intent.putExtra(WebUrlActivity.KEY_URL, url);
            intent.putExtra(WebUrlActivity.KEY_TAP, "");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            v.setEnabled(true);
        }
    }
}
