/*
 * Drives the receiver terminal screen end to end under Robolectric. openTerminal stores a
 * receiver, starts the app host, connects either an X6 Pro through a port file named by the
 * serialport.path property or the internal receiver, then opens the terminal from the popup menu.
 * X6 Pro tests exchange bytes through that file: receive and AppHost.send append to it, and
 * portEndsWith reads what the app wrote from its tail. Each test calls openTerminal first, since
 * it sets the shared port field, and stop tears the host down after every test.
 */
package com.selveno.rtk;

import static com.selveno.rtk.AppHost.EPOCH;
import static com.selveno.rtk.AppHost.clickDialogButton;
import static com.selveno.rtk.AppHost.clickPopupItem;
import static com.selveno.rtk.AppHost.idle;
import static com.selveno.rtk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtk.ui.gnssReceiver.terminal.TerminalLogAdapter;
import com.selveno.rtk.ui.gnssReceiver.terminal.TerminalLogEntry;
import com.selveno.rtklib.ubx.UbxCommands;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    /** UBX-ACK-ACK for CFG-VALSET, as the receiver answers a configuration. */
    private static final byte[] ACK = {(byte) 0xB5, 0x62, 0x05, 0x01, 0x02, 0x00, 0x06, (byte) 0x8A,
            (byte) 0x98, (byte) 0xC1};

    /**
     * A new host for each test, since JUnit builds a fresh instance per test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Set only in the X6 Pro branch of openTerminal, so receive and portEndsWith work only in
     * those tests.
     */
    private File port;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Model name and port path are set before host.start(), so they are already in place when the
     * app starts.
     */
    private void openTerminal(GnssReceiverType type) throws Exception {
        GnssReceiverJobsTest.storeReceiver("Rover", type, false);
        if (type == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            ShadowBuild.setModel("X6 Pro");
            port = AppHost.portFile();
            System.setProperty("serialport.path", port.getPath());
            host.start();
            host.connectX6Pro(port);
        } else {
            host.start();
            host.connectInternal();
        }
        host.view(R.id.itemMoreGnssReceiver).performClick();
        // Picks the terminal item from the popup the more button just opened.
        clickPopupItem(R.id.action_terminal);
        // Fails early if navigation missed the terminal, so later assertions never run against
        // another screen.
        assertEquals(R.id.terminalFragment, host.nav().getCurrentDestination().getId());
    }

    /**
     * getItemCount on this adapter is the row count left after search and filters, which the tests
     * compare against entries().
     */
    private TerminalLogAdapter adapter() {
        return (TerminalLogAdapter) ((RecyclerView) host.view(R.id.logRecyclerView)).getAdapter();
    }

    /**
     * The export list from a null argument; the tests expect it to stay non-empty even when a
     * filter hides rows.
     */
    private List<TerminalLogEntry> entries() {
        return adapter().getEntriesForExport(null);
    }

    private void menu(int item) {
        host.view(R.id.btnMenu).performClick();
        clickPopupItem(item);
    }

    /**
     * Appending to the port file is how the app sees incoming receiver data.
     */
    private void receive(byte[] bytes) throws Exception {
        Files.write(port.toPath(), bytes, StandardOpenOption.APPEND);
    }

    /**
     * Compares only the last bytes.length bytes; for a 20-byte file and a 6-byte command that is
     * indices 14 to 19. The length check keeps copyOfRange from getting a negative start.
     */
    private boolean portEndsWith(byte[] bytes) throws Exception {
        byte[] all = Files.readAllBytes(port.toPath());
        return all.length >= bytes.length
                && Arrays.equals(Arrays.copyOfRange(all, all.length - bytes.length, all.length), bytes);
    }

    @Test
    public void entriesArriveTaggedAndAreSearchedPausedFilteredAndCleared() throws Exception {
        openTerminal(GnssReceiverType.X6_PRO_GNSS_RECEIVER);
        // Sentences and then the ACK go onto the port, so both NMEA and UBX entries arrive.
        AppHost.send(port);
        receive(ACK);
        // Reading is asynchronous, so the test polls until the UBX entry shows up.
        waitFor(() -> entries().stream().anyMatch(e -> e.getType() == TerminalLogEntry.Type.UBX));

        TerminalLogEntry ubx = entries().stream()
                .filter(e -> e.getType() == TerminalLogEntry.Type.UBX).findFirst().get();
        assertTrue(ubx.getText().startsWith("class=0x05 id=0x01 checksum=OK (ACK)"));
        assertTrue(entries().stream().anyMatch(e -> e.getText().equals(EPOCH[5])));
        RecyclerView list = host.view(R.id.logRecyclerView);
        // RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        TextView tag = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTag);
        assertEquals("NMEA", tag.getText().toString());

        ((TextView) host.view(R.id.inputSearch)).setText("gsv");
        // With the data sent above, exactly three rows match the search; clearing the text
        // restores the full list.
        assertEquals(3, adapter().getItemCount());
        ((TextView) host.view(R.id.inputSearch)).setText("");

        // Baseline count with no search, used to judge each filter toggle.
        int shown = adapter().getItemCount();
        menu(R.id.action_filter_raw);
        // Turning on the raw filter adds raw-data rows, so the count grows.
        assertTrue(adapter().getItemCount() > shown);
        menu(R.id.action_filter_nmea);
        assertFalse(entries().isEmpty());
        // The NMEA toggle hides rows but keeps the buffer, so entries stay while shown rows fall
        // below the baseline.
        assertTrue(adapter().getItemCount() < shown);

        // While paused, new data must not enter the buffer.
        menu(R.id.action_pause);
        int buffered = entries().size();
        AppHost.send(port);
        // The sleep and idle give the reader and main looper time to deliver, so an unchanged
        // count means dropped, not merely late.
        Thread.sleep(200);
        idle();
        assertEquals(buffered, entries().size());
        // The same item toggles pause off, after which new data must arrive again.
        menu(R.id.action_pause);
        AppHost.send(port);
        waitFor(() -> entries().size() > buffered);

        menu(R.id.action_clear);
        assertEquals(0, adapter().getItemCount());
    }

    @Test
    public void saveWritesTheChosenTypesUnderTheAppsFiles() throws Exception {
        openTerminal(GnssReceiverType.X6_PRO_GNSS_RECEIVER);
        AppHost.send(port);
        receive(ACK);
        waitFor(() -> entries().stream().anyMatch(e -> e.getType() == TerminalLogEntry.Type.UBX));

        menu(R.id.action_save);
        Menu saveMenu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The save submenu offers four choices.
        assertEquals(4, saveMenu.size());
        // Item id 2 is the NMEA-only save, as the file name and content checks below show.
        saveMenu.performIdentifierAction(2, 0);

        File logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
        // The file is written asynchronously, so the test waits until exactly one appears.
        waitFor(() -> logs.listFiles() != null && logs.listFiles().length == 1);
        File saved = logs.listFiles()[0];
        assertTrue(saved.getName().startsWith("terminal_nmea_"));
        String text = new String(Files.readAllBytes(saved.toPath()));
        // Each saved line holds the bracketed tag between two-space gaps, followed by the entry
        // text.
        assertTrue(text.contains("  [NMEA]  " + EPOCH[0]));
        assertFalse(text.contains("[UBX]"));
    }

    @Test
    public void sendHexAndPreparedUbxReachTheReceiver() throws Exception {
        openTerminal(GnssReceiverType.X6_PRO_GNSS_RECEIVER);

        menu(R.id.action_send_hex);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputHexDialog)).setText("b5 62 0a 04 00 00");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(portEndsWith(new byte[]{(byte) 0xB5, 0x62, 0x0A, 0x04, 0x00, 0x00}));
        TerminalLogEntry sent = entries().get(entries().size() - 1);
        assertEquals(TerminalLogEntry.Type.SENT, sent.getType());
        // The SENT entry shows the bytes in uppercase spaced hex, twice, split by a newline.
        assertEquals("B5 62 0A 04 00 00\nB5 62 0A 04 00 00", sent.getText());

        menu(R.id.action_send_ubx);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputCommandDialog))
                .setText("Poll Receiver Version (UBX-MON-VER)");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The bytes written must equal what UbxCommands.buildMonVer builds.
        assertTrue(portEndsWith(UbxCommands.buildMonVer()));
        assertTrue(entries().get(entries().size() - 1).getText().startsWith("Poll Receiver Version"));
    }

    @Test
    public void internalReceiverOffersNmeaOnly() throws Exception {
        openTerminal(GnssReceiverType.INTERNAL_GNSS_RECEIVER);
        AppHost.feedInternal(EPOCH[0]);
        // One internal sentence gives exactly one row.
        assertEquals(1, adapter().getItemCount());

        host.view(R.id.btnMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The internal receiver gets no UBX, raw or sending options, only NMEA ones.
        assertFalse(menu.findItem(R.id.action_send_hex).isVisible());
        assertFalse(menu.findItem(R.id.action_send_ubx).isVisible());
        assertFalse(menu.findItem(R.id.action_filter_ubx).isVisible());
        assertFalse(menu.findItem(R.id.action_filter_raw).isVisible());
        menu.performIdentifierAction(R.id.action_save, 0);
        Menu saveMenu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Save offers a single choice, the NMEA log.
        assertEquals(1, saveMenu.size());
        assertEquals("Save NMEA Log", saveMenu.getItem(0).getTitle().toString());
    }
}
