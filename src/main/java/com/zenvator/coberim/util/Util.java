/*
 * A mix of device and UI helpers behind a single instance that keeps the first context. It reads
 * the phone number, plays an alert sound, shows bind-device and change-device dialogs, tests
 * whether the app process is in the foreground and reads the version code. The sound player is
 * static and lives only while a sound plays. The change-device dialog is cached and rebuilt when
 * it is shown for a different activity.
 */
package com.zenvator.coberim.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zenvator.coberim.R;

import java.util.List;

public class Util {
    private Context ctx;
    private static Util _instance;
    /**
     * Non-null only while a sound is playing, which is how a second call knows to do nothing.
     */
    private static MediaPlayer mediaPlayer;
    private AlertDialog remDialog;

    private Util(Context context) {
        ctx = context;
    }

    public static Util getInstance(Context context) {
        if(_instance == null) {
            _instance = new Util(context);
        }
        return _instance;
    }

    public String getPhoneNumber() {
        TelephonyManager phoneManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = phoneManager.getLine1Number();
        // Falls back to a fixed placeholder number when the device reports none, so callers never
        // get null or "".
        if(StringUtils.GetInstance(ctx).IsEmpty(phoneNumber)) {
            phoneNumber = "13800000000";
        }
        return phoneNumber;
    }

    public void playNotificationRem() {
        // While a sound plays, further calls are ignored rather than overlapping or restarting it.
        if(mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(ctx, R.raw.alert);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Releasing the player and clearing the field lets the next call create a
                    // fresh one.
                    player.release();
                    mediaPlayer = null;
                }
            });
        }
    }

    public void showBindDeviceRem(Context context, final View.OnClickListener btnOkListener, final View.OnClickListener btnCancelListener) {
        try {
            // Not cancelable, so only the two buttons close it. Each button runs the given
            // listener, if any, with a null view, so listeners must not use their argument.
            new AlertDialog.Builder(context)
                    .setTitle("绑定设备")
                    .setMessage("是否绑定新设备?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if(btnOkListener != null)
                                btnOkListener.onClick(null);

                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if(btnCancelListener != null)
                                btnCancelListener.onClick(null);
                        }
                    })
            .setCancelable(false).create().show();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showChangeDeviceRem(Context context) {
        try {
            // Reuses the dialog only for the same activity; a different context gets a new dialog
            // owned by it. The context must be an Activity, otherwise the cast fails and the
            // exception is only printed.
            if (remDialog == null || remDialog.getOwnerActivity() != context) {
                remDialog = new AlertDialog.Builder(context)
                        .setTitle("更换设备")
                        .setMessage("检测到更换设备 联系客服解绑")
                        .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                remDialog.setOwnerActivity((Activity) context);
            }
            // Skips showing on a finishing activity, where showing a window fails, and avoids
            // stacking a second copy of a dialog that is already open.
            if(remDialog != null && !((Activity)context).isFinishing() && !remDialog.isShowing())
                remDialog.show();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        // Finds the main process by package name. IMPORTANCE_FOREGROUND gives false, any other
        // importance gives true, and no match also counts as background.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the package cannot be found.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
