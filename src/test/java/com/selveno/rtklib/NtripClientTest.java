/*
 * Tests NtripClient against a local TestCaster on the loopback address: fetching and parsing a
 * source table, opening the MP1 stream with and without credentials, receiving corrections and
 * sending GGA sentences upstream, and reporting refused or closed connections. Listener callbacks
 * record into thread-safe collections, and each test polls with waitFor before asserting instead
 * of checking right after a call. close() disconnects the client before shutting the caster.
 */
package com.selveno.rtklib;

import static com.selveno.rtk.AppHost.advance;
import static com.selveno.rtk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selveno.rtk.TestCaster;
import com.selveno.rtklib.interfaces.NtripConnectionListener;
import com.selveno.rtklib.interfaces.NtripSourceTableListener;
import com.selveno.rtklib.ntrip.NtripClient;
import com.selveno.rtklib.ntrip.NtripMountpoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {

    private final TestCaster caster;
    private final NtripClient client = new NtripClient();
    /**
     * Holds "connected", "disconnected" or an error's message, in arrival order, so tests can
     * assert on the exact sequence.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream corrections = new ByteArrayOutputStream();

    public NtripClientTest() throws Exception {
        caster = new TestCaster();
    }

    @After
    public void close() throws Exception {
        client.disconnect();
        caster.close();
    }

    /**
     * Always targets mountpoint MP1 with password "secret"; an empty username drives the
     * no-credentials case.
     */
    private void connect(String username) {
        client.connect("127.0.0.1", caster.port(), "MP1", username, "secret",
                new NtripConnectionListener() {
                    @Override public void onConnected() { events.add("connected"); }
                    @Override public void onDisconnected() { events.add("disconnected"); }
                    @Override public void onError(Throwable t) { events.add(t.getMessage()); }
                },
                (data, length) -> {
                    synchronized (corrections) {
                        corrections.write(data, 0, length);
                    }
                });
    }

    @Test
    public void sourceTableKeepsCompleteStrEntriesOnly() {
        List<List<NtripMountpoint>> result = new CopyOnWriteArrayList<>();
        client.fetchSourceTable("127.0.0.1", caster.port(), new NtripSourceTableListener() {
            @Override public void onSourceTableReceived(List<NtripMountpoint> mountpoints) { result.add(mountpoints); }
            @Override public void onError(Throwable t) { }
        });
        waitFor(() -> !result.isEmpty());

        List<NtripMountpoint> mountpoints = result.get(0);
        // Two entries must survive, in the caster's order, with MP1 first.
        assertEquals(2, mountpoints.size());
        NtripMountpoint munich = mountpoints.get(0);
        assertEquals("MP1", munich.getMountpoint());
        assertEquals("Munich", munich.getIdentifier());
        // A delta of 0 demands the exact parsed value.
        assertEquals(48.12, munich.getLatitude(), 0);
        assertTrue(munich.isNmeaRequired());
        assertFalse(mountpoints.get(1).isNmeaRequired());
        assertFalse(munich.isFeeRequired());
        assertEquals(9600, munich.getBitrate());
    }

    @Test
    public void requestNamesMountpointWithBasicAuthAndStreamsBothWays() throws Exception {
        connect("rover");
        waitFor(() -> events.contains("connected") && caster.streaming());

        String request = caster.requests.get(0);
        assertTrue(request.startsWith("GET /MP1 HTTP/1.0\r\n"));
        // The header must carry the Basic value for the connect credentials and end with CRLF.
        assertTrue(request.contains("Authorization: Basic cm92ZXI6c2VjcmV0\r\n"));

        caster.send(new byte[]{(byte) 0xD3, 0x00, 0x01, 0x7F});
        // Four bytes were sent, so the wait ends only once every one of them has reached the data
        // callback.
        waitFor(() -> corrections.size() == 4);
        advance(5000);
        client.sendGga("$GPGGA,1*00\n");
        client.sendGga("$GPGGA,2*00");
        // The wait ends only when the caster has received exactly the first sentence, its newline
        // turned into CRLF, and nothing of the second.
        waitFor(() -> caster.fromRover().equals("$GPGGA,1*00\r\n"));
    }

    @Test
    public void requestWithoutCredentialsIsRefused() {
        connect("");
        waitFor(() -> !events.isEmpty());

        assertFalse(caster.requests.get(0).contains("Authorization"));
        // The list must hold this one message alone: neither "connected" nor "disconnected" may be
        // reported.
        assertEquals(List.of("Mountpoint connection failed: HTTP/1.0 401 Unauthorized"), events);
        assertFalse(client.isConnected());
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        // Closing the caster first leaves its port refusing the connection.
        caster.close();
        connect("rover");
        waitFor(() -> !events.isEmpty());

        assertTrue(events.get(0).contains("refused"));
        assertFalse(client.isConnected());
    }

    @Test
    public void casterClosingTheStreamDisconnects() throws Exception {
        connect("rover");
        waitFor(() -> caster.streaming());
        caster.close();

        waitFor(() -> events.contains("disconnected"));
        assertFalse(client.isConnected());
    }
}
