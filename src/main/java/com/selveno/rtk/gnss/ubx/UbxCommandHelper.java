package com.selveno.rtk.gnss.ubx;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UbxCommandHelper {
    private OutputStream outputStream;

    public UbxCommandHelper(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public UbxCommandHelper() {

    }

    /**
     * Builds a complete UBX message (with sync bytes, class, ID, payload length, payload, and checksum).
     * @param msgClass UBX class byte
     * @param msgId UBX ID byte
     * @param payload Payload (can be null)
     * @return Complete UBX command byte array
     */
    public static byte[] buildUbx(byte msgClass, byte msgId, byte[] payload) {
        int payloadLen = payload != null ? payload.length : 0;
        ByteBuffer buffer = ByteBuffer.allocate(6 + payloadLen + 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte)0xB5);     // sync char 1
        buffer.put((byte)0x62);     // sync char 2
        buffer.put(msgClass);       // class
        buffer.put(msgId);          // ID
        buffer.putShort((short)payloadLen);  // length

        if (payload != null) {
            buffer.put(payload);
        }

        // Compute checksum (skip 2 sync bytes, don't include checksum in loop)
        byte ckA = 0, ckB = 0;
        byte[] arr = buffer.array();
        for (int i = 2; i < arr.length - 2; i++) {
            ckA += arr[i];
            ckB += ckA;
        }

        buffer.put(ckA);
        buffer.put(ckB);
        return buffer.array();
    }

    // Helper method to send a UBX message over the output stream
    private void sendUbx(byte msgClass, byte msgId, byte[] payload) throws IOException {
        byte[] ubx = buildUbx(msgClass, msgId, payload);
        if (outputStream != null) {
            outputStream.write(ubx);
            outputStream.flush();  // Ensure data is sent immediately
        } else {
            throw new IOException("OutputStream not set in UbxCommandHelper");
        }
    }

    // --- System Reset Commands ---
    public static byte[] buildSoftReset() {
        return buildUbx((byte)0x06, (byte)0x04, new byte[]{});
    }

    public static byte[] buildColdStart() {
        return buildUbx((byte)0x06, (byte)0x04, new byte[]{});
    }

    public static byte[] buildFactoryReset() {
        return buildUbx((byte)0x06, (byte)0x09, new byte[]{});
    }

    public static byte[] buildSaveConfiguration() {
        return buildUbx((byte)0x06, (byte)0x09, new byte[]{});
    }

    // --- Information Commands ---
    public static byte[] buildRequestVersion() {
        return buildUbx((byte)0x0A, (byte)0x04, new byte[0]);
    }

    // --- Send Methods ---
    public void sendSoftReset() throws IOException {
        sendUbx((byte)0x06, (byte)0x04, new byte[]{});
    }

    public void sendColdStart() throws IOException {
        sendUbx((byte)0x06, (byte)0x04, new byte[]{});
    }

    public void sendFactoryReset() throws IOException {
        sendUbx((byte)0x06, (byte)0x09, new byte[]{});
    }

    public void sendSaveConfiguration() throws IOException {
        sendUbx((byte)0x06, (byte)0x09, new byte[]{});
    }

    public void requestVersion() throws IOException {
        sendUbx((byte)0x0A, (byte)0x04, new byte[0]);
    }

    // --- Other Configuration Commands ---
    public static byte[] saveUbloxConfig() {
        return new byte[]{};
    }

    public static byte[] enableGSTMessages() {
        return new byte[]{};
    }

    public static byte[] disableGSTMessages() {
        return new byte[]{};
    }

    public static byte[] enableGNSMessages() {
        return new byte[]{};
    }

    public static byte[] disableGNSMessages() {
        return new byte[]{};
    }

    public static byte[] enableDTMMessages() {
        return new byte[]{};
    }

    public static byte[] setBaudrate9600() {
        return new byte[]{};
    }

    public static byte[] setBaudRate38400() {
        return new byte[]{};
    }

    public static byte[] setBaudRate115200() {
        return new byte[]{};
    }

    public static byte[] setHighPrecision() {
        return new byte[]{};
    }

    public static byte[] resetModule() {
        return new byte[]{};
    }
}
