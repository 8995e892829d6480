/*
 * Declares one no-argument callback, onUpdateDownload, that implementing classes provide.
 */
package com.zenvator.coberim.ui;

public interface UpdateNetListener {
	void onUpdateDownload();
}
