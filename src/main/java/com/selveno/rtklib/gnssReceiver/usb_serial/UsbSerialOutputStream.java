/*
 * Adapts a UsbSerialPort to the OutputStream API, so each write, even a single byte, becomes one
 * port.write call with a 500 ms timeout.
 */
package com.selveno.rtklib.gnssReceiver.usb_serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class UsbSerialOutputStream extends OutputStream {

    private static final int WRITE_TIMEOUT_MS = 500;
    private final UsbSerialPort port;

    public UsbSerialOutputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public void write(int b) throws IOException {
        byte[] one = new byte[]{(byte) b};
        write(one, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // port.write takes a whole array, so a subrange is copied out, while a call spanning all
        // of b passes it uncopied.
        byte[] slice = (off != 0 || len != b.length)
                ? Arrays.copyOfRange(b, off, off + len)
                : b;

        port.write(slice, WRITE_TIMEOUT_MS);
    }
}
