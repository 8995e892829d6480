/*
 * Confirms and installs an upgrade package whose path arrives in the KEY_APP_UPGRADE_FILE_PATH
 * extra. init finishes at once if the path is missing or no file exists there; otherwise it shows
 * a dialog that can be closed only through its buttons. Confirming first uses isSignedAsThisApp to
 * check that the package belongs to this app and carries the same signatures, then hands it to
 * IOUtil for installation and ends the process. Cancelling just finishes.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenvator.coberim.util.IOUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brileno.lib.util.StringUtil;

public class AppUpgradeActivity extends BaseActivity {
    public static final String KEY_APP_UPGRADE_FILE_PATH = "key_app_upgrade_file_path";

    private static final String TAG = "AppUpgradeActivity";
	
	private String appUpgradeFilePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty layout is enough because the activity exists only to host the dialog.
		setContentView(new RelativeLayout(this));
		init();
	}

	private void init() {
		Log.v("appupgrade", "startUpgradeActivity init..");
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(KEY_APP_UPGRADE_FILE_PATH)){
			appUpgradeFilePath = intent.getStringExtra(KEY_APP_UPGRADE_FILE_PATH);
		}
		
		//check file exists
		if (!StringUtil.IsEmpty(appUpgradeFilePath)){
			File upgradeFile = new File(appUpgradeFilePath);
			if (upgradeFile.exists()){
				showUpgradeDialog();
			}else{
				Log.e(TAG, "appUpgradeFile not exist:path->" + appUpgradeFilePath);
				finish();
			}
		}else{
			finish();
		}
	}
	
	/** 升级确认提示 */
	private void showUpgradeDialog() {
		// Records that the upgrade reminder was shown before the user chooses, so the record is
		// saved even if they cancel.
		SettingUtils.getInstance(this).SaveShowAppUpgradeRemInfo(this);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("有新的版本，您需要升级么？")
				.setTitle("宇信通");
		
		alertDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v("installer", "Install upgrade apk:"+appUpgradeFilePath);
				if (!isSignedAsThisApp(appUpgradeFilePath)){
					Log.e(TAG, "upgrade apk package or signature mismatch:path->" + appUpgradeFilePath);
					dialog.dismiss();
					AppUpgradeActivity.this.finish();
					return;
				}
				IOUtil.GetInstance().InstallApk(AppUpgradeActivity.this, appUpgradeFilePath);
				dialog.dismiss();
                // The process is ended right after InstallApk returns.
                android.os.Process.killProcess(android.os.Process.myPid());
				AppUpgradeActivity.this.finish();
			}
		});
		
		alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppUpgradeActivity.this.finish();
			}
		});
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.create().show();
	}

	/** 检查apk包名与签名是否与当前应用一致 */
	private boolean isSignedAsThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Rejects archives that cannot be read, archives with no signatures, and any whose
			// package name differs from this app's.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Comparing as sets ignores order and duplicates: archive {A,B} matches installed
			// {B,A}, but {A} does not match {A,B}. Any exception during the check yields false.
			Set<Signature> archiveSigs = new HashSet<>(Arrays.asList(archive.signatures));
			Set<Signature> installedSigs = new HashSet<>(Arrays.asList(installed.signatures));
			return archiveSigs.equals(installedSigs);
		} catch (Exception e) {
			Log.e(TAG, "check apk signature failed", e);
			return false;
		}
	}

}
