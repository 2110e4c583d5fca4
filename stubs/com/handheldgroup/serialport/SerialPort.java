/*
 * Stand-in for the handheld vendor's serial port library (com.handheldgroup.serialport), which no
 * registry serves. It opens the file or pty named by the system property "serialport.path" as the
 * receiver's serial line, and writes power values to sysfs nodes where they exist. What the app
 * writes to a regular file is appended and, as on a serial line, not read back.
 */
package com.handheldgroup.serialport;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class SerialPort {

    private final FileChannel readChannel;
    private final FileChannel writeChannel;
    private final boolean regularFile;

    /**
     * Opens the device for reading and writing. Baud rate and flags are not applied: a pty or
     * file has no line settings.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        readChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ);
        writeChannel = FileChannel.open(device.toPath(), StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        regularFile = Files.isRegularFile(device.toPath());
    }

    /** Reads what is there; a regular file never blocks, so it is read under the port's lock. */
    private int readSome(ByteBuffer buffer) throws IOException {
        if (!regularFile) return readChannel.read(buffer);
        synchronized (this) {
            return readChannel.read(buffer);
        }
    }

    /** Appends; a reader that had read everything skips what the app itself wrote. */
    private void writeAll(ByteBuffer buffer) throws IOException {
        if (!regularFile) {
            while (buffer.hasRemaining()) writeChannel.write(buffer);
            return;
        }
        synchronized (this) {
            boolean caughtUp = readChannel.position() == writeChannel.size();
            while (buffer.hasRemaining()) writeChannel.write(buffer);
            if (caughtUp) readChannel.position(writeChannel.size());
        }
    }

    /** The device path, from the system property "serialport.path". */
    public static String getSerialPath() {
        return System.getProperty("serialport.path", "/dev/ttyHS1");
    }

    /** The handheld's own power rail; there is none to switch here. */
    public static void setDevicePower(Context context, boolean enable) throws IOException {
    }

    /** Writes the value into the sysfs node, if the node exists. */
    public static void setNx6pBackNode(String path, String value) throws IOException {
        File node = new File(path);
        if (node.exists()) {
            Files.write(node.toPath(), value.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The node's trimmed content; "1" (mounted) where the node does not exist. */
    public static String readNx6pBackNode(String path) throws IOException {
        File node = new File(path);
        return node.exists()
                ? new String(Files.readAllBytes(node.toPath()), StandardCharsets.US_ASCII).trim()
                : "1";
    }

    /**
     * Reads like a serial line: at the end of a regular file it waits for more data instead of
     * ending. A read blocked in another thread ends with an IOException once the port is closed.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n;
                while ((n = readSome(ByteBuffer.wrap(b, off, len))) <= 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new IOException("Serial read interrupted", e);
                    }
                }
                return n;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writeAll(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    public void close() throws IOException {
        readChannel.close();
        writeChannel.close();
    }
}
