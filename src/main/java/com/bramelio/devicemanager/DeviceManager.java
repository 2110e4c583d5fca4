/*
 * Forwards file writes and reads, addressed by path, to the object returned by
 * LovUtility.getService(), through one lazily created shared instance. A SecurityException reaches
 * the caller; any other exception is printed and swallowed.
 */
package com.bramelio.devicemanager;

import android.util.Log;

public class DeviceManager {
    public static final int MIC_INDEX_MAIN = 0;
    public static final int MIC_INDEX_SUB = 1;
    public static final int MIC_INDEX_MEDIA = 2;
    public static final int MIC_INDEX_DUAL = 3;

    private static DeviceManager mInstance;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }
    public void writeToFile(String path, String data) {
        try {
            Log.d("whwh", "--------------------------------11111>");
            LovUtility.getService().writeToFile(path, data);
        } catch (SecurityException e) {
            // Only SecurityException is passed on. Any other failure ends at printStackTrace
            // below, so the caller sees a failed write as a normal return.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readToFile(String path) {
        try {

            return LovUtility.getService().readToFile(path);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the read threw something other than SecurityException, so the caller
        // gets an empty string instead of an exception.
        return "";
    }

}
