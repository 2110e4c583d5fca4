package com.selveno.rtklib.stream;

import android.util.Log;

import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.RawDataListener;
import com.selveno.rtklib.interfaces.UbxListener;
import com.selveno.rtklib.ubx.UbxMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lightweight, callback-based reader that sits on top of any {@link InputStream}
 * and simultaneously parses NMEA sentences and UBX binary frames.
 *
 * <p>The reader distinguishes the two formats by the leading byte:
 * <ul>
 *   <li>{@code '$'} → NMEA sentence, read until {@code '\n'}</li>
 *   <li>{@code 0xB5 0x62} → UBX binary frame, parsed by a byte-level state machine</li>
 * </ul>
 *
 */
public class GnssStreamReader {

    private static final String TAG = "GnssStreamReader";

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private volatile boolean nmeaLoggingEnabled = false;

    private final List<NmeaListener> nmeaListeners = new CopyOnWriteArrayList<>();
    private final List<UbxListener>  ubxListeners  = new CopyOnWriteArrayList<>();
    private final List<RawDataListener> rawDataListeners = new CopyOnWriteArrayList<>();

    private volatile boolean listening = false;
    private volatile Thread readThread;

    // ---- Internal parsing FSM ------------------------------------------------

    private static final int MAX_NMEA_LINE_LENGTH = 500;
    /** Maximum UBX payload length we will accept (guards against corrupted length fields). */
    private static final int MAX_UBX_PAYLOAD_LENGTH = 2048;

    private enum State {
        IDLE,
        NMEA_LINE,
        UBX_SYNC2,
        UBX_CLASS,
        UBX_ID,
        UBX_LEN1,
        UBX_LEN2,
        UBX_PAYLOAD,
        UBX_CKA,
        UBX_CKB
    }

    private State state = State.IDLE;

    // Accumulation buffers: one for the current NMEA line, one for the current UBX frame.
    private final StringBuilder nmeaBuffer = new StringBuilder();
    private ByteArrayOutputStream ubxFrame = new ByteArrayOutputStream();
    private byte ubxClass, ubxId, ubxCkA, ubxCkB;
    private int  ubxPayloadLength, ubxPayloadIndex;
    private byte[] ubxPayload;
    private byte computedCkA, computedCkB;

    // -------------------------------------------------------------------------
    // Listener management
    // -------------------------------------------------------------------------

    /** Toggles per-sentence NMEA logging to {@code Log.d} on the reader thread. */
    public void setNmeaLoggingEnabled(boolean enabled) { this.nmeaLoggingEnabled = enabled; }

    public boolean isNmeaLoggingEnabled() { return nmeaLoggingEnabled; }

    public void addNmeaListener(NmeaListener listener) { nmeaListeners.add(listener); }

    public void removeNmeaListener(NmeaListener listener) { nmeaListeners.remove(listener); }

    public void addUbxListener(UbxListener listener) { ubxListeners.add(listener); }

    public void removeUbxListener(UbxListener listener) { ubxListeners.remove(listener); }

    public void addRawDataListener(RawDataListener listener) { rawDataListeners.add(listener); }

    public void removeRawDataListener(RawDataListener listener) { rawDataListeners.remove(listener); }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Starts reading the supplied stream on a background thread.
     * Does nothing while already listening; call {@link #stop()} to end.
     */
    public void start(InputStream stream) {
        if (listening) return;
        listening = true;
        readThread = new Thread(() -> readLoop(stream), TAG);
        readThread.start();
    }

    /** Stops the read loop and interrupts the background thread. */
    public void stop() {
        listening = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
    }

    public boolean isListening() { return listening; }

    // -------------------------------------------------------------------------
    // Internal read loop
    // -------------------------------------------------------------------------

    private void readLoop(InputStream stream) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // A thread left blocked in read by stop() ends there, even once start() has run again.
        Thread self = Thread.currentThread();
        try {
            while (listening && readThread == self && (bytesRead = stream.read(buffer)) != -1
                    && readThread == self) {
                notifyRawData(buffer, bytesRead);
                for (int i = 0; i < bytesRead; i++) {
                    processByte(buffer[i]);
                }
            }
        } catch (IOException e) {
            if (listening && readThread == self) {
                notifyError(e);
            }
        } finally {
            if (readThread == self) listening = false;
        }
    }

    // -------------------------------------------------------------------------
    // Byte-by-byte parser FSM
    // -------------------------------------------------------------------------

    private void processByte(byte b) {
        switch (state) {

            case IDLE:
                if (b == '$') {
                    nmeaBuffer.setLength(0);
                    nmeaBuffer.append((char) b);
                    state = State.NMEA_LINE;
                } else if ((b & 0xFF) == 0xB5) {
                    state = State.UBX_SYNC2;
                }
                break;

            // ---- NMEA ----

            case NMEA_LINE:
                if (b == '\n') {
                    dispatchNmeaLine(nmeaBuffer.toString().replace("\r", ""));
                    state = State.IDLE;
                } else {
                    nmeaBuffer.append((char) (b & 0xFF));
                    if (nmeaBuffer.length() > MAX_NMEA_LINE_LENGTH) {
                        state = State.IDLE;  // discard malformed sentence
                    }
                }
                break;

            // ---- UBX ----

            case UBX_SYNC2:
                if ((b & 0xFF) == 0x62) {
                    resetUbxFrame();
                    state = State.UBX_CLASS;
                } else {
                    state = State.IDLE;
                }
                break;

            case UBX_CLASS:
                ubxClass = b;
                ubxFrame.write(b);
                state = State.UBX_ID;
                break;

            case UBX_ID:
                ubxId = b;
                ubxFrame.write(b);
                state = State.UBX_LEN1;
                break;

            case UBX_LEN1:
                ubxPayloadLength = b & 0xFF;
                ubxFrame.write(b);
                state = State.UBX_LEN2;
                break;

            case UBX_LEN2:
                ubxPayloadLength |= (b & 0xFF) << 8;
                ubxFrame.write(b);
                if (ubxPayloadLength > MAX_UBX_PAYLOAD_LENGTH) {
                    state = State.IDLE;
                    break;
                }
                ubxPayload = new byte[ubxPayloadLength];
                ubxPayloadIndex = 0;
                state = ubxPayloadLength > 0 ? State.UBX_PAYLOAD : State.UBX_CKA;
                break;

            case UBX_PAYLOAD:
                ubxPayload[ubxPayloadIndex++] = b;
                ubxFrame.write(b);
                if (ubxPayloadIndex >= ubxPayloadLength) {
                    state = State.UBX_CKA;
                }
                break;

            case UBX_CKA:
                ubxCkA = b;
                state = State.UBX_CKB;
                break;

            case UBX_CKB:
                ubxCkB = b;
                finishUbxFrame();
                state = State.IDLE;
                break;
        }
    }

    // -------------------------------------------------------------------------
    // UBX frame helpers
    // -------------------------------------------------------------------------

    private void resetUbxFrame() {
        ubxFrame = new ByteArrayOutputStream();
        computedCkA = 0; computedCkB = 0;
    }

    private void finishUbxFrame() {
        byte[] frameContent = ubxFrame.toByteArray();
        // Compute checksum over class, id, len1, len2, payload (frameContent)
        byte ckA = 0, ckB = 0;
        for (byte b : frameContent) {
            ckA += b;
            ckB += ckA;
        }
        boolean valid = (ckA == ubxCkA && ckB == ubxCkB);

        // Reconstruct the full raw frame: sync1, sync2, content, CK_A, CK_B
        byte[] raw = new byte[frameContent.length + 4];
        raw[0] = (byte) 0xB5;
        raw[1] = (byte) 0x62;
        System.arraycopy(frameContent, 0, raw, 2, frameContent.length);
        raw[raw.length - 2] = ubxCkA;
        raw[raw.length - 1] = ubxCkB;

        UbxMessage msg = new UbxMessage(ubxClass, ubxId, ubxPayload, raw, valid);
        dispatchUbxMessage(msg);
    }

    // -------------------------------------------------------------------------
    // Dispatch helpers (called directly on the read thread — listeners that
    // touch the UI thread must post to the main handler themselves)
    // -------------------------------------------------------------------------

    private void dispatchNmeaLine(String sentence) {
        if (nmeaLoggingEnabled) {
            Log.d(TAG, sentence);
        }
        for (NmeaListener l : nmeaListeners) {
            l.onNmeaSentence(sentence);
        }
    }

    private void dispatchUbxMessage(UbxMessage message) {
        for (UbxListener l : ubxListeners) {
            l.onUbxMessage(message);
        }
    }

    private void notifyRawData(byte[] buf, int len) {
        if (rawDataListeners.isEmpty()) return;
        // Copy the slice that was actually read so listeners receive a correctly-sized array.
        byte[] slice = new byte[len];
        System.arraycopy(buf, 0, slice, 0, len);
        for (RawDataListener l : rawDataListeners) {
            l.onRawData(slice, len);
        }
    }

    private void notifyError(Throwable t) {
        Log.e(TAG, "readLoop error", t);
        for (NmeaListener l : nmeaListeners) l.onError(t);
        for (UbxListener  l : ubxListeners ) l.onError(t);
        for (RawDataListener l : rawDataListeners) l.onError(t);
    }
}
