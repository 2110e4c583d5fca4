package com.selveno.rtk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selveno.rtk.service.RtkService;

/**
 * Started from a broadcast; it only launches RtkService as a foreground service.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A service started this way must call startForeground soon after launch.
        Intent serviceIntent = new Intent(context, RtkService.class);
        context.startForegroundService(serviceIntent);
    }
}
