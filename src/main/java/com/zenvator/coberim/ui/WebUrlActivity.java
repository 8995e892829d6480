/*
 * Shows a web page in a WebView, taking the URL, title text and back-button label from optional
 * Intent extras under KEY_URL, KEY_TITLE and KEY_TAP. JavaScript is enabled and every link loads
 * inside the same WebView, and the back key steps through page history before leaving the
 * activity.
 */
package com.zenvator.coberim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.StringUtils;

import net.tsz.afinal.annotation.view.ViewInject;

public class WebUrlActivity extends BaseActivity {

	/**
	 * Extra keys a caller puts on the Intent; each is optional, and a missing one leaves the
	 * layout's default.
	 */
	public static final String KEY_URL = "key_url";
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_TAP = "key_tap";
	@ViewInject(id = R.id.btn_back)
	TextView btnBack;
	@ViewInject(id = R.id.tv_msg_title)
	TextView tvTitle;
	@ViewInject(id = R.id.url_webview)
	WebView wvUrl;
	/**
	 * Stays null when KEY_URL is absent, in which case no page is loaded.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_url);
		initViews();
	}

	private void initViews() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		wvUrl.getSettings().setJavaScriptEnabled(true);
		wvUrl.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 限定跳转操作在本页面展示
				view.loadUrl(url);
				// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
				return true;
			}

		});

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(KEY_URL)) {
			url = intent.getStringExtra(KEY_URL);
		}
		
		if (intent != null && intent.hasExtra(KEY_TITLE)) {
			String title = intent.getStringExtra(KEY_TITLE);
			tvTitle.setText(title);
		}
		
		if (intent != null && intent.hasExtra(KEY_TAP)) {
			String tap = intent.getStringExtra(KEY_TAP);
			btnBack.setText(tap);
		}

		// Loading happens after the client is set, so links followed from the first page already
		// stay in this WebView.
		if (!StringUtils.GetInstance(this).IsEmpty(url)) {
			wvUrl.loadUrl(url);
		}

	}

	// 重写返回键，网页可后退时先在WebView内后退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			// With no history left, the key falls through to the superclass handling.
			if (wvUrl.canGoBack()) {
				wvUrl.goBack();// 返回上个页面
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

}
