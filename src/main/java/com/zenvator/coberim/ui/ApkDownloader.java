/*
 * Subclasses FileDownloader with the same constructor, stores an appVersion string through its
 * setter, and forwards update() unchanged to the superclass while declaring it synchronized.
 */
package com.zenvator.coberim.ui;

import android.content.Context;

import java.io.File;

public class ApkDownloader extends FileDownloader {
	private String appVersion;
	public ApkDownloader(Context context, String downloadUrl,
			File saveDir, String fileName) {
		super(context, downloadUrl, saveDir, fileName);
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	@Override
	protected synchronized void update(int downloadByte, int addByte, String downloadUrl) {
		super.update(downloadByte, addByte, downloadUrl);
	}
}
