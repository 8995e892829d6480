/*
 * Builds the "mine" tab: it shows the stored phone number, the message total and the installed
 * version, sends row taps to activities, dialogs or logout, and runs an in-app upgrade. Tapping
 * the version row makes RequestVersion fetch a remote XML file on a worker thread, keep its
 * download URL in Apkurl and post message 1 or 2 to myhandler. If the user confirms and storage
 * permission is granted, a progress dialog opens and updateAppVersion runs on another thread:
 * getApkSize fills fileSize, threadNum and block, and download hands them to an ApkDownloader.
 * Progress returns through message 3 and failures through message 4. A finished file is installed
 * only after its activities and signatures pass checkApkIntegrity. The download fields are written
 * on worker threads and read in the handler, so the order of these calls matters.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.LoginActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.SettingUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public class MineFragment extends BaseFragment implements View.OnClickListener {
	 private static final int REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER = 1003;
	 
	/**
	 * Row containers bound in InitView; each one except the phone row routes its taps to onClick.
	 */
	private RelativeLayout collect_id,learn_id,contact_us,about_us,setup_id,version_id,logout_id;
	private TextView phone_num_arrow_id,version_str,msg_total;
	
	private String Apkurl = ""; 
	/**
	 * Created fresh on each download thread, so only the most recent download is referenced here.
	 */
	private FileDownloader loader;
	/**
	 * Set by getApkSize before download reads it; one thread per started 2.5 MiB of the file.
	 */
	private int threadNum;//线程数量 
	/**
	 * Bytes per thread, rounded up so that threadNum * block covers the whole file.
	 */
	private int block;// 每个线程负责下载的区域
	/**
	 * Content length from getApkSize; used both as the download target and as the divisor for
	 * progress in message 3.
	 */
	private int fileSize = 0;
	/**
	 * Written by the download callback thread and read by the handler when building the progress
	 * percentage.
	 */
	private int curSize = 0;
	/**
	 * Assigned as a side effect of isExistApkDownloadFile, which must run before this field is
	 * read.
	 */
	private File apkFile;
	private String mFileName = "android.apk";
	/**
	 * Only created in the confirm path of message 2, before any download thread starts.
	 */
	private ProgressDialog installPro;
	
	/**
	 * The annotation names onPhoneSettingViewClick as the click handler for this view, so the
	 * phone row is handled outside onClick.
	 */
	@ViewInject(click = "onPhoneSettingViewClick", id = R.id.phone_setting_layout)
	View phoneView;
	
	private PopupWindow popupwindow;
	
	private ImageView img;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_mine, container, false);
	}

	/**
	 * InitView runs after super so that the inflated view already exists for the findViewById
	 * lookups.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		InitView();
	}
	
	/**
	 * Binds views, attaches the shared click listener, fills in the stored phone number, links the
	 * ScalerView to the image, then writes the version label and the message total.
	 */
	private void InitView(){
		collect_id = (RelativeLayout)findViewById(R.id.collect_id);
		learn_id = (RelativeLayout)findViewById(R.id.learn_id);
		contact_us = (RelativeLayout)findViewById(R.id.contact_us);
		about_us = (RelativeLayout)findViewById(R.id.about_us);
		setup_id = (RelativeLayout)findViewById(R.id.setup_id);
		version_id = (RelativeLayout)findViewById(R.id.version_id);
		logout_id = (RelativeLayout)findViewById(R.id.logout_id);
		version_str = (TextView)findViewById(R.id.version_str);
		
		collect_id.setOnClickListener(this);
		learn_id.setOnClickListener(this);
		contact_us.setOnClickListener(this);
		about_us.setOnClickListener(this);
		setup_id.setOnClickListener(this);
		logout_id.setOnClickListener(this);
		version_id.setOnClickListener(this);
		
		phone_num_arrow_id = (TextView)findViewById(R.id.phone_num_arrow_id);
		msg_total = (TextView)findViewById(R.id.msg_total);
		phone_num_arrow_id.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());
		
		img = (ImageView) findViewById(R.id.img);
		ScalerView scalerView = (ScalerView) findViewById(R.id.mine_scalerview);
		scalerView.setImageView(img);
		
		getVersion();
		
		getMsgTotal();
	}
	
	/**
	 * Reads the total from the message database synchronously on the calling thread and shows it
	 * as plain text.
	 */
	public void getMsgTotal()
	{
		int total = MessageDBHandler.getInstance(getActivity()).queryTotalSum();
		msg_total.setText(String.valueOf(total));
	}
	
	 /**
	  * Runs on a worker thread from the confirm dialog. getApkSize must finish before doUpgrade,
	  * because it sets the size, thread count and block that the downloader receives. Any failure,
	  * including no connection, becomes message 4, which closes the progress dialog and shows a
	  * network error toast.
	  */
	 private void updateAppVersion() {
		 if (getNetworkConnectionStatus(getActivity())) 
		 {
			 try {
				getApkSize(Apkurl);
				doUpgrade();
			 } catch (Exception e) {
				 myhandler.sendEmptyMessage(4);
			 }
		 } 
		 else 
		 {
			 myhandler.sendEmptyMessage(4);
		 }
	    }

	private void doUpgrade() {
		if (mFileName == null || "".equals(mFileName)) {

            return;
        }
		// When no storage is mounted, getSDCardPath returns its fallback text and that text
		// becomes the directory prefix.
		String file_path = getSDCardPath() + File.separator + "YUXINGTONG";
		File file = new File(file_path);
        if (!file.exists()) {
        	file.mkdirs();
        }
        
        // The context passed in is the host activity, captured here on the caller's thread.
        download(Apkurl, mFileName, file, getActivity());
	}
	
	/**
	 * Opens the system package installer on the downloaded file. NEW_TASK lets the installer start
	 * as its own task.
	 */
	private void installApk() {
		File file =	new File(getSDCardPath() + File.separator + "YUXINGTONG" + File.separator, mFileName);
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        getActivity().startActivity(i);
	}
	
	/**
	 * The lock covers only starting the thread. The download itself runs on the new thread after
	 * this method returns.
	 */
	private synchronized void download( final String downloadUrl,final String fileName,final File file,final Context mycontext) {
		new Thread(new Runnable() {
            public void run() {
            	try {
					loader = new ApkDownloader(getActivity(), downloadUrl, file, fileName);

					// These three values come from the latest getApkSize call and must be set
					// before download starts.
					loader.setThreadNum(threadNum);
					loader.setBlock(block);
					loader.setFileSize(fileSize);
					((ApkDownloader) loader).setAppVersion("1");

					// 清空下载临时文件
					if (isExistApkDownloadFile() && apkFile != null && apkFile.exists()) {
						// Removes a leftover non-empty file so each download starts from an empty
						// target.
						apkFile.delete();
					}

					// Each callback posts message 3 so the dialog shows curSize / fileSize. When
					// the reported size reaches fileSize exactly, the dialog is cancelled and the
					// file is installed only if checkApkIntegrity accepts it.
					loader.download(new DownloadProgressListener() {
						public void onDownloadSize(int size) {
							curSize = size;
							myhandler.sendEmptyMessage(3);
							if (size == fileSize) {
								installPro.cancel();
								if (isExistApkDownloadFile()) {
									boolean isComplete = checkApkIntegrity(getActivity(), apkFile.getPath());
									if (isComplete) {
										installApk();
									}
								}
							}
						}
					}, new UpdateNetListener() {
						
						@Override
						public void onUpdateDownload() {
						}
					}, mycontext);
				} catch (Exception e) {
					// Any failure while building or running the downloader closes the progress
					// dialog through message 4.
					myhandler.sendEmptyMessage(4);
					return;
				}
            }
        }).start();
	}
	
	/**
	 * True only when the storage state is non-empty and equals MEDIA_MOUNTED; any exception leaves
	 * it false.
	 */
	public static boolean isSdcardExsit() {
		boolean exist = false;
		try {
			String sdcardState = Environment.getExternalStorageState();
			if (!TextUtils.isEmpty(sdcardState))
				exist = Environment.MEDIA_MOUNTED.equals(sdcardState);
			
		} catch (Exception exception) {
		}
		
		return exist;
	}
	
	/**
	 * Side effects: mFileName is reset to "android.apk" and apkFile points to the target path.
	 * Returns true only for an existing file with non-zero length.
	 */
	private boolean isExistApkDownloadFile() {
		mFileName = "android.apk";

		File file =	new File(getSDCardPath() + File.separator + "YUXINGTONG" + File.separator, mFileName);
		apkFile = file;

		if (apkFile != null && apkFile.exists() && apkFile.length() > 0) {

			return true;
		}else{
			return false;
		}	
	}
	
	/**
	 * Falls back to the literal text "no sdcard!" instead of null when external storage is not
	 * mounted.
	 */
	public static String getSDCardPath(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?Environment.getExternalStorageDirectory().getPath():"no sdcard!";
	
	}
	
	/**
	 * Parses the archive with its activities and signatures. It passes only if parsing succeeds,
	 * at least one activity is present, and hasSameSigner agrees. An empty path or any exception,
	 * including a null activities array, gives false.
	 */
	public boolean checkApkIntegrity(Context act, String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			try {
				PackageManager pm = act.getPackageManager();
				
				PackageInfo info = pm.getPackageArchiveInfo(filePath,  PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
				
				if (info != null && info.activities.length > 0 && hasSameSigner(pm, info, act.getPackageName()))
				{
					return true;
				}
				else
				{
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * The archive must carry signatures and declare the running app's package name. The installed
	 * signatures are then compared with Arrays.equals, which needs the same count and order with
	 * each pair equal.
	 */
	private static boolean hasSameSigner(PackageManager pm, PackageInfo archive, String packageName) throws PackageManager.NameNotFoundException {
		if (archive.signatures == null || archive.signatures.length == 0 || !packageName.equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	}
	
	/**
	 * True only when a ConnectivityManager, an active network and a TelephonyManager are all
	 * present and the mobile data state is DATA_CONNECTED or DATA_DISCONNECTED. Other data states,
	 * missing services or any exception give false.
	 */
	public static boolean getNetworkConnectionStatus(Context mContext) 
	{ 
		boolean haveConnection = false; 
		try
		{
			ConnectivityManager mgr = (ConnectivityManager) mContext. 
					getSystemService(Context.CONNECTIVITY_SERVICE); 
			if (mgr==null) 
			{ 
			return haveConnection; 
			} 
			NetworkInfo networkInfo = mgr.getActiveNetworkInfo(); 
			if (networkInfo==null) 
			{ 
			return haveConnection; 
			} 
			TelephonyManager telephonyManager = (TelephonyManager) mContext 
			.getSystemService(Context.TELEPHONY_SERVICE); 
			if (telephonyManager == null) 
			{ 
			return haveConnection; 
			} 
			haveConnection = (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED || telephonyManager.getDataState() == TelephonyManager.DATA_DISCONNECTED) && networkInfo!=null; 

		}
		catch (Exception e) 
		{ 
			
		} 

		return haveConnection; 
	}

	 /**
	  * Throws on any status code other than 301, 302, 200 or 206, and on a missing or non-positive
	  * length. updateAppVersion turns those throws into message 4.
	  */
	 private void getApkSize(String path) throws Exception{
	        URL url = new URL(path);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        try {
	            conn.setConnectTimeout(5 * 1000);
	            conn.setRequestMethod("GET");
	            conn.setRequestProperty("Accept",
	                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
	            conn.setRequestProperty("Accept-Language", "zh-CN");
	            conn.setRequestProperty("Referer", path);  
	            conn.setRequestProperty("Charset", "UTF-8");
	            conn
	                            .setRequestProperty(
	                                            "User-Agent",
	                                            "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
	            conn.setRequestProperty("Connection", "Keep-Alive");
	            conn.connect();

	            // A redirect is followed by calling this method again on the Location URL, so the
	            // sizing fields come from the final response. The finally block still disconnects
	            // this first connection.
	            if(conn.getResponseCode() == 301 || conn.getResponseCode() == 302){
	                //从返回的流中获取特定的头字段值
	                String newurl = conn.getHeaderField("Location");
	                if (newurl == null || TextUtils.isEmpty(newurl)) {   
	                	throw new RuntimeException("server no response ");   
	                }
	                getApkSize(newurl);
	            }else if(conn.getResponseCode() == 200 || conn.getResponseCode() == 206){
	            	fileSize = conn.getContentLength();
		            
	            	if (fileSize <= 0){   
	            		throw new RuntimeException("Unkown file size ");
	            	}
	            	
	            	// Example: fileSize 6,000,000 with 2,621,440 per thread gives 2 full parts
	            	// plus a remainder, so threadNum = 3. Since 6,000,000 % 3 == 0, block =
	            	// 2,000,000. With 6,000,001 bytes the remainder is 1, so block = 2,000,001.
	            	int ThreadFileSize = 1024*1024*5/2;
            		threadNum = fileSize/ThreadFileSize + (fileSize % ThreadFileSize == 0 ? 0 : 1);
		            if (fileSize % threadNum == 0) {  
		         	   block = fileSize / threadNum;  
		            } else {  
		         	   block = fileSize / threadNum + 1;  
		            }  
	            }else{
	            	throw new RuntimeException("server no response ");
	            }
	   }
	   finally { conn.disconnect(); }
	

	 }
	
		/**
		 * Created without a Looper argument, so it handles messages on the thread that constructed
		 * the fragment. Worker threads post the message codes 1 to 4 here. Once the fragment is
		 * detached (no activity), every message is ignored.
		 */
		Handler myhandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (getActivity() == null)
					return false;
				switch (msg.what) {
				
				case 1:
					String text = "已经是最新版本了";
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
					
					break;
					
				case 2:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("确认版本升级吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
											
									        // Storage permission is requested only after the user
									        // confirms. A denial silently drops the upgrade.
									        new RxPermissions(MineFragment.this).request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
									                .subscribe(new Consumer<Boolean>() {
									                    @Override
									                    public void accept(Boolean aBoolean) throws Exception {
									                    	
									                    	if(aBoolean)
									                    	{
									                    		installPro = new ProgressDialog(getActivity());
									                    		//设置进度条对话框样式
									                    		installPro.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									                    		installPro.setTitle("提示");
									                    		installPro.setMessage("当前下载进度");
									                    		//设置不确定模式
									                    		installPro.setIndeterminate(false);
									                    		//设置对话框可被取消
									                    		installPro.setCancelable(true);
									                    		installPro.setProgress(10);
									                    		installPro.show(); 
									                
									                    		// Sizing and downloading do network I/O, so they
									                    		// leave the handler's thread.
									                    		Thread t = new Thread(new Runnable() {
									                            public void run() {
									                            	updateAppVersion();
									                            }
									                    		});
									                    		t.start();
									                    	}
									                    }
									                });
										}
									});
					
					builder.setNegativeButton("取消",
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
					builder.create().show();
					
					break;
					
				case 3:
					// Example: curSize 1,500,000 of fileSize 6,000,000 gives 0.25 * 100 = 25.
					int progress = (int) (((float) curSize / fileSize) * 100);
					installPro.setProgress(progress);
					break;
					
				case 4:
					installPro.cancel();
					Toast.makeText(getActivity(), "当前网络异常，请稍后重试", Toast.LENGTH_LONG).show();
					break;
				}

				return false;
			}
		});
	
	/**
	 * The view is disabled while the dialog is built, and the finally block re-enables it even if
	 * construction throws. A tap on an already disabled view returns at once.
	 */
	public void onPhoneSettingViewClick(View v)
	{
		if (!v.isEnabled())
	    	return;
	    v.setEnabled(false);
	    try {
	    	 // Type 1 together with a title; the contact row uses type 2 with no title.
	    	 final CustomDialog customDialog = new CustomDialog(getActivity(),1,R.style.Dialog,"更改手机号");
	         final Window window = customDialog.getWindow();
	         WindowManager.LayoutParams wl = window.getAttributes();
	         window.setGravity(Gravity.CENTER);
	         customDialog.show();

	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        v.setEnabled(true);
	    }
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_id:
			Intent mycollect = new Intent(getActivity(),MyCollectActivity.class);
			startActivity(mycollect);
			break;
		case R.id.learn_id:
				// Same disable/re-enable guard as the phone row, wrapped around starting the help
				// page.
				if (!v.isEnabled())
					return;
				v.setEnabled(false);
				
				try
				{
					Intent intent = new Intent(getActivity(),WebUrlActivity.class); 
					 intent.putExtra(WebUrlActivity.KEY_TITLE, "使用教程");//传入标题
					 intent.putExtra(WebUrlActivity.KEY_URL,"http://m.portal.example/help.htm");//传入url
					 startActivity(intent);  
				}
				catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		finally
	    		{
	    			v.setEnabled(true);
	    		}
			break;
		case R.id.contact_us:
			if (!v.isEnabled())
		    	return;
		    v.setEnabled(false);
		    try {
		         final CustomDialog customDialog = new CustomDialog(getActivity(),2,R.style.Dialog,null);
		         final Window window = customDialog.getWindow();
		         WindowManager.LayoutParams wl = window.getAttributes();
		         window.setGravity(Gravity.CENTER);
		         customDialog.show();
	        }
		    catch (Exception e) {
		        e.printStackTrace();
		    } 
		    finally {
		        v.setEnabled(true);
		    }
			break;
		case R.id.about_us:
			if (!v.isEnabled())
				return;
			v.setEnabled(false);
			
			try
			{
				Intent aboutIntent = new Intent(getActivity(),WebUrlActivity.class); 
				aboutIntent.putExtra(WebUrlActivity.KEY_TITLE, "关于我们");//传入标题
				aboutIntent.putExtra(WebUrlActivity.KEY_URL,"http://m.portal.example/about.htm");//传入url
				startActivity(aboutIntent);
			}
			catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally
    		{
    			v.setEnabled(true);
    		}
			break;
		case R.id.setup_id:
			Intent setintent = new Intent(getActivity(),SettingActivity.class);
			startActivity(setintent);
			break;
		case R.id.version_id:
			RequestVersion();
			break;
		case R.id.logout_id:
			// Clears the login record and the stored phone number before starting LoginActivity.
			// The host activity is finished afterwards so back navigation cannot return here.
			UserDBHandler.getInstance(getActivity()).loginOut();
			SettingUtils.getInstance(getActivity()).saveTelephoneNumber("");
			
			Intent  intent = new Intent(getActivity(),LoginActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
			
			break;
		}
	}
	
	/**
	 * Syncs the stored "version" preference with the installed versionName and shows "v" plus that
	 * name. Example: stored "1.2" and installed "1.3" stores "1.3" and shows "v1.3". When they
	 * match, the stored value, which is the same name, is shown.
	 */
	private void getVersion(){
		String VERSION_NAME = "MyVersion"; // 版本信息.
		String currentVersion = null;
		SharedPreferences sharedPre_Version = getActivity().getSharedPreferences(VERSION_NAME, Context.MODE_PRIVATE);
		// A missing preference reads as the text "null", so a first run always takes the store
		// branch.
		currentVersion = sharedPre_Version.getString("version", "null");
		String preVersion = "";
		try {
			preVersion = getVersionName();
		} catch (Exception e) {
		}
		if (!currentVersion.equals(preVersion)) {
			SharedPreferences.Editor editor = sharedPre_Version.edit();
			editor.putString("version", preVersion);
			editor.commit();
			String text = "v" + preVersion;
			version_str.setText(text);
		}else{
			String text = "v" + currentVersion;
			version_str.setText(text);
		}
	}
	
	/**
	 * Flag 0 requests only the basic package info, which already includes versionName.
	 */
	private String getVersionName() throws Exception{
	    // 获取packagemanager的实例
	    PackageManager packageManager = getActivity().getPackageManager();
	    // getPackageName()是你当前类的包名，0代表是获取版本信息
	    PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
	    return packInfo.versionName;
	}
	
	/**
	 * The activity is captured before the thread starts because getActivity may return null later.
	 * If the request fails, the stream stays null and no message is posted, so the user gets no
	 * feedback.
	 */
	private void RequestVersion() {
		final Context context = getActivity();
		new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null ;
				HttpGet  httpRequest =  new  HttpGet("http://report.portal.example/app/pushver.xml" );  
		        try  { 
		        	 HttpResponse  httpResponse =  new  DefaultHttpClient().execute(httpRequest);
		        	 HttpEntity entity = httpResponse.getEntity();
		        	 inputStream = entity.getContent();

		        } catch  (IOException e) {
		        	e.printStackTrace();
		        }
		        
		        String versionCode = "";
		        if(inputStream!=null){
					try {  
						//实例化一个xml解析对象
						XmlPullParser xmlParser = Xml.newPullParser();
						//设置解析xml的文件
						xmlParser.setInput(inputStream, "UTF-8");
						int evtType = xmlParser.getEventType();
						
						while (evtType != XmlPullParser.END_DOCUMENT) {
							switch (evtType) {
								case XmlPullParser.START_TAG:
								
								String tagName = xmlParser.getName();
									// The "version" text is compared with the stored version
									// later. The "url" text is written straight into the Apkurl
									// field, which the later upgrade reads.
									if (tagName.equals("version")) {
										versionCode = xmlParser.nextText();
									} 
									else if(tagName.equals("url")) {
										Apkurl = xmlParser.nextText();
									}
									
								break;
								
								case XmlPullParser.END_TAG:
									String tag = xmlParser.getName();
									if (tag.equals("Item")) {
											
									}
								break; 
							}
							
							evtType = xmlParser.next();
						}
			  
					} catch (Exception e) { }
					finally { try { inputStream.close(); } catch (IOException e) { } }

			        String VERSION_NAME = "MyVersion"; // 版本信息.
					String currentVersion = null;
					SharedPreferences sharedPre_Version = context.getSharedPreferences(VERSION_NAME, Context.MODE_PRIVATE);
					currentVersion = sharedPre_Version.getString("version", "null");
					
					// This compares with the preference that getVersion keeps in sync. Equal
					// values post message 1 (already the latest version); anything else, including
					// an unparsed version, posts message 2 (confirm upgrade).
					if(currentVersion.equals(versionCode)){
						myhandler.sendEmptyMessage(1);
					}else{
						myhandler.sendEmptyMessage(2);
					}
		        } 
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
