package com.zenvator.coberim.ui;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file with threadNum threads. Thread i fetches bytes i*block up to the next block
 * (or the end of the file) with an HTTP Range request and writes them at the same place in the
 * file. The caller sets the file size, thread count and block first.
 */
public class FileDownloader {
	private String downloadUrl;
	private File saveFile;
	private int threadNum;
	private int block;
	private int fileSize;
	private volatile int downloadSize;
	private volatile boolean isFailed;

	public FileDownloader(Context context, String downloadUrl, File saveDir, String fileName) {
		this.downloadUrl = downloadUrl;
		this.saveFile = new File(saveDir, fileName);
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public void setBlock(int block) {
		this.block = block;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Blocks until every thread has ended. The listener gets the total downloaded so far about
	 * once a second and last the final total, which equals the file size on success. A thread
	 * that fails calls netListener, and download then throws.
	 */
	public void download(DownloadProgressListener listener, final UpdateNetListener netListener, Context context) throws Exception {
		if (fileSize <= 0 || threadNum <= 0) {
			throw new Exception("Unkown file size");
		}
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();

		downloadSize = 0;
		isFailed = false;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			final int end = Math.min(start + block, fileSize) - 1;
			threads[i] = new Thread() {
				@Override
				public void run() {
					try {
						downloadRange(start, end);
					} catch (IOException e) {
						e.printStackTrace();
						isFailed = true;
						if (netListener != null) {
							netListener.onUpdateDownload();
						}
					}
				}
			};
			threads[i].start();
		}

		int reported = -1;
		for (Thread thread : threads) {
			while (thread.isAlive()) {
				thread.join(900);
				if (listener != null && downloadSize != reported) {
					reported = downloadSize;
					listener.onDownloadSize(reported);
				}
			}
		}
		if (isFailed) {
			throw new Exception("download failed: " + downloadUrl);
		}
		if (listener != null && downloadSize != reported) {
			listener.onDownloadSize(downloadSize);
		}
	}

	private void downloadRange(int start, int end) throws IOException {
		if (start > end) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_PARTIAL) {
			conn.disconnect();
			throw new IOException("server no response " + code);
		}
		InputStream in = conn.getInputStream();
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		try {
			file.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			int done = 0;
			while ((len = in.read(buffer)) != -1) {
				file.write(buffer, 0, len);
				done += len;
				update(done, len, downloadUrl);
			}
		} finally {
			file.close();
			in.close();
			conn.disconnect();
		}
	}

	/**
	 * Called by each thread after every write: downloadByte is what that thread has written so
	 * far, addByte what the write added to the total.
	 */
	protected synchronized void update(int downloadByte, int addByte, String downloadUrl) {
		downloadSize += addByte;
	}
}
