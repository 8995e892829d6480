/*
 * Reacts to a broadcast sent when the same account signs in on another device. It cancels
 * notification id 1 and blanks both the stored telephone number and the saved device uid. With an
 * empty number, the splash screen sends the user to login next time.
 */
package com.zenvator.coberim;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvator.coberim.util.SettingUtils;

import org.brileno.lib.util.SettingUtil;

/**
 * 这个Receiver处理这种情况，原A用户在B设备登陆，又在C设备登陆，原B设备用户被踢下来，这时原B设备应清除掉原来用户的登录信息
 */
public class UserLoggedInFromOtherDeviceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string is compared case-insensitively; other actions are ignored.
        if("com.zenvator.coberim.action.USER_LOGGED_IN_FROM_OTHER_DEVICE".equalsIgnoreCase(intent.getAction())){

            // 取消通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);

            // 清除保存的用户手机号
            SettingUtils.getInstance(context).saveTelephoneNumber("");

            SettingUtil.GetInstance().SaveNewDeviceUid(context, "");
        }
    }
}
