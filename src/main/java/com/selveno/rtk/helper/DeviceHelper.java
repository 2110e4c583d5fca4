/*
 * Maps the device model reported by Build.MODEL to hardware-specific choices: whether the app
 * supports the device, whether the serial-port library is used, how to switch the back connector
 * power, and which GNSS provider and screen orientation apply. Each method switches on the exact
 * model string, so an unlisted model takes the default branch: unsupported, no serial library,
 * internal provider and landscape.
 */
package com.selveno.rtk.helper;

import android.content.Context;
import android.os.Build;

import com.handheldgroup.serialport.SerialPort;
import com.selveno.devtools.device.Device;
import com.selveno.rtk.gnss.GnssProviderType;

import java.io.IOException;

public class DeviceHelper {
    public static boolean isSupported() {
        return switch (Build.MODEL) {
            // Four model strings are supported; useSerialPortLib below covers three of them.
            case "ALGIZ_RT8", "ALGIZ_RT10", "NAUTIZ_X6P", "X6 Pro" -> true;

            default -> false;
        };
    }

    public static boolean useSerialPortLib() {
        return switch (Build.MODEL) {
            case "ALGIZ_RT8", "NAUTIZ_X6P", "X6 Pro" -> true;

            default -> false;
        };
    }

    /**
     * Returns "Success" or the IOException message, which can be null; unknown models get "Device
     * not supported" and touch no hardware.
     */
    public static String powerBackConnectors(Context context, boolean enable) {
        String msg;
        String value;

        // Sysfs nodes take the text "0" or "1", so the flag is turned into that string.
        if (!enable) {
            value = "0";
        } else {
            value = "1";
        }

        switch (Build.MODEL) {
            case "ALGIZ_RT8": {
                try {
                    // Device power is switched on with true even when enable is false; only the
                    // node value follows the flag.
                    SerialPort.setDevicePower(context, true);
                    SerialPort.setNx6pBackNode("/sys/class/ext_dev/function/pin11_en", value);
                    msg = "Success";

                } catch (IOException e) {
                    msg = e.getMessage();
                }

                return msg;
            }
            case "NAUTIZ_X6P": {
                try {
                    SerialPort.setDevicePower(context, true);
                    SerialPort.setNx6pBackNode("/sys/class/ext_dev/function/pin10_en", value);
                    msg = "Success";

                } catch (IOException e) {
                    msg = e.getMessage();
                }

                return msg;
            }
            case "X6 Pro": {
                try {
                    SerialPort.setDevicePower(context, true);
                    String node = "sys/devices/platform/soc/soc:pogo-gpios/pin10_en";
                    Device device = new Device(context);
                    // This model writes its node through the Device helper with the boolean
                    // itself, so the "0"/"1" string is not used here.
                    device.setNodePower(node, enable);
                    msg = "Success";

                } catch (IOException e) {
                    msg = e.getMessage();
                }

                return msg;
            }

            default: {
                return "Device not supported";
            }
        }
    }

    public static String getGnssProvider() {
        switch (Build.MODEL) {
            case "ALGIZ_RT10": {
                return "ART10 Internal";
            }
            case "NAUTIZ_X6P": {
                return "NX6 add-on";
            }
            case "X6 Pro": {
                return "";
            }
            case "ALGIZ_RT8": {
                return "";
            }
            default: {
                return "Internal";
            }
        }
    }

    /**
     * Chooses the transport used to reach the receiver: one model reads from the internal location
     * provider, two from a UART and one over USB.
     */
    public static GnssProviderType getGnssProviderType() {
        switch (Build.MODEL) {
            case "ALGIZ_RT10": {
                return GnssProviderType.INTERNAL;
            }
            case "NAUTIZ_X6P": {
                return GnssProviderType.UART;
            }
            case "X6 Pro": {
                return GnssProviderType.UART;
            }
            case "ALGIZ_RT8": {
                return GnssProviderType.USB;
            }
            default: {
                return GnssProviderType.INTERNAL;
            }
        }
    }

    public static boolean usePortrait() {

        return switch (Build.MODEL) {
            case "NAUTIZ_X6P", "" -> true;
            default -> false;
        };

    }
}
