/*
 * Stand-in for the XPopup library's ConfirmPopupView: a title, a content and two buttons, found by
 * the id names tv_title, tv_content, tv_cancel and tv_confirm in the bound layout (dialog_confirm
 * when none is bound).
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends BasePopupView {
    private final CharSequence title, content, cancelText, confirmText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;
    private int layoutId;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, CharSequence cancelText,
            CharSequence confirmText, OnConfirmListener confirmListener, OnCancelListener cancelListener, boolean isHideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    public ConfirmPopupView bindLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    @Override
    protected int getPopupLayoutId() {
        // With no layout bound, this stub looks up the app's own layout named dialog_confirm,
        // unlike XPopup, which falls back to a confirm layout inside the library.
        return layoutId != 0 ? layoutId : id("dialog_confirm", "layout");
    }

    @Override
    protected void initPopupContent() {
        text("tv_title", title, true);
        text("tv_content", content, true);
        text("tv_cancel", cancelText, false).setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancel();
            dismiss();
        });
        text("tv_confirm", confirmText, false).setOnClickListener(v -> {
            if (confirmListener != null) confirmListener.onConfirm();
            if (popupInfo.autoDismiss) dismiss();
        });
        if (isHideCancel) findViewById(id("tv_cancel", "id")).setVisibility(View.GONE);
    }

    private TextView text(String name, CharSequence text, boolean hideWhenEmpty) {
        TextView view = (TextView) findViewById(id(name, "id"));
        if (!TextUtils.isEmpty(text)) view.setText(text);
        else if (hideWhenEmpty) view.setVisibility(View.GONE);
        return view;
    }

    private int id(String name, String type) {
        return getResources().getIdentifier(name, type, getContext().getPackageName());
    }
}
