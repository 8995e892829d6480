/* Stand-in for the XPopup library's OnCancelListener: the cancel button of a popup. */
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
