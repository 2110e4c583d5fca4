/*
 * Exercises GnssStreamReader on byte streams. read attaches listeners collecting NMEA sentences,
 * decoded UBX messages and every raw chunk, starts the reader on an in-memory stream and polls
 * isListening until end of input stops it. port builds a blocking input that returns queued chunks
 * and treats an empty chunk as end of stream, so a test decides when each read returns. Listeners
 * run on the reader's thread, so results go into thread-safe collections.
 */
package com.selveno.rtklib;

import static com.selveno.rtk.AppHost.nmea;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selveno.rtklib.stream.GnssStreamReader;
import com.selveno.rtklib.ubx.UbxMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class GnssStreamReaderTest {

    /** UBX-ACK-ACK for CFG-VALSET (06 8A), with its checksum. */
    static final byte[] ACK = {(byte) 0xB5, 0x62, 0x05, 0x01, 0x02, 0x00, 0x06, (byte) 0x8A,
            (byte) 0x98, (byte) 0xC1};

    private final List<String> sentences = new CopyOnWriteArrayList<>();
    private final List<UbxMessage> ubx = new CopyOnWriteArrayList<>();
    /**
     * ByteArrayOutputStream synchronizes its writes, so the reader's thread can fill it safely.
     */
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();

    private void read(byte[] stream) throws InterruptedException {
        GnssStreamReader reader = new GnssStreamReader();
        reader.addNmeaListener(sentences::add);
        reader.addUbxListener(ubx::add);
        reader.addRawDataListener((data, length) -> raw.write(data, 0, length));
        reader.start(new ByteArrayInputStream(stream));
        while (reader.isListening()) Thread.sleep(5);
    }

    @Test
    public void splitsInterleavedNmeaUbxAndRaw() throws Exception {
        String gga = nmea("GPGGA,123519.00,4807.0380,N,01131.0000,E,4,06,0.9,545.4,M,46.9,M,1.0,0000");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write((gga + "\r\n").getBytes());
        stream.write(ACK);
        // A short fragment that is neither NMEA nor UBX, placed between the two sentences.
        stream.write(new byte[]{(byte) 0xD3, 0x00, 0x13});
        stream.write((gga + "\r\n").getBytes());

        read(stream.toByteArray());

        // Sentences arrive without their line ending, and the fragment does not disturb the second
        // one.
        assertEquals(List.of(gga, gga), sentences);
        assertEquals(1, ubx.size());
        assertTrue(ubx.get(0).isAck());
        assertTrue(ubx.get(0).isChecksumValid());
        assertArrayEquals(ACK, ubx.get(0).getRaw());
        // The raw listener gets every byte in order, including those parsed as NMEA or UBX.
        assertArrayEquals(stream.toByteArray(), raw.toByteArray());
    }

    /** A port whose read, like a serial port's, goes on through an interrupt until data comes. */
    private static InputStream port(BlockingQueue<byte[]> data) {
        return new InputStream() {
            // Only the array read is served; a single-byte read makes the test fail.
            @Override public int read() { throw new UnsupportedOperationException(); }

            @Override public int read(byte[] buffer) {
                byte[] next;
                while ((next = data.poll()) == null) LockSupport.parkNanos(1_000_000);
                // Each queued chunk must fit in the reader's buffer.
                System.arraycopy(next, 0, buffer, 0, next.length);
                // An empty chunk stands for end of stream and yields -1.
                return next.length == 0 ? -1 : next.length;
            }
        };
    }

    @Test
    public void restartedReaderReadsOnlyTheNewPort() throws Exception {
        BlockingQueue<byte[]> oldPort = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> newPort = new LinkedBlockingQueue<>();
        GnssStreamReader reader = new GnssStreamReader();
        reader.addNmeaListener(sentences::add);
        reader.start(port(oldPort));
        // The old reading thread is still blocked in read when the reader restarts on the new
        // port.
        reader.stop();
        reader.start(port(newPort));

        oldPort.add((nmea("OLD") + "\n").getBytes());
        // Data and then end of stream reach the old port only after the restart.
        oldPort.add(new byte[0]);
        // Gives the old thread time to deliver OLD if it still forwarded sentences.
        Thread.sleep(100);
        newPort.add((nmea("NEW") + "\n").getBytes());
        while (sentences.isEmpty()) Thread.sleep(5);

        assertEquals(List.of(nmea("NEW")), sentences);
        // The old stream ending must not mark the restarted reader as stopped.
        assertTrue(reader.isListening());
    }

    @Test
    public void ubxWithBadChecksumIsMarkedInvalid() throws Exception {
        byte[] broken = ACK.clone();
        // Zeroes the last byte, part of the checksum.
        broken[9] = 0;

        read(broken);

        // The message is still delivered, only flagged as invalid.
        assertFalse(ubx.get(0).isChecksumValid());
    }
}
