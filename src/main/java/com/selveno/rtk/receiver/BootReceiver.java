package com.selveno.rtk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtk.service.SettingsStorage;

/**
 * Started from a broadcast; it only launches RtkForegroundService as a foreground service, and
 * only when auto-start is on in the settings.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !new SettingsStorage(context).isAutoStartServiceEnabled()) {
            return;
        }
        // A service started this way must call startForeground soon after launch.
        Intent serviceIntent = new Intent(context, RtkForegroundService.class);
        context.startForegroundService(serviceIntent);
    }
}
