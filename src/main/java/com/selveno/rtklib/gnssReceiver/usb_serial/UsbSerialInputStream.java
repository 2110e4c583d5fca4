package com.selveno.rtklib.gnssReceiver.usb_serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;

public class UsbSerialInputStream extends InputStream {

    private static final int READ_TIMEOUT_MS = 500;
    private final UsbSerialPort port;
    private volatile boolean closed = false;
    /** Bytes of the last USB transfer, from leftoverStart to leftoverEnd, that the caller did not take. */
    private byte[] leftover = new byte[0];
    private int leftoverStart, leftoverEnd;

    public UsbSerialInputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        // A zero or negative count means end of stream. Masking with 0xFF keeps the result in
        // 0..255, as InputStream requires.
        return n <= 0 ? -1 : (buf[0] & 0xFF);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) return -1;
        if (len == 0) return 0;
        if (leftoverStart < leftoverEnd) {
            int n = Math.min(len, leftoverEnd - leftoverStart);
            System.arraycopy(leftover, leftoverStart, b, off, n);
            leftoverStart += n;
            return n;
        }

        // port.read fills a whole array and a USB transfer cannot be split, so a scratch buffer of
        // at least one packet is used; what does not fit at off is kept for the next read.
        byte[] tmp = new byte[Math.max(len, 512)];
        int n = 0;

        // Retry on read timeouts until data arrives or the stream is closed
        while (n == 0 && !closed) {
            // Because closed is volatile, close() from another thread ends this loop once the
            // current port.read returns, within about one timeout.
            n = port.read(tmp, READ_TIMEOUT_MS);
        }

        if (closed) return -1;

        leftover = tmp;
        leftoverStart = Math.min(n, len);
        leftoverEnd = n;
        System.arraycopy(tmp, 0, b, off, leftoverStart);
        return leftoverStart;
    }

    @Override
    public void close() {
        closed = true;
    }
}
