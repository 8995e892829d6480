/*
 * Base activity that registers itself as a message listener with the shared CChatConnectorManager
 * while it is alive, with every callback left empty for subclasses to override. It registers in
 * onCreate and again in onRestart, and removes itself both when finish is called and in onDestroy.
 */
package org.brileno.lib;

import android.app.Activity;
import android.os.Bundle;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class CChatMessageMonitorActivity extends Activity implements
		OnCChatMessageListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CChatConnectorManager.getManager(this).registMessageListener(this);
	}

	@Override
	protected void onRestart() {
		// Registers again whenever the activity comes back from the stopped state, on top of the
		// onCreate registration.
		CChatConnectorManager.getManager(this).registMessageListener(this);
		super.onRestart();
	}

	@Override
	public void finish() {
		// Removal starts as soon as finishing begins, before onDestroy runs.
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also removes here to cover destruction that did not go through finish.
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(CChatMessage receivedMessage) {
	}

	@Override
	public void onConnectionSuccessful() {

	}

	@Override
	public void onDisconnectSuccessful() {

	}

	@Override
	public void onSentSuccessful(SendResult sendResult) {

	}

	@Override
	public void onSentFailed(Exception e, SendResult sendResult) {

	}

	@Override
	public void onExceptionCaught(Throwable e) {

	}

	@Override
	public void onConnectionFailed(Exception e) {

	}

	@Override
	public void onDisconnectionFailed(Exception e) {

	}

	@Override
	public void onReplyReceived(SendResult sendResult) {

	}

	@Override
	public void onNetworkChanged(boolean networkAvailable) {

	}

	@Override
	public void onAuthSuccessful(AuthResult authResult) {
	}

	@Override
	public void onAuthFailed(Exception exception) {

	}

	@Override
	public void onConnectionClosed() {

	}

	@Override
	public void onGetHistorySuccessful(HistoryRecordModel historyRecordModel) {

	}

	@Override
	public void onGetHistoryFailed(Exception exception) {

	}

	@Override
	public void onUploadFileProgressChanged(CChatMessage message, int progress) {

	}

	/**
	 * Default answer is false; subclasses override to decide.
	 */
	@Override
	public boolean onUserLoggedInOnOtherDevice() {
		return false;
	}
}
