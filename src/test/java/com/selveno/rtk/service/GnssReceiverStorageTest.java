/*
 * Checks GnssReceiverStorage through the app's shared preferences under Robolectric. Saved
 * receivers are read back by id, a save with an existing id replaces the entry, delete removes it,
 * and an entry that fails to parse leaves the others readable. The last test edits the stored JSON
 * array directly under the preferences file and key it names, so it relies on those names.
 */
package com.selveno.rtk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.selveno.rtklib.enums.LocationSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnssReceiverStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedReceiverReadsBackWithEveryField() {
        GnssReceiver receiver = new GnssReceiver();
        receiver.setName("Rover");
        receiver.setGnssReceiverType(GnssReceiverType.RT8_GNSS_RECEIVER);
        receiver.setBaudrate(115200);
        receiver.setAntennaHeight(1.85);
        receiver.setLocationSource(LocationSource.GNS);
        new GnssReceiverStorage(context).save(receiver);

        GnssReceiver read = new GnssReceiverStorage(context).getById(receiver.getId());
        assertEquals("Rover", read.getName());
        assertEquals(GnssReceiverType.RT8_GNSS_RECEIVER, read.getGnssReceiverType());
        assertEquals(115200, read.getBaudrate());
        // A delta of 0 demands an exact round trip of the double.
        assertEquals(1.85, read.getAntennaHeight(), 0);
        assertEquals(LocationSource.GNS, read.getLocationSource());
    }

    private static GnssReceiver saveInternal(GnssReceiverStorage storage, String name) {
        GnssReceiver receiver = new GnssReceiver();
        receiver.setName(name);
        receiver.setGnssReceiverType(GnssReceiverType.INTERNAL_GNSS_RECEIVER);
        receiver.setLocationSource(LocationSource.GGA);
        storage.save(receiver);
        return receiver;
    }

    @Test
    public void savingAnExistingIdReplacesItAndDeleteRemovesIt() {
        GnssReceiverStorage storage = new GnssReceiverStorage(context);
        GnssReceiver receiver = saveInternal(storage, "A");
        // Same object, hence the same id, saved a second time.
        receiver.setName("B");
        storage.save(receiver);

        List<GnssReceiver> all = storage.getAll();
        // A single stored receiver shows the second save replaced the first rather than adding to
        // it.
        assertEquals(1, all.size());
        assertEquals("B", all.get(0).getName());
        storage.delete(receiver.getId());
        assertNull(storage.getById(receiver.getId()));
    }

    @Test
    public void anEntryThatFailsToParseCostsNoOtherEntry() throws Exception {
        GnssReceiverStorage storage = new GnssReceiverStorage(context);
        GnssReceiver first = saveInternal(storage, "A");
        SharedPreferences prefs = context.getSharedPreferences("rtk_gnss_receivers_prefs", Context.MODE_PRIVATE);
        JSONArray stored = new JSONArray(prefs.getString("gnss_receivers_json", "[]"));
        // An object with only a name, which fails to parse as a receiver.
        stored.put(new JSONObject().put("name", "broken"));
        // A copy of the first entry's JSON with a new id and name, so it stays valid.
        stored.put(new JSONObject(stored.getJSONObject(0).toString()).put("id", "second").put("name", "C"));
        // commit writes synchronously, so the storage reads the edited array.
        prefs.edit().putString("gnss_receivers_json", stored.toString()).commit();

        // Delete makes the storage read and rewrite the whole array, including the broken entry.
        storage.delete(first.getId());

        // The valid entry stored after the broken one must survive that rewrite.
        assertEquals("C", storage.getById("second").getName());
    }
}
