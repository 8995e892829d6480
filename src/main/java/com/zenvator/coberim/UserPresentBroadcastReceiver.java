/*
 * Asks AlarmReceiver, by broadcast, to start the connector service when the screen is unlocked and
 * no service instance exists.
 */
package com.zenvator.coberim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.brileno.lib.CChatConnectorService;

/*
屏幕解锁时，如果CChatConnectorService没有在运行，则通知AlarmReceiver重新启动服务
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("BroadcastReceiver","UserPresentBroadcastReceiver onReceive...");
        String action = intent.getAction();
        // A null static instance is taken to mean the service is not running.
        if ((action.equalsIgnoreCase("android.intent.action.USER_PRESENT"))&&(CChatConnectorService._instance == null))
        {
            Intent startIntent = new Intent(context, AlarmReceiver.class);
            startIntent.setAction("com.zenvator.coberim.action.START_SERVICE");
            context.sendBroadcast(startIntent);
        }
    }
}
