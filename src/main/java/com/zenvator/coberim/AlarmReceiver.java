/*
 * Starts CChatConnectorService when a broadcast with the START_SERVICE action arrives, after
 * logging every broadcast it receives.
 */
package com.zenvator.coberim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.brileno.lib.CChatConnectorService;

/*
收到START_SERVICE时启动CChatConnectorService
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("BroadcastReceiver","AlarmReceiver onReceive...");
        // The action is matched ignoring case, and a null action fails the test, so any other
        // broadcast does nothing.
        if ("com.zenvator.coberim.action.START_SERVICE".equalsIgnoreCase(intent.getAction())) {
            context.startService(new Intent(context, CChatConnectorService.class));
        }
    }
}
