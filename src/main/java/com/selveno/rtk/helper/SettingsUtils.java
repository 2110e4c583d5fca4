/*
 * Reports whether this app holds the mock-location permission and, on request, sends the user to
 * the developer settings to grant it.
 */
package com.selveno.rtk.helper;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

public class SettingsUtils {
    public static boolean checkMockLocationAllowed(Context context, boolean goToSettings) {
        if (context == null) return false;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the app-op for this process's uid and package; checkOpNoThrow returns a mode
        // instead of throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName());

        // Any mode other than allowed counts as denied, including default and ignored.
        if (mode != AppOpsManager.MODE_ALLOWED) {
            if (goToSettings) {
                Toast.makeText(context, "Select this app as Mock Location app in Developer Options.", Toast.LENGTH_LONG).show();
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            }
            return false;
        }

        return true;
    }
}
