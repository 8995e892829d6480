/*
 * Android started service that owns the chat connection through a CChatConnectorManager taken from
 * the application context. onCreate publishes the static _instance, has the manager create its
 * event handlers, registers a connectivity receiver and connects at once when SettingUtil holds a
 * user id. onStartCommand then sets a running flag in the default SharedPreferences, and
 * BrileNoClient checks that flag together with _instance. The public connect, send, history and
 * disconnect methods forward to the manager and do nothing but log or skip when it is null.
 * onDestroy unregisters the receiver, closes the manager and clears both the flag and _instance.
 */
package org.brileno.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.constant.ConfigConstant;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;

/**
 * 
 * CChatConnectorService: 连接chat服务器的服务实现
 *
 */
public class CChatConnectorService extends Service {
	private final static String TAG = CChatConnectorService.class.getSimpleName();

	/**
	 * Created in onCreate from the application context, so it lives independently of any activity.
	 */
	private CChatConnectorManager manager;
	/**
	 * Set in onCreate and cleared in onDestroy. BrileNoClient checks it for null before every
	 * call, so it is non-null only while a service instance is alive.
	 */
	public static CChatConnectorService _instance;

	/**
	 * Keys in the default SharedPreferences, read through static methods so other components need
	 * no service reference.
	 */
	private final static String PREF_IS_RUNNING = "BrileNoService_isRunning";
	private final static String PREF_USER_ID = "BrileNoService_userId";
	private final static String PREF_IS_FORCE_LOGOUT = "BrileNoService_isT";

	/**
	 * Returns the empty string when connect has never stored an id.
	 */
	public static String getUserId(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		return pref.getString(PREF_USER_ID, "");
	}

	/**
	 * commit writes synchronously, so a getUserId call right after connect already sees the new
	 * id.
	 */
	private void setUserId(String userId) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_USER_ID, userId);
		editor.commit();
	}

	/**
	 * Stores whether the service is running.
	 * 
	 * @param isRunning
	 */
	private void setRunning(boolean isRunning) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_IS_RUNNING, isRunning);
		editor.commit();
	}

	/**
	 * Returns whether the service is running
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRunning(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		return pref.getBoolean(PREF_IS_RUNNING, false);
	}

	/**
	 * Returns whether the user has been forced to log out
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isForceLogOut(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		return pref.getBoolean(PREF_IS_FORCE_LOGOUT, false);
	}

	/**
	 * getDefaultSharedPreferences resolves to the same per-package file whichever context is
	 * passed.
	 */
	public static void setForceLogout(Context context, boolean isForceLogout) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_IS_FORCE_LOGOUT, isForceLogout);
		editor.commit();
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the sticky connectivity broadcast delivered right at registration, so only
			// later changes reach the manager.
			if (isInitialStickyBroadcast())
				return;
			// Network info is read on the main thread and may be null when no network is active;
			// the manager then handles it on a fresh thread, so the receiver returns at once.
			final NetworkInfo info = ((ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			new Thread(() -> manager.onNetworkChanged(info)).start();
		}
	};

	public void stopServiceAndReleaseResource() {
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "CChatConnectorService onCreate...");
		// Published first, but BrileNoClient still rejects calls until onStartCommand sets the
		// running flag.
		_instance = this;
		this.manager = CChatConnectorManager
				.getManager(getApplicationContext());
		// Each handler is created before the receiver is registered and before the automatic
		// connect below.
		manager.createConnectionFailedHandler();
		manager.createConnectionSucHandler();
		manager.createDisconnectFailedHander();
		manager.createDisconnectSucHandler();
		manager.createNetworkChangedHandler();
		manager.createExceptionCaughtHandler();
		manager.createMessageReceivedHandler();
		manager.createMessageSentFailedHandler();
		manager.createMessageSentSuccessfulHandler();
		manager.createReplyReceivedHandler();
		manager.createAuthSucHandler();
		manager.createAuthFailHandler();
		manager.createHistoryMessageSucHandler();
		manager.createHistoryMessageFailHandler();
		manager.createUploadFileHandler();
		manager.createUploadFileProgressHandler();
		manager.createOnUserLoggedInFromOtherDeviceHandler();
		manager.createReconnectHandler();
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// This id comes from SettingUtil, not from the PREF_USER_ID preference; when it is empty
		// no connection is attempted.
		String userId = SettingUtil.GetInstance().GetUserId(this);
		if (!StringUtil.IsEmpty(userId)) {
			this.connect(userId, "http://chat.example",
					ConfigConstant.SERVER_PORT_CODE);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "CChatConnectorService onStart...");
		// The running flag is set here rather than in onCreate. BrileNoClient rejects calls
		// until onStartCommand has run at least once.
		if (!isRunning(this))
			setRunning(true);
		// START_STICKY has the system recreate a killed service, and onCreate then reconnects with
		// the saved settings id.
		return START_STICKY;
	}

	public void sendMessage(CChatMessage cChatMessage) {
		if (this.manager == null) {
			// 连接管理器为空
			Log.e(TAG, "manager is null.");
		} else {
			this.manager.sendMessage(cChatMessage);
		}
	}

	public boolean isConnected() {
		return this.manager != null && this.manager.isConnected();
	}

	/**
	 * Saves the user id before connecting; when the manager is null nothing is saved and nothing
	 * happens.
	 */
	public void connect(String userId, String url, String port) {
		if (this.manager != null) {
			setUserId(userId);
			Log.d("++Tag++", "+++++CChatConnectorService++connect+++++++++");
			this.manager.connect(userId, url, port);
		}
	}

	/**
	 * With clearUserInfo true the saved id is emptied even when the manager is null.
	 */
	public void disconnect(boolean clearUserInfo) {
		if (clearUserInfo)
			setUserId("");
		if (this.manager != null) {
			this.manager.disconnect(clearUserInfo);
		}
	}

	public void disconnect() {
		if (this.manager != null) {
			this.manager.disconnect();
		}
	}

	public void getHistory(long recordId, String lastTime, int direction) {
		if (this.manager != null) {
			this.manager.getHistory(recordId, lastTime, direction);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "CChatConnectorService onDestroy...");
		unregisterReceiver(networkReceiver);
		this.manager.close();
		// The flag is reset before _instance is cleared, so BrileNoClient sees the service as
		// stopped from then on.
		if (isRunning(this))
			setRunning(false);
		_instance = null;
		super.onDestroy();
	}
}
