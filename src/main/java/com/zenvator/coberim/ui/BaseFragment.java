/*
 * Base fragment that listens for chat connector events from onCreate until onDestroy and offers
 * subclasses a shared progress dialog. Registration uses the hosting activity's connector manager,
 * and onDestroy removes the listener and hides any dialog still showing. Every listener callback
 * is empty here and onUserLoggedInOnOtherDevice returns false, so subclasses override only the
 * events they need.
 */
package com.zenvator.coberim.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class BaseFragment extends FinalFragment implements
        OnCChatMessageListener {
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CChatConnectorManager.getManager(getActivity()).registMessageListener(
                this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CChatConnectorManager.getManager(getActivity())
                .removeMessageListener(this);
        hideProgressDialog();
    }

    /**
     * Searches inside the fragment's root view, so it works only while getView() returns a view,
     * between onCreateView and the view's destruction.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * The first call creates and shows an indeterminate, non-cancelable dialog. Later calls reuse
     * it, change its texts, and show it again only when it is hidden and the activity is not
     * finishing.
     */
    public void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), title, message,
                    true, false);
        } else {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing() && !getActivity().isFinishing()) {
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
