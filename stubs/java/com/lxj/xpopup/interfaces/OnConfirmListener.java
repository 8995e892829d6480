/* Stand-in for the XPopup library's OnConfirmListener: the confirm button of a popup. */
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
