/*
 * Stand-in for usb-serial-for-android's port, which no registry serves. It reads and writes the
 * file or pty named by the system property "usbserial.path" instead of USB bulk endpoints. What the
 * app writes to a regular file is appended and, as on a serial line, not read back.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class UsbSerialPort {

    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbDevice device;
    private volatile FileChannel readChannel;
    private volatile FileChannel writeChannel;
    private boolean regularFile;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        String path = System.getProperty("usbserial.path", "/dev/ttyACM0");
        readChannel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        writeChannel = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        regularFile = Files.isRegularFile(Paths.get(path));
    }

    /** Line settings do not apply to a pty or file. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
            throws IOException {
        if (!isOpen()) throw new IOException("Port not open");
    }

    /**
     * Returns the number of bytes read, or 0 when none arrived within timeoutMs. Throws once the
     * port is closed.
     */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        FileChannel channel = readChannel;
        if (channel == null) throw new IOException("Port closed");
        long deadline = System.currentTimeMillis() + timeoutMs;
        int n;
        while ((n = readSome(channel, ByteBuffer.wrap(dest))) <= 0) {
            if (System.currentTimeMillis() >= deadline) return 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException("USB read interrupted", e);
            }
        }
        return n;
    }

    public int write(byte[] src, int timeoutMs) throws IOException {
        FileChannel channel = writeChannel;
        if (channel == null) throw new IOException("Port closed");
        ByteBuffer buffer = ByteBuffer.wrap(src);
        if (!regularFile) {
            while (buffer.hasRemaining()) channel.write(buffer);
            return src.length;
        }
        // A reader that had read everything skips what the app itself wrote.
        FileChannel reader = readChannel;
        if (reader == null) throw new IOException("Port closed");
        synchronized (this) {
            boolean caughtUp = reader.position() == channel.size();
            while (buffer.hasRemaining()) channel.write(buffer);
            if (caughtUp) reader.position(channel.size());
        }
        return src.length;
    }

    /** Reads what is there; a regular file never blocks, so it is read under the port's lock. */
    private int readSome(FileChannel channel, ByteBuffer buffer) throws IOException {
        if (!regularFile) return channel.read(buffer);
        synchronized (this) {
            return channel.read(buffer);
        }
    }

    public void close() throws IOException {
        if (readChannel != null) readChannel.close();
        if (writeChannel != null) writeChannel.close();
        readChannel = null;
        writeChannel = null;
    }

    public boolean isOpen() {
        return readChannel != null;
    }

    /** The first endpoint of the device's first interface, or null when it has none. */
    public UsbEndpoint getReadEndpoint() {
        if (device.getInterfaceCount() == 0) return null;
        UsbInterface usbInterface = device.getInterface(0);
        return usbInterface.getEndpointCount() > 0 ? usbInterface.getEndpoint(0) : null;
    }
}
