/*
 * Shows the about page: a back button that finishes the activity, a fixed title, and the installed
 * version name prefixed with "v".
 */
package com.zenvator.coberim.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvator.coberim.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 关于我们: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {
	@ViewInject(id = R.id.btn_back)
	TextView btnBack;
	@ViewInject(id = R.id.tv_msg_title)
	TextView tvTitle;
	@ViewInject(id = R.id.version_str)
	TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle.setText("关于我们");
		try {
			// Reads this package's own info. If the lookup fails, the stack trace is printed and
			// the version view keeps its layout text.
			tvVersion.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
