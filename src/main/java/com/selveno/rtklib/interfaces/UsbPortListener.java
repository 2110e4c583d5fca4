package com.selveno.rtklib.interfaces;

/**
 * Receiver-agnostic listener for USB port lifecycle events.
 * <p>
 * This interface has no dependency on any GNSS receiver.
 */
public interface UsbPortListener {

    /**
     * Called when a USB serial port is successfully opened.
     */
    void onPortOpened();

    /**
     * Called when an error occurs during USB port operation.
     *
     * @param throwable the error that occurred
     */
    void onError(Throwable throwable);

    /**
     * Called when the user denies USB permission for the device.
     */
    default void onPermissionDenied() {
        // Default no-op implementation
    }
}
