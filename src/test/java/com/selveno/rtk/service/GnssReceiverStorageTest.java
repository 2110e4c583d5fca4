package com.selveno.rtk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selveno.rtklib.enums.LocationSource;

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
        assertEquals(1.85, read.getAntennaHeight(), 0);
        assertEquals(LocationSource.GNS, read.getLocationSource());
    }

    @Test
    public void savingAnExistingIdReplacesItAndDeleteRemovesIt() {
        GnssReceiverStorage storage = new GnssReceiverStorage(context);
        GnssReceiver receiver = new GnssReceiver();
        receiver.setName("A");
        receiver.setGnssReceiverType(GnssReceiverType.INTERNAL_GNSS_RECEIVER);
        receiver.setLocationSource(LocationSource.GGA);
        storage.save(receiver);
        receiver.setName("B");
        storage.save(receiver);

        List<GnssReceiver> all = storage.getAll();
        assertEquals(1, all.size());
        assertEquals("B", all.get(0).getName());
        storage.delete(receiver.getId());
        assertNull(storage.getById(receiver.getId()));
    }
}
