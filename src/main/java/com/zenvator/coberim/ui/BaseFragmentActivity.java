/*
 * Base activity that keeps itself registered as a chat connector listener and listed in
 * CoberIMApplication.aliveActivities while it is alive. It registers in onCreate and again in
 * onRestart. It removes both the listener and the list entry in finish and again in onDestroy, so
 * either path ends the registration. It also holds one progress dialog for subclasses to show and
 * hide, and empty callbacks they override as needed; onUserLoggedInOnOtherDevice returns false.
 */
package com.zenvator.coberim.ui;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.zenvator.coberim.CoberIMApplication;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class BaseFragmentActivity extends FinalFragmentActivity implements
        OnCChatMessageListener {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CChatConnectorManager.getManager(this).registMessageListener(this);
        CoberIMApplication.aliveActivities.add(this);

    }

    @Override
    protected void onRestart() {
        // Registers again each time the activity comes back from the stopped state, before the
        // superclass handles the restart.
        CChatConnectorManager.getManager(this).registMessageListener(this);
        super.onRestart();
    }

    @Override
    public void finish() {
        // Removing here stops callbacks as soon as closing starts, before onDestroy runs.
        CChatConnectorManager.getManager(this).removeMessageListener(this);
        CoberIMApplication.aliveActivities.remove(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity's window goes away.
        hideProgressDialog();
        CChatConnectorManager.getManager(this).removeMessageListener(this);
        CoberIMApplication.aliveActivities.remove(this);
        super.onDestroy();
    }

    /**
     * Creates the dialog on first use and afterwards only updates its title and message; showing
     * is skipped when it is already visible or the activity is finishing.
     */
    public void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, message, true,
                    false);
        } else {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean onUserLoggedInOnOtherDevice() {
        return false;
    }

    public void onNetworkChanged(boolean isOnline) {
    }

    public void onExceptionCaught(Throwable throwable) {
    }

    public void onReplyReceived(SendResult sendResult) {
    }

    public void onMessageReceived(CChatMessage cChatMessage) {
    }

    public void onUploadFileProgressChanged(CChatMessage cChatMessage,
                                            int progress) {
    }

    public void onSentSuccessful(SendResult sendResult) {
    }

    public void onSentFailed(Exception ex, SendResult sendResult) {
    }

    public void onAuthSuccessful(AuthResult authResult) {
    }

    public void onAuthFailed(Exception ex) {
    }

    public void onGetHistorySuccessful(HistoryRecordModel historyRecordModel) {
    }

    public void onGetHistoryFailed(Exception ex) {
    }

    public void onConnectionSuccessful() {
    }

    public void onConnectionFailed(Exception ex) {
    }

    public void onConnectionClosed() {
    }

    public void onDisconnectSuccessful() {
    }

    public void onDisconnectionFailed(Exception ex) {
    }
}
