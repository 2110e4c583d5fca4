package com.selveno.rtk.service;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Maps the device's {@code android.os.Build.MODEL} to a known external receiver type.
 * Returns {@code null} when the current device is not one of the known external receivers.
 */
public final class DeviceModelDetector {

    private static final String TAG = "DeviceModelDetector";

    private DeviceModelDetector() {
    }

    /**
     * Substring match on the upper-cased model. X6 is tested before RT8, so a model containing
     * both maps to X6. A null MODEL matches nothing.
     */
    public static GnssReceiverType detect() {
        // Locale.ROOT keeps upper-casing independent of the device language.
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase(Locale.ROOT) : "";
        Log.d(TAG, "detect: Build.MODEL=\"" + Build.MODEL + "\"");

        if (model.contains("X6")) {
            return GnssReceiverType.X6_PRO_GNSS_RECEIVER;
        }
        if (model.contains("RT8")) {
            return GnssReceiverType.RT8_GNSS_RECEIVER;
        }

        Log.w(TAG, "detect: no known external receiver matched");
        return null;
    }
}
