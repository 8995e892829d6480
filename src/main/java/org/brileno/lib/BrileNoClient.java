/*
 * Static facade that forwards history, send, connect and disconnect calls to the one live
 * CChatConnectorService instance. Every forwarding method first checks that the static instance is
 * non-null and that the service's saved running flag is set, and otherwise throws a plain
 * Exception. Callers must therefore start the service and let its onStartCommand run before using
 * these calls. isConnect never throws and returns false when no instance exists.
 */
package org.brileno.lib;

import android.content.Context;
import android.util.Log;

import org.brileno.lib.bean.CChatMessage;

/**
 * 
 * BrileNoClient: 数据访问封装
 *
 */
public class BrileNoClient {
	private BrileNoClient() {
		super();
	}

	public static boolean isConnect() {
		return CChatConnectorService._instance != null
				&& CChatConnectorService._instance.isConnected();
	}

	/**
	 * Fire-and-forget: the history result is not returned here and arrives through the manager's
	 * history handlers.
	 */
	public static void getHistory(Context context, long recordId, String lastTime,
			int direction) throws Exception {
		if (CChatConnectorService._instance == null
				|| !CChatConnectorService.isRunning(context))
			throw new Exception("CChatConnectorService not start.");
		CChatConnectorService._instance.getHistory(recordId, lastTime, direction);
	}

	public static void sendMessage(Context context, CChatMessage cChatMessage)
			throws Exception {
		if (CChatConnectorService._instance == null
				|| !CChatConnectorService.isRunning(context))
			throw new Exception("CChatConnectorService not start.");
		CChatConnectorService._instance.sendMessage(cChatMessage);
	}

	public static void connect(Context context, String userId, String domain,
			String port) throws Exception {
		Log.d("++Tag++", "+++++CandyChatClient++connect+++++++++");
		if (CChatConnectorService._instance == null
				|| !CChatConnectorService.isRunning(context))
			throw new Exception("CChatConnectorService not start.");
		Log.d("++Tag++", "+++++CandyChatClient++connect+++222++++++");
		CChatConnectorService._instance.connect(userId, domain, port);
	}

	/**
	 * Uses the service's no-argument disconnect, so the user id saved by connect stays in
	 * preferences.
	 */
	public static void disconnect(Context context) throws Exception {
		if (CChatConnectorService._instance == null
				|| !CChatConnectorService.isRunning(context))
			throw new Exception("CChatConnectorService not start.");
		CChatConnectorService._instance.disconnect();
	}
}
