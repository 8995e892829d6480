/*
 * Shows a consent popup, built on XPopup's BasePopupView, whose notice text holds two tappable
 * links and whose two buttons report the user's choice to caller-supplied listeners.
 * initPopupContent binds the layout's views and assembles the text; tapping a link goes through
 * openWeb, which starts WebUrlActivity with the page title and address as extras. Button taps
 * reach onClick, which calls whichever listener setListener stored and then dismisses the popup.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.zenvator.coberim.R;

public class PrivateDialog extends BasePopupView implements View.OnClickListener {

    TextView titleView;
    TextView confirmView,cancelView;
    TextView contentView;
    /**
     * Either listener may stay null; onClick checks each before calling it.
     */
    OnCancelListener cancelListener;
    OnConfirmListener confirmListener;


    public PrivateDialog(Context context) {
        super(context);
    }

    @Override
    protected int getPopupLayoutId() {
        return R.layout.dialog_private;
    }


    @Override
    protected void initPopupContent() {
        // The view lookups and text assembly depend on the inflated layout, so they run after the
        // parent has set up the popup content.
        super.initPopupContent();
        titleView = (TextView)findViewById(R.id.tv_title);
        confirmView = (TextView)findViewById(R.id.tv_confirm);
        cancelView = (TextView)findViewById(R.id.tv_cancel);
        contentView = (TextView)findViewById(R.id.tv_content);

        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // The text is built in order: setText replaces everything, then each append adds to the
        // end, so the intro, first link, connector, second link and closing sentence appear in
        // exactly this sequence.
        contentView.setText("　　感谢您使用云讯，为了保护您的个人信息安全，我们将帮助您了解：我们如何收集个人信息、如何使用及存储个人信息，以及您享有的相关权利。在您使用云讯的服务前，请务必仔细阅读");

        SpannableString mProtocolSpan = new SpannableString("《用户协议》");
        SpannableString mPrivacySpan = new SpannableString("《隐私政策》");
        // The span runs from 0 to the string's full length, and EXCLUSIVE_EXCLUSIVE keeps text
        // appended beside it from joining the link.
        mProtocolSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWeb("用户协议","http://www.app-portal.example/user.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drawing without an underline and in a fixed blue marks the link by colour alone.
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#0079ff"));
            }
        },0,mProtocolSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.append(mProtocolSpan);
        contentView.append("和");
        mPrivacySpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWeb("隐私政策","http://www.app-portal.example/privace.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0079ff"));
                ds.setUnderlineText(false);
            }
        },0,mProtocolSpan.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.append(mPrivacySpan);
        contentView.append("以了解详细内容，如果您同意，请点击“同意”并开始使用我们的服务。");
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so
        // both links would do nothing.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Cancel always closes the popup, while confirm closes it only when popupInfo.autoDismiss
        // is set.
        if (v==cancelView){
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            dismiss();
        } else if(v==confirmView){
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            if (popupInfo.autoDismiss) {
                dismiss();
            }
        }
    }

    /**
     * Takes the confirm listener first and the cancel listener second, and returns this so it can
     * be chained.
     */
    public PrivateDialog setListener(OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
        return this;
    }

    // Opens the given page in the in-app web view
    private void openWeb(String title, String url){
        // Any exception from building or starting the Intent is caught and printed, so a failed
        // launch leaves the dialog open.
        try {
            Intent openWebUI = new Intent(getContext(), WebUrlActivity.class);
            openWebUI.putExtra(WebUrlActivity.KEY_TITLE, title);
            openWebUI.putExtra(WebUrlActivity.KEY_URL, url);
            openWebUI.putExtra(WebUrlActivity.KEY_TAP, "");
            getContext().startActivity(openWebUI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
