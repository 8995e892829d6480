/*
 * Keeps one Socket.IO connection to the chat server and turns its events into Android Handler
 * messages that fan out to the registered listeners. connect() runs on a small thread pool, builds
 * the URL, saves the user id and URL through SettingUtil, and opens a SocketIO wired to
 * ioCallback. onConnect sends the authentication JSON, and the auth-result event routes to the
 * success, device-rebind or failure paths. Disconnects, errors and network changes pass through
 * checkWhetherToNeedReconnect and startReconnect, which post a delayed message whose handler calls
 * connect again with the saved user id. Incoming chat messages are saved to the database,
 * acknowledged to the server, then handed to listeners or broadcast.
 */
package org.brileno.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zenvator.coberim.CoberIMApplication;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.db.MessageDBHandler.ProcessResultType;
import com.zenvator.coberim.util.SettingUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.CChatMessageEvent;
import org.brileno.lib.bean.CChatMessageReceiveComparator;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.constant.ConfigConstant;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.handler.CChatMessageEventHandlerContainer;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.HistoryMessageModel;
import org.brileno.lib.http.model.ReplyBody;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;
import org.brileno.lib.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each create*Handler override assigns one of the Handler fields inherited from
 * CChatMessageEventHandlerContainer. A no-argument Handler binds to the Looper of the thread that
 * constructs it, so listener callbacks run on that thread.
 */
public class CChatConnectorManager extends CChatMessageEventHandlerContainer
{
	private static final String TAG = CChatConnectorManager.class
			.getSimpleName();

	private Context context;

	/**
	 * Unbounded queue: with a LinkedBlockingQueue the executor never starts more than its two core
	 * threads, and extra connect tasks wait here.
	 */
	private BlockingQueue<Runnable> queue;

	private ThreadPoolExecutor sendExecutor;

	/**
	 * Static and shared by the whole process; registMessageListener keeps it sorted, and that
	 * order is the dispatch order in every handler below.
	 */
	public static Vector<OnCChatMessageListener> cchatMessageListenerList = new Vector<OnCChatMessageListener>();

	/**
	 * Singleton created lazily by getManager; only the first caller's Context is kept.
	 */
	static CChatConnectorManager manager;

	/**
	 * 接收有新消息时执行的action
	 */
	static final String NEW_MSG_ACTION = "org.brileno.lib.message.RECEIVED";

	/**
	 * Later calls return the existing instance and ignore the Context argument.
	 */
	public static CChatConnectorManager getManager(Context context)
	{
		if (manager == null)
		{
			manager = new CChatConnectorManager(context);
		}

		return manager;
	}

	private CChatConnectorManager(Context context)
	{
		this.context = context;
		queue = new LinkedBlockingQueue<Runnable>();
		// Core 2, maximum 3, idle threads above core time out after 10 seconds.
		sendExecutor = new ThreadPoolExecutor(2, 3, 10, TimeUnit.SECONDS, queue);
	}

	/**
	 * The force-logout flag is set before disconnecting, so the onDisconnect callback that follows
	 * refuses to reconnect. Afterwards queue and sendExecutor are null.
	 */
	public void disposeSelf()
	{
		CChatConnectorService.setForceLogout(context, true);
		disconnect();
		queue.clear();
		queue = null;
		try
		{
			// shutdownNow interrupts running tasks and drops queued ones.
			sendExecutor.shutdownNow();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sendExecutor = null;
	}

	@Override
	public void createMessageReceivedHandler()
	{
		// Reads the CChatMessage that parseMessageJson stores under "message"; the value may be
		// null and is passed on as is.
		messageReceivedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				CChatMessage message = (CChatMessage) msg.getData()
						.getSerializable("message");
				Log.d("MsgHandler",
						"messageReceivedHandler receive Message->"
								+ (message == null ? "" : message.toString()));
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onMessageReceived(message);
				}
			}
		};
	}

	@Override
	public void createConnectionFailedHandler()
	{
		// Fed by readyToNotificationConnectionFail, which stores the exception under "e".
		connectionFailedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.e("MsgHandler", "connectionFailedHandler receive Message");
				Exception e = (Exception) msg.getData().getSerializable("e");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onConnectionFailed(e);
				}
			}
		};
	}

	@Override
	public void createReplyReceivedHandler()
	{
		// Reads a SendResult stored under the key "reply".
		replyReceivedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.e("MsgHandler", "replyReceivedHandler receive Message");
				SendResult result = (SendResult) msg.getData().getSerializable(
						"reply");

				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onReplyReceived(result);
				}
			}
		};
	}

	@Override
	public void createMessageSentSuccessfulHandler()
	{
		// Fed by the delivered event in ioCallback, which stores a SendResult under "body".
		messageSentSuccessfulHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.d("MsgHandler",
						"messageSentSuccessfulHandler receive Message");
				SendResult result = (SendResult) msg.getData().getSerializable(
						"body");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onSentSuccessful(result);
				}
			}
		};
	}

	@Override
	public void createExceptionCaughtHandler()
	{
		// The catch wraps the whole loop, so a listener that throws ends dispatch for the
		// listeners after it, but the Handler thread survives.
		exceptionCaughtHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.e("MsgHandler", "exceptionCaughtHandler receive Message");
				Throwable e = (Throwable) msg.getData().getSerializable("e");
				try
				{
					for (OnCChatMessageListener listener : cchatMessageListenerList)
					{
						listener.onExceptionCaught(e);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		};
	}

	@Override
	public void createMessageSentFailedHandler()
	{
		// Fed by readyToNotifyFailed from sendMessage; listeners always get null as the second
		// argument.
		messageSentFailedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.e("MsgHandler", "messageSentFailedHandler receive Message");
				Exception e = (Exception) msg.getData().getSerializable("e");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onSentFailed(e, null);
				}
			}
		};
	}

	/**
	 * Does nothing while the service instance is absent. On an available network, and only if the
	 * user was not forced out, it waits 2 seconds on the calling thread and then schedules a
	 * reconnect, which adds another 3-second delay when reconnectHandler exists. On loss of
	 * network it closes the socket.
	 */
	public void onNetworkChanged(NetworkInfo info)
	{
		if (CChatConnectorService._instance == null)
		{
			Log.e("MsgHandler", "onNetworkChanged Service is null.");
			return;
		}
		Log.e("MsgHandler", "onNetworkChanged receive Message");

		boolean isAvailable = info != null && info.isAvailable();

		if (isAvailable)
		{
			if (!CChatConnectorService.isForceLogOut(this.context))
			{
				try
				{
					// Blocks the calling thread for the whole 2 seconds.
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				startReconnect();
			}
		}
		else
		{
			close();
		}

		// Listeners hear about the change only while the app's process is in the foreground.
		if (!isInBackground())
		{
			Message msg = networkChangedHandler.obtainMessage();
			msg.getData().putBoolean("network", isAvailable);
			networkChangedHandler.sendMessage(msg);
		}
	}

	/**
	 * Scans the running processes for the one named like this package. Returns false only when its
	 * importance is exactly IMPORTANCE_FOREGROUND; any other importance, or no matching process,
	 * counts as background.
	 */
	public boolean isInBackground()
	{
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses)
		{
			if (appProcess.processName.equals(context.getPackageName()))
			{
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @return
	 */
	public boolean netWorkAvailable()
	{
		// Any active NetworkInfo counts as available; whether it is actually connected is not
		// checked.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		return (info != null);
	}

	/**
	 * Null whenever no socket is in use. getConnectInstance sets it; onDisconnect, onError,
	 * onReconnect and readyToSendDisconnectSucMsg clear it. isConnected checks both null and the
	 * socket state.
	 */
	private SocketIO connector;

	/**
	 * Dispatches server events by name, compared case-insensitively against the CChatMessageEvent
	 * values.
	 */
	private IOCallback ioCallback = new IOCallback()
	{

		@Override
		public void on(String event, IOAcknowledge ack, Object... args)
		{
			// A null event name is logged and dropped.
			if (event == null)
			{
				Log.e(TAG, "onEvent event is null.");
				return;
			}

			// 用户登陆验证结果
			if (event
					.equalsIgnoreCase(CChatMessageEvent.USER_AUTHENTICATION_RESULT
							.getValue()))
			{
				Log.v(TAG, "onUserAuthenticationResultCallBack:Json->"
						+ args[0].toString());
				String result = args[0] == null ? "result null." : args[0]
						.toString();
				Log.d(TAG, "authority:result->" + result);

				Gson gson;
				Exception e = null;
				AuthResult authResult;
				// args[0] must be a JSONObject. A cast or Gson failure is reported as an auth
				// failure and the method returns. A Throwable that is not an Exception is reported
				// without a cause and then rethrown.
				try
				{
					gson = new Gson();
					String json = ((JSONObject) args[0]).toString();
					authResult = gson.fromJson(json, AuthResult.class);
				}
				catch (Exception ex)
				{
					e = ex;
					// readyToSendAuthFailed also sleeps 2 seconds and then retries authentication.
					readyToSendAuthFailed(e);
					return;
				}
				catch (Throwable ex)
				{
					readyToSendAuthFailed(null);
					throw ex;
				}

				// 登陆成功
				if (authResult != null && authResult.isAuthed())
				{
					// The server's user tel takes precedence over the stored id. If that user was
					// flagged as moving to a new device, the flag is cleared by saving an empty
					// uid.
					String userId = SettingUtil.GetInstance().GetUserId(
							context);
					if (authResult.getUser() != null)
					{
						userId = authResult.getUser().getTel();
					}
					if (SettingUtil.GetInstance().isChangeNewDevice(context, userId))
					{
						SettingUtil.GetInstance().SaveNewDeviceUid(context, "");
					}

					// 通知用户验证成功
					Message msg = authSucHandler.obtainMessage();
					msg.getData().putSerializable("body", authResult);
					authSucHandler.sendMessage(msg);
				}
				// 该设备没有绑定该用户
				else if (authResult != null && authResult.isChangeDevice())
				{
					// Records the user as binding a new device. close() then triggers
					// onDisconnect, and checkWhetherToNeedReconnect refuses to reconnect while
					// isChangeNewDevice holds. Listeners get a DeviceNotBindException through
					// authFailHandler.
					String userId = SettingUtil.GetInstance().GetUserId(
							context);
					if (authResult.getUser() != null)
					{
						userId = authResult.getUser().getTel();
					}
					SettingUtil.GetInstance()
							.SaveNewDeviceUid(context, userId);

					// 断线
					close();

					// 通知
					Message msg = authFailHandler.obtainMessage();
					msg.getData().putSerializable("e",
							new DeviceNotBindException());
					authFailHandler.sendMessage(msg);
				}
				// 登陆失败
				else
				{
					// 通知用户验证失败
					readyToSendAuthFailed(e);
				}
			}
			// 接收到新消息
			else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_MESSAGE_RECEIVED
							.getValue()))
			{
				// Accepts either an array of messages or a single object, which is wrapped into a
				// one-element array; any other payload is ignored.
				JSONArray jsonArray = null;
				if (args[0] != null && args[0] instanceof JSONArray)
				{
					jsonArray = (JSONArray) args[0];
				}
				else if (args[0] != null && args[0] instanceof JSONObject)
				{
					jsonArray = new JSONArray();
					jsonArray.put(args[0]);
				}
				else
				{
					return;
				}

				int count = jsonArray.length();
				for (int i = 0; i < count; i++)
				{
					JSONObject msg = null;
					try
					{
						msg = jsonArray.getJSONObject(i);
					}
					catch (JSONException e)
					{
						Log.e(TAG, "parse server msg to jsonArray error.", e);
						// The first element that is not an object stops the rest of the batch.
						break;
					}

					if (msg != null)
					{
						parseMessageJson(msg);
					}
					
					try
					{
						// A 300 ms pause follows each message, so a batch of 10 holds the callback
						// thread for about 3 seconds.
						Thread.sleep(300);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// 消息发送成功
			else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_MESSAGE_DELIVERED
							.getValue()))
			{
				// The payload is deserialized into a SendResult and delivered through the
				// sent-successful handler under "body".
				Message msg = messageSentSuccessfulHandler.obtainMessage();
				msg.getData().putSerializable("body",
						new Gson().fromJson(args[0].toString(), SendResult.class));
				messageSentSuccessfulHandler.sendMessage(msg);
			}
			// 接收到历史消息
			else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_HISTORY_DELIVERED
							.getValue()))
			{
				// The payload is deserialized into a HistoryMessageModel and stored under
				// "messages".
				Message msg = historyMessageSucHandler.obtainMessage();
				msg.getData().putSerializable("messages", new Gson().fromJson(
						args[0].toString(), HistoryMessageModel.class));
				historyMessageSucHandler.sendMessage(msg);
			}
			// 用户在其他设备登陆
			else if (event
					.equalsIgnoreCase(CChatMessageEvent.USER_LOGGED_IN_FROM_OTHER_DEVICE
							.getValue()))
			{
				// The force-logout flag is set before close() so the onDisconnect callback it
				// triggers does not reconnect.
				Log.v(TAG, "onUserLoggedInFromOtherDeviceCallBack->"
						+ args[0].toString());

				// 标记为被强制下线
				CChatConnectorService.setForceLogout(context, true);
				close();

				// 通知用户在其他设备登陆
				if (onUserLoggedInFromOtherDeviceHandler != null
						&& cchatMessageListenerList != null
						&& cchatMessageListenerList.size() > 0)
				{
					// The in-app handler is used only when it exists and at least one listener is
					// registered; otherwise the event goes out as a system broadcast.
					Message msg = onUserLoggedInFromOtherDeviceHandler
							.obtainMessage();
					onUserLoggedInFromOtherDeviceHandler.sendMessage(msg);
				}
				// 无监听器时使用广播通知
				else
				{
					Intent intent = new Intent(
							"com.zenvator.coberim.action.USER_LOGGED_IN_FROM_OTHER_DEVICE");
					context.sendBroadcast(intent);
				}
			}
		}

		// Clears the socket. The user id comes from SettingUtils' telephone number and is written
		// back through SettingUtil, so readyToReconnectToServer can read it. A non-empty id leads
		// to the reconnect check; an empty one is treated as a deliberate logout and reported
		// through disconnectSucHandler.
		@Override
		public void onDisconnect(Exception e)
		{
			Log.e(TAG, "onDisconnectCallBack");
			if (connector != null)
			{
				connector.setInvalidConnection();
			}
			connector = null;
			System.gc();

			String userId = SettingUtils.getInstance(context).getTelephoneNumber();
			if (!StringUtil.IsEmpty(userId))
			{
				SettingUtil.GetInstance().SaveUserInfo(context, userId); // 保存用户id，供重连使用
			}
			Log.v(TAG, "==============onDisconnectCallBack=========userId:"
					+ userId);

			if (!StringUtil.IsEmpty(userId))
			{
				checkWhetherToNeedReconnect();
			}
			else
			{
				readyToSendDisconnectSucMsg();
			}
		}

		// connector was assigned before connect() in getConnectInstance, so it is set here.
		// Authentication is emitted first, then listeners hear of the connection.
		@Override
		public void onConnect()
		{
			String userId = SettingUtil.GetInstance().GetUserId(context);
			Log.v("AuthManager", "auth->userId" + userId);

			connector.emit(
					CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(),
					getMsgJsonForAuth(userId));

			connectionSucHandler.sendEmptyMessage(0);
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack)
		{

		}

		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack)
		{

		}

		// Without a network it does not reconnect; a later onNetworkChanged call with an available
		// network schedules the reconnect instead.
		@Override
		public void onError(SocketIOException socketIOException)
		{
			Log.e(TAG, "onErrorCallBack:Error", socketIOException);

			if (connector != null)
			{
				connector.setInvalidConnection();
			}
			connector = null;
			System.gc();

			if (!netWorkAvailable())
			{
				Log.e(TAG, "onErrorCallBack \u65e0\u7f51\u7edc\uff0c\u4e0d\u6267\u884c\u65ad\u7ebf\u91cd\u8fde");
				return;
			}

			if (isConnected())
			{
				Log.v(TAG, "onErrorCallBack \u5df2\u7ecf\u8fde\u63a5\uff0c\u4e0d\u9700\u8981\u91cd\u8fde");
				return;
			}

			String userId = SettingUtil.GetInstance().GetUserId(context);
			if (!StringUtil.IsEmpty(userId))
			{
				Log.v(TAG, "==============onErrorCallBack \u6267\u884c\u91cd\u8fde=========");
				checkWhetherToNeedReconnect();
			}
			else
			{
				Log.v(TAG, "==============onErrorCallBack \u5df2\u7ecf\u4e0b\u7ebf\uff0c\u4e0d\u6267\u884c\u91cd\u8fde=========");
			}
		}

		// Reconnects immediately through readyToReconnectToServer, without the delay or
		// force-logout check used elsewhere.
		@Override
		public void onReconnect(Exception e)
		{
			if (connector != null)
			{
				connector.setInvalidConnection();
			}
			connector = null;

			readyToReconnectToServer();
		}

	};

	/**
	 * Needs an active network and a non-empty saved user id; otherwise nothing happens. The host
	 * is fixed here and the port comes from ConfigConstant.
	 */
	private void readyToReconnectToServer()
	{
		if (!netWorkAvailable())
		{
			Log.e(TAG, "readyToReconnectToServer \u65e0\u7f51\u7edc\uff0c\u4e0d\u6267\u884c\u65ad\u7ebf\u91cd\u8fde");
			return;
		}

		Log.e(TAG, "receive reconnect notification.-- connector is null.");
		String userId = SettingUtil.GetInstance().GetUserId(context);
		if (!StringUtil.IsEmpty(userId))
		{
			connect(userId, "http://chat-server.example", ConfigConstant.SERVER_PORT_CODE);
		}
	}

	@Override
	public void createNetworkChangedHandler()
	{
		// Reads the boolean stored under "network" by onNetworkChanged.
		networkChangedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.w("MsgHandler", "networkChangedHandler receive msg");
				boolean available = msg.getData().getBoolean("network");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onNetworkChanged(available);
				}

				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void createReconnectHandler()
	{
		// Handles the what=0 messages posted by startReconnect.
		reconnectHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.e("MsgHandler", "reconnectHandler receive msg");

				readyToReconnectToServer();

				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void createOnUserLoggedInFromOtherDeviceHandler()
	{
		// Listeners are asked in list order, and the first one that returns true ends the
		// dispatch. One that throws is logged and the next is tried.
		onUserLoggedInFromOtherDeviceHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 某个监听器处理后即停止分发
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					try
					{
						if (listener.onUserLoggedInOnOtherDevice())
						{
							break;
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "onUserLoggedInFromOtherDeviceHandler", e);
					}
				}
			}
		};
	}

	/**
	 * startReconnect first removes any pending what=0 message, so triggers that arrive within 3
	 * seconds of each other collapse into one attempt; for example, triggers at 0 s and 2 s give a
	 * single reconnect at 5 s. Without a handler it connects directly, and only if the service is
	 * running.
	 */
	private void startReconnect()
	{
		if (reconnectHandler != null)
		{
			Log.e(TAG, "receive reconnect notification.--user reconnectHandler");
			reconnectHandler.removeMessages(0);
			reconnectHandler.sendEmptyMessageDelayed(0, 3000);
		}
		else
		{
			if (CChatConnectorService._instance != null)
			{
				readyToReconnectToServer();
			}
			else
			{
				Log.e(TAG,
						"receive reconnect notification.-- service is null.");
			}
		}
	}

	/**
	 * Work runs on sendExecutor, so the caller never blocks. Calling connect clears the
	 * force-logout flag and so re-enables automatic reconnects. An empty userId is logged and
	 * abandoned. Any exception notifies listeners and schedules another attempt.
	 */
	public void connect(final String userId, final String hostname,
			final String port)
	{
		sendExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					if (CChatConnectorService.isForceLogOut(context))
					{
						CChatConnectorService.setForceLogout(context, false);
					}

					// 校验用户id
					if (StringUtil.IsEmpty(userId))
					{
						Log.e(TAG, "connect Exception==>",
								new NullPointerException("userId is null."));
						return;
					}
					String serverUrl = getServerUrl(hostname, port);

					getConnectInstance(serverUrl, userId);
				}
				catch (Exception e)
				{
					Log.e(TAG, "connect Exception.", e);
					readyToNotificationConnectionFail(e);

					startReconnect();
				}
			}
		});
	}

	/**
	 * With no handler the failure is only logged.
	 */
	private void readyToNotificationConnectionFail(Exception e)
	{
		if (connectionFailedHandler != null)
		{
			Message msg = connectionFailedHandler.obtainMessage();
			msg.getData().putSerializable("e", e);
			connectionFailedHandler.sendMessage(msg);
		}
		else
		{
			Log.e(TAG,
					"readyToNotificationConnectionFail:connectionFailedHandler is null.");
		}
	}

	/**
	 * 获取链接的实例
	 * 
	 * @param serverUrl
	 * @param userId
	 */
	private synchronized void getConnectInstance(String serverUrl,
			final String userId)
	{
		// 如果已经连接，就不进行断开和连接
		if (isConnected())
		{
			String current = SettingUtil.GetInstance().GetUserId(context);
			if (!current.equalsIgnoreCase(userId))
			{
				SettingUtil.GetInstance().SaveUserInfo(context, userId);
				SettingUtil.GetInstance().SaveServerUrl(context, serverUrl);
			}
			else
			{
				Log.v(TAG, "getConnectInstance .. ignore.");
				Log.v("getConnectInstance", "auth->userId" + userId);
			}

			connector.emit(
					CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(),
					getMsgJsonForAuth(userId));
			return;
		}

		SettingUtil.GetInstance().SaveUserInfo(context, userId);
		SettingUtil.GetInstance().SaveServerUrl(context, serverUrl);
		connector = new SocketIO();
		try
		{
			connector.connect(serverUrl, ioCallback);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "getConnectInstance MalformedURLException", e);
		}

	}

	/**
	 * 获取服务端的URL
	 * 
	 * @return
	 */
	private String getServerUrl(String domainName, String port)
	{
		StringBuffer result = new StringBuffer();
		if (!StringUtil.IsEmpty(domainName))
		{
			result.append(domainName);
			if (!StringUtil.IsEmpty(port))
			{
				result.append(":").append(port);
			}
		}

		if (result.length() == 0)
		{
			return ConfigConstant.GetServerHostUrl();
		}

		return result.toString();
	}

	/**
	 * Builds {tel, device:{os, pushtype, pushtoken, token, uuid}, changeDevice}. A null or empty
	 * userId falls back to CChatConnectorService.getUserId. A JSONException is logged and the
	 * partly filled object is still returned.
	 */
	protected JSONObject getMsgJsonForAuth(String userId)
	{
		Log.v("AuthManager", "auth->userId:" + userId);
		JSONObject result = new JSONObject();
		if (userId == null)
			userId = "";
		try
		{
			// 用户id
			String id = userId;
			if ("".equalsIgnoreCase(id))
			{
				id = CChatConnectorService.getUserId(context);
			}
			result.put("tel", id);

			JSONObject device = new JSONObject();
			device.put("os", "Android");
			device.put("pushtype", CoberIMApplication.getPushType());
			device.put("pushtoken", CoberIMApplication.getDevice());
			device.put("token", Util.GetInstance().GetDeviceSn(context));
			device.put("uuid", Util.GetInstance().GetDeviceID(context));

			result.put("device", device);
			result.put("changeDevice", SettingUtil.GetInstance().isChangeNewDevice(context, id));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "getMsgJsonForAuth Exception", e);
		}

		Log.v("ChatAuth", "getMsgJsonForAuth json created.");
		return result;
	}

	@Override
	public void createAuthSucHandler()
	{
		// Reads the AuthResult stored under "body" by the auth-result branch.
		authSucHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				AuthResult result = (AuthResult) msg.getData()
						.getSerializable("body");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onAuthSuccessful(result);
				}
			}
		};
	}

	@Override
	public void createAuthFailHandler()
	{

		// An indexed loop with a try around each listener, so one failing listener does not stop
		// the others; null entries are skipped. A missing "e" yields a null exception.
		authFailHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Exception e = (Exception) msg.getData().getSerializable("e");
				for (int i = 0; i < cchatMessageListenerList.size(); i++)
				{
					try
					{
						OnCChatMessageListener listener = cchatMessageListenerList
								.get(i);
						if (listener != null)
						{
							listener.onAuthFailed(e);
						}
					}
					catch (Exception ex)
					{
						Log.e(TAG, "createAuthFailed Exception. handler", ex);
					}
				}
			}
		};
	}

	@Override
	public void createHistoryMessageFailHandler()
	{
		// Fed by readyToNotifyFailed from getHistory.
		historyMessageFailHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Exception e = (Exception) msg.getData().getSerializable("e");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onGetHistoryFailed(e);
				}
			}
		};
	}

	@Override
	public void createHistoryMessageSucHandler()
	{
		// ToHistoryRecordModel runs once per listener, so each listener gets its own converted
		// result.
		historyMessageSucHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				HistoryMessageModel body = (HistoryMessageModel) msg.getData()
						.getSerializable("messages");
				Log.d(TAG, "historyMessageSucHandler:history->" + body);
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{

					listener.onGetHistorySuccessful(body
							.ToHistoryRecordModel(context));
				}
			}
		};
	}

	@Override
	public void createUploadFileHandler()
	{
		// Upload results are received but not acted on.
		uploadFileHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};
	}

	@Override
	public void createUploadFileProgressHandler()
	{
		// Progress comes from arg1 and is capped at 100; for example 130 becomes 100. Values below
		// zero pass through unchanged.
		uploadProgressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				CChatMessage chatMessage = null;
				int progress = 0;
				try
				{
					chatMessage = (CChatMessage) msg.getData().getSerializable(
							"message");
					progress = msg.arg1;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "uploadFileHandler get message error.", ex);
				}

				if (chatMessage != null)
				{
					for (OnCChatMessageListener listener : cchatMessageListenerList)
					{
						listener.onUploadFileProgressChanged(chatMessage,
								progress > 100 ? 100 : progress);
					}
				}
			}
		};
	}

	/**
	 * The message is parsed with Gson into a ReplyBody, copied into a CChatMessage and then into
	 * an IMMessage, and saved. Suc or Ignore sends the server an acknowledgement {"ids":[mid]}.
	 * Only Suc goes on to notify the UI. Fail is logged.
	 */
	private void parseMessageJson(JSONObject msgJson)
	{
		ReplyBody reply = null;
		try
		{
			if (msgJson != null)
			{
				String replyJson = msgJson.toString();
				Gson gson = new Gson();
				reply = gson.fromJson(replyJson, ReplyBody.class);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onMessageReceiveCallBack exception.", e);
		}

		if (reply == null)
		{
			Log.e(TAG, "parse reply is null.");
			return;
		}

		CChatMessage chatMessage = new CChatMessage();
		chatMessage.copyValue(reply);

		// 存储消息
		ProcessResultType saveResult = ProcessResultType.None;
		try
		{
			IMMessage imMessage = new IMMessage();
			imMessage.copyValue(context, chatMessage);
			Log.d("++Tag++", "+++++++++chatMessage+++++++++" + chatMessage.getContent()); 
			MessageDBHandler dbHandler = MessageDBHandler.getInstance(context);
			saveResult = dbHandler.saveMessage(imMessage);

		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to save Message to DB.", e);
		}

		// 通知服务端消息到达
		if (saveResult == ProcessResultType.Suc || saveResult == 
				ProcessResultType.Ignore)
		{
			String mid = chatMessage.getMid();
			// The acknowledgement is skipped when the message has no mid or the socket has already
			// been dropped.
			if (!StringUtil.IsEmpty(mid) && connector != null)
			{
				JSONArray array = new JSONArray();
				array.put(mid);

				JSONObject idsJson = new JSONObject();
				try
				{
					idsJson.put("ids", array);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				connector.emit(
						CChatMessageEvent.CHAT_MESSAGE_DID_RECEIVED
								.getValue(), idsJson);
				
				Log.d(TAG, "onMessageReceiveCallBack:send did receive->"
						+ idsJson.toString());
			}
			
			// 消息不需要保存时就不通知
			if (saveResult == ProcessResultType.Ignore)
				return;

			// ui通知显示刷新
			try
			{
				// Listeners get the message only if some are registered and the app is in the
				// foreground; otherwise it goes out as a NEW_MSG_ACTION broadcast with the message
				// as an extra.
				if (!cchatMessageListenerList.isEmpty() && !isInBackground())
				{
					Log.d(TAG, "onMessageReceiveCallBack handler.");
					
					Message msg = messageReceivedHandler.obtainMessage();
					msg.getData().putSerializable("message", chatMessage);
					messageReceivedHandler.sendMessage(msg);
				}
				else
				{
					Log.d(TAG, "onMessageReceiveCallBack broadCast");
					Intent intent = new Intent(NEW_MSG_ACTION);
					intent.putExtra("message", chatMessage);
					context.sendBroadcast(intent);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Notify Foreground app refresh page exception.");
			}
		}
		else if (saveResult == ProcessResultType.Fail)
		{
			Throwable error = new Throwable("Failed to save Message into DataBase.");
			Log.e(TAG, "Failed to save message.", error);
		}
	}

	/**
	 * "e" is stored only when there is an exception, so readers may get null. The 2-second sleep
	 * runs on the calling thread; a server that keeps rejecting is asked again about every 2
	 * seconds plus its round trip.
	 */
	private void readyToSendAuthFailed(Exception exception)
	{
		Message msg = authFailHandler.obtainMessage();
		if (exception != null)
			msg.getData().putSerializable("e", exception);
		authFailHandler.sendMessage(msg);

		try
		{
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		readyToRepeatAuth();
	}

	/**
	 * Re-authenticates on the live socket with the stored user id; without a connection it
	 * schedules a reconnect.
	 */
	private void readyToRepeatAuth()
	{
		Log.e(TAG, "readyToRepeatAuth...");
		if (isConnected())
		{
			String userId = SettingUtil.GetInstance().GetUserId(context);
			if (!StringUtil.IsEmpty(userId))
			{
				connector.emit(
						CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(),
						getMsgJsonForAuth(userId));
			}
			else
			{
				Log.e(TAG, "readyToRepeatAuth...Exception=>userId is empty.");
			}
		}
		else
		{
			Log.e(TAG,
					"readyToRepeatAuth: connector is null.==> execute reconnect.");
			startReconnect();
		}
	}

	public void close()
	{
		disconnect(); // 此处会触发disconnect回调
	}

	public boolean isConnected()
	{
		return connector != null && connector.isConnected();
	}

	/**
	 * Duplicates are detected with contains, which uses equals. The list is re-sorted after every
	 * add.
	 */
	public void registMessageListener(
			final OnCChatMessageListener listener)
	{
		if (!cchatMessageListenerList.contains(listener))
		{
			cchatMessageListenerList.add(listener);
			Collections.sort(cchatMessageListenerList,
					new CChatMessageReceiveComparator(context));
		}
	}

	/**
	 * Removes every registered listener of the same runtime class, not just this instance. i--
	 * re-checks the index that the next element shifts into.
	 */
	public void removeMessageListener(
			final OnCChatMessageListener listener)
	{
		for (int i = 0; i < cchatMessageListenerList.size(); i++)
		{
			if (listener.getClass() == cchatMessageListenerList
					.get(i).getClass())
			{
				cchatMessageListenerList.remove(i);
				i--;
			}
		}
	}

	@Override
	public void createDisconnectSucHandler()
	{
		// Fed by readyToSendDisconnectSucMsg when onDisconnect finds no user id.
		disconnectSucHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onDisconnectSuccessful();
				}
			}
		};
	}

	@Override
	public void createConnectionSucHandler()
	{
		// Posted by onConnect right after authentication is emitted.
		connectionSucHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onConnectionSuccessful();
				}
			}
		};
	}

	@Override
	public void createDisconnectFailedHander()
	{
		// Reads the exception stored under "e".
		disconnectFailedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Exception e = (Exception) msg.getData().getSerializable("e");
				for (OnCChatMessageListener listener : cchatMessageListenerList)
				{
					listener.onDisconnectionFailed(e);
				}
			}
		};
	}

	/**
	 * Without a live connection nothing happens, so no disconnect callback follows.
	 */
	public void disconnect()
	{
		if (isConnected())
		{
			connector.disconnect(); // 此处会触发disconnect回调
		}
	}

	/**
	 * 切换账号
	 */
	public void readyToSwitchAccount()
	{
		String userId = SettingUtils.getInstance(context).getTelephoneNumber();
		SettingUtil.GetInstance().SaveUserInfo(context, userId);

		if (isConnected())
		{
			connector.emit(
					CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(),
					getMsgJsonForAuth(userId));
		}
	}

	/**
	 * 断开连接
	 * 
	 * @param clearUserInfo
	 *        是否清除用户信息
	 */
	public void disconnect(boolean clearUserInfo)
	{
		if (clearUserInfo)
			SettingUtil.GetInstance().SaveUserInfo(context, "");

		disconnect(); // 此处会触发disconnect回调
	}

	/**
	 * Reconnects only when the user was not forced out and the saved user is not in the middle of
	 * binding a new device.
	 */
	private void checkWhetherToNeedReconnect()
	{
		boolean isForceLogOut = CChatConnectorService
				.isForceLogOut(context);
		Log.v(TAG,
				"==============checkWhetherToNeedReconnect=========isForceLogout:"
						+ isForceLogOut);
		// 非强制的掉线
		if (!isForceLogOut)
		{
			String userId = SettingUtil.GetInstance().GetUserId(
					context);
			if (!SettingUtil.GetInstance().isChangeNewDevice(context, userId))
			{
				startReconnect();
			}
			else
			{
				Log.v(TAG,
						"==============checkWhetherToNeedReconnect=========正在绑定设备，拒绝重连");
			}
		}
		// 强制下线
		else
		{
			Log.v(TAG,
					"==============checkWhetherToNeedReconnect=========被强制下线，拒绝重连");
		}
	}

	/**
	 * Clears the socket before telling listeners the disconnect is complete.
	 */
	private void readyToSendDisconnectSucMsg()
	{
		connector = null;
		// 通知发送关闭结果
		disconnectSucHandler.sendEmptyMessage(0);
	}

	/**
	 * Failure is reported here only when there is no connection or Gson output cannot be parsed as
	 * JSON. Success arrives later through the delivered event.
	 */
	public void sendMessage(CChatMessage cChatMessage)
	{
		if (!isConnected())
		{
			readyToNotifyFailed(messageSentFailedHandler, new Exception(
					"connector is not connected."));
			return;
		}
		try
		{
			connector.emit(CChatMessageEvent.CHAT_MESSAGE_EVENT.getValue(),
					new JSONObject(new Gson().toJson(cChatMessage)));
		}
		catch (JSONException e)
		{
			readyToNotifyFailed(messageSentFailedHandler, e);
		}
	}

	/**
	 * Sends {recordId, lastTime, direction}; with org.json, a null lastTime leaves that key out.
	 */
	public void getHistory(long recordId, String lastTime, int direction)
	{
		if (!isConnected())
		{
			readyToNotifyFailed(historyMessageFailHandler, new Exception(
					"connector is not connected."));
			return;
		}
		JSONObject json = new JSONObject();
		try
		{
			json.put("recordId", recordId);
			json.put("lastTime", lastTime);
			json.put("direction", direction);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "getHistory Exception", e);
		}
		connector.emit(CChatMessageEvent.CHAT_HISTORY_EVENT.getValue(), json);
	}

	/**
	 * Stores the exception under "e", the key the failure handlers read.
	 */
	private void readyToNotifyFailed(Handler handler, Exception e)
	{
		Message msg = handler.obtainMessage();
		msg.getData().putSerializable("e", e);
		handler.sendMessage(msg);
	}
}
