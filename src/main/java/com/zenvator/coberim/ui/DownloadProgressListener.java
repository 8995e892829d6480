/*
 * Callback that receives a download's progress as an int size.
 */
package com.zenvator.coberim.ui;

public interface DownloadProgressListener {

	public void onDownloadSize(int downloadSize);
}
