/*
 * Downloads an upgrade package in a background service and hands the finished file to
 * AppUpgradeActivity. onStartCommand reads the URL extra and rejects it when it is empty, already
 * listed in downloadMap, blocked by a running download, or when there is no external storage. A
 * file already present under the URL's name is shown again at once; otherwise readyToDownloadApp
 * starts a single worker thread. That thread runs startToDownload, which streams the body to a
 * temporary file, renames it to the final name and opens the activity. downloadState and
 * downloadThread are shared between the main thread and the worker, and the worker's finally block
 * resets both.
 */
package com.zenvator.coberim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenvator.coberim.ui.AppUpgradeActivity;
import com.zenvator.coberim.util.IOUtil;
import com.zenvator.coberim.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpgradeService extends Service {
	
	private static final String TAG = AppUpgradeService.class.getSimpleName();
    public static final String KEY_APP_DOWNLOAD_URL = "key_app_download_url";

	private Thread downloadThread;
    /**
     * Ready is set just before the worker starts, and the worker itself sets Downloading; the
     * finally block of startToDownload returns the state to Init, so Suc and Fail hold only until
     * that block runs.
     */
    public enum DownloadState {
    	Init,
    	Ready,
    	Downloading,
    	Suc,
    	Fail,
    }
    private DownloadState downloadState = DownloadState.Init;
    
    private String appDownloadUrl = null;

	private Map<String, String> downloadMap = new HashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checks run in order and the first match only logs: empty URL, URL already in
		// downloadMap, another download running, then no external storage.
		if (intent != null && intent.hasExtra(KEY_APP_DOWNLOAD_URL)){
			String appDownloadUrl = intent.getStringExtra(KEY_APP_DOWNLOAD_URL);
			if (StringUtils.GetInstance(this).IsEmpty(appDownloadUrl)){
				Log.e(TAG, "app download url is empty.");
				checkWhetherToStopDownloadService();
				
			} else if(downloadMap.containsKey(appDownloadUrl)){
				Log.e(TAG, "app download ing...");
				checkWhetherToStopDownloadService();
				
			}else if (downloadState == DownloadState.Downloading){
				Log.e(TAG, "has other app download...");
				checkWhetherToStopDownloadService();
				
			}else if (!IOUtil.GetInstance().IsExistsSDCard()){
				Log.e(TAG, "app Upgrade Failed:not exists sdCard");
				checkWhetherToStopDownloadService();
				
			}else{
				
				//check whether to have downloaded
				boolean hasDownloaded = checkWhetherToHasDownloaded(appDownloadUrl);
				
				// An existing final file is reopened in the upgrade screen only when write
				// permission is granted; no download starts in either case.
				if (hasDownloaded){
					
					Log.w(TAG, "app has downloaded");
					if (IOUtil.GetInstance().haveWritePermission(this)){
						//app exist
						String fileName = IOUtil.GetInstance().GetFileNameByUrl(appDownloadUrl);
						String appExistPath = IOUtil.GetInstance().GetAppDownloadDir() + File.separator + fileName;
						startUpgradeActivity(appExistPath);
					}
					
				}else{
					this.appDownloadUrl = appDownloadUrl;
					readyToDownloadApp(appDownloadUrl);
				}
				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 检查是否已经下载好
	 * @param appDownloadUrl
	 * @return
	 */
	private boolean checkWhetherToHasDownloaded(String appDownloadUrl){
		
		// Only the final file name derived from the URL counts. A partial download is written
		// under the temporary name and renamed only when complete, so it is never reported as
		// downloaded.
		String fileName = IOUtil.GetInstance().GetFileNameByUrl(appDownloadUrl);
		String downloadFilePath = IOUtil.GetInstance().GetAppDownloadDir() + File.separator + fileName;
		File downloadedFile = new File(downloadFilePath );

		return downloadedFile.exists();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own; a failure to
	 * start is logged rather than thrown, so the worker still reaches its finally block.
	 */
	private void startUpgradeActivity(String appUpgradeFilePath){
		Log.v("appupgrade", "startUpgradeActivity");
		try {
			Intent intent = new Intent(this, AppUpgradeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(AppUpgradeActivity.KEY_APP_UPGRADE_FILE_PATH, appUpgradeFilePath);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "startUpgradeActivity Exception", e);
		}
	}
	
	private void checkWhetherToStopDownloadService(){
		if (downloadState != DownloadState.Downloading){
		}
	}

	/**
	 * 准备下载App
	 * @param appDownloadUrl
	 */
	private void readyToDownloadApp(String appDownloadUrl) {		
		// The thread downloads the URL it was started for. No new thread starts while
		// downloadThread is still set.
		this.appDownloadUrl = appDownloadUrl;
		downloadState = DownloadState.Init ;
		
		//download
		if (downloadThread == null){
			downloadThread = new Thread(){
				@Override
				public void run() {
					downloadState = DownloadState.Downloading ;
					startToDownload(appDownloadUrl);
					super.run();
				}
			};				
			downloadState = DownloadState.Ready ;			
			downloadThread.start();
			
		}else{
			Log.w(TAG, "current App apk file downloading...");
		}
	}

	/**
	 * 开始下载App
	 */
	private void startToDownload(String appDownloadUrl){

		FileOutputStream fos = null;
		File file = null;
		File dstFile = null;
		InputStream is = null;
		HttpClient httpclient = null;
		try {

            HttpGet httpGet = new HttpGet(appDownloadUrl);
            httpclient = new DefaultHttpClient();

            HttpResponse response= httpclient.execute(httpGet);

            // Early returns skip all file work but still pass through finally, which shuts down
            // the client and resets the state.
            if(response==null){
                return;
            }

            if(response.getStatusLine().getStatusCode()!=200){
                return;
            }

            is = response.getEntity().getContent();

            String fileName = IOUtil.GetInstance().GetFileNameByUrl(appDownloadUrl);
            String tempFileName = IOUtil.GetInstance().GetTempFileName(fileName);
			// The body is written under the temporary name and moved to the final name only after
			// it has been read completely.
			String downloadFilePath = IOUtil.GetInstance().GetAppDownloadDir() + File.separator + tempFileName ;
			String dstFilePath = IOUtil.GetInstance().GetAppDownloadDir() + File.separator + fileName;

			file = new File(downloadFilePath );
			dstFile  = null;

			//delete
			if (file.exists()){
				file.delete();
			}

			fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len = 0;
			// Copies in 8192-byte chunks until read returns -1; a 20000-byte body takes reads of
			// 8192, 8192 and 3616 bytes.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			// Both streams are closed before renaming; the catch block closes them only when an
			// exception is thrown.
			fos.close();
			is.close();

			dstFile = new File(dstFilePath);
			// renameTo reports failure by returning false, so this branch deletes the temporary
			// file and sets Fail itself instead of relying on the catch.
			if (file.renameTo(dstFile)){
				downloadState = DownloadState.Suc ;

				startUpgradeActivity(dstFilePath);
			}else{
				Log.e(TAG, "Download File Rename Failed");
				file.delete();

				downloadState = DownloadState.Fail ;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "download failed", e);
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (Exception ce) {
			}
			
			//clear
			if (file != null && file.exists()){
				file.delete();
			}
			
			//clear
			if (dstFile != null && dstFile.exists()){
				dstFile.delete();
			}
			
			downloadState = DownloadState.Fail ;
		}finally{
			checkWhetherToStopDownloadService();
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			
			// Resetting the state and clearing the thread lets the next onStartCommand pass the
			// Downloading check and start a new worker.
			downloadState = DownloadState.Init ;
			downloadThread = null;
		}
	}

}
