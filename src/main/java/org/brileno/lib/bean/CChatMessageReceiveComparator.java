/*
 * Orders message listeners by an integer CIM_RECEIVE_ORDER read from each activity's manifest
 * meta-data, higher values first. Listeners that are not activities, or whose lookup fails, use
 * the configured default order.
 */
package org.brileno.lib.bean;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

import org.brileno.lib.constant.ConfigConstant;
import org.brileno.lib.listener.OnCChatMessageListener;

/**
 * 
 * CChatMessageReceiveComparator: 消息接收处理先后顺序
 *
 */
public class CChatMessageReceiveComparator implements
		Comparator<OnCChatMessageListener> {
	private Context mContext;

	public CChatMessageReceiveComparator(Context context) {
		this.mContext = context;
	}
	@Override
	public int compare(OnCChatMessageListener lhs, OnCChatMessageListener rhs) {
		// Both sides start at the default and keep it unless a lookup succeeds.
		Integer leftOrder = ConfigConstant.CCHATMESSAGE_DEFAULT_MESSAGE_ORDER;
		Integer rightOrder = ConfigConstant.CCHATMESSAGE_DEFAULT_MESSAGE_ORDER;
		if (lhs instanceof Activity) {
			try {
				ComponentName cn = ((Activity) lhs).getComponentName();
				PackageManager pm = this.mContext.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(cn,
						PackageManager.GET_META_DATA);
				if (info.metaData != null) {
					// Bundle.getInt returns 0 when meta-data exists but lacks this key, so such an
					// activity sorts with 0, not with the default.
					leftOrder = info.metaData.getInt("CIM_RECEIVE_ORDER");
				}
			} catch (Exception e) {
			}
		}
		if (rhs instanceof Activity) {
			try {
				ComponentName cn = ((Activity) rhs).getComponentName();
				PackageManager pm = this.mContext.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(cn,
						PackageManager.GET_META_DATA);
				if (info.metaData != null) {
					rightOrder = info.metaData.getInt("CIM_RECEIVE_ORDER");
				}
			} catch (Exception e) {
			}
		}
		// Arguments are reversed for descending order: left 5 and right 1 give 1.compareTo(5) =
		// -1, so the left listener comes first.
		return rightOrder.compareTo(leftOrder);
	}
}
