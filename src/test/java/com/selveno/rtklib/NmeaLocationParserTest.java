/*
 * Feeds NMEA sentences to NmeaLocationParser one at a time and inspects what its listeners got:
 * each location in order, each GGA sentence and the latest satellite status. Sentences come from
 * AppHost.nmea or the shared EPOCH sequence. Several tests depend on state the parser carries
 * across calls, such as the location source, the antenna height, and the GSA and GSV data gathered
 * within the current epoch.
 */
package com.selveno.rtklib;

import static com.selveno.rtk.AppHost.EPOCH;
import static com.selveno.rtk.AppHost.nmea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selveno.rtklib.enums.GnssConstellation;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.nmea.NmeaLocationParser;
import com.selveno.rtklib.satellite.Satellite;
import com.selveno.rtklib.satellite.SatelliteStatus;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NmeaLocationParserTest {

    private final NmeaLocationParser parser = new NmeaLocationParser();
    private final List<Location> locations = new ArrayList<>();
    private final List<String> ggas = new ArrayList<>();
    /**
     * Keeps only the latest status; it stays null until the parser emits one.
     */
    private SatelliteStatus status;

    @Before
    public void listen() {
        parser.setLocationListener(locations::add);
        parser.setGgaListener(ggas::add);
        parser.setSatelliteListener(s -> status = s);
    }

    private Location last() {
        return locations.get(locations.size() - 1);
    }

    @Test
    public void ggaGivesPositionFixAndAltitudesLessAntennaHeight() {
        parser.setAntennaHeight(1.4);
        // Latitude 4807.0380 S gives 48 + 7.038 / 60 = 48.1173, negated for south; longitude
        // 01131.0000 W gives 11 + 31 / 60, negated. MSL is 545.4 − 1.4 = 544.0 and ellipsoid
        // height 545.4 + 46.9 − 1.4 = 590.9.
        parser.parse(nmea("GPGGA,123519.00,4807.0380,S,01131.0000,W,4,06,0.9,545.4,M,46.9,M,1.0,0000"));

        Location fix = last();
        assertEquals(-48.1173, fix.getLatitude(), 1e-9);
        assertEquals(-11.516666667, fix.getLongitude(), 1e-8);
        assertEquals(4, fix.getFixQuality());
        assertEquals(544.0, fix.getAltitudeMsl(), 1e-9);
        assertEquals(590.9, fix.getAltitudeHae(), 1e-9);
        assertEquals(1, ggas.size());
    }

    @Test
    public void sentenceWithWrongChecksumIsIgnored() {
        // Swapping the last two characters for 00 breaks the checksum, and nothing reaches either
        // listener.
        parser.parse(EPOCH[0].substring(0, EPOCH[0].length() - 2) + "00");

        assertTrue(locations.isEmpty());
        assertTrue(ggas.isEmpty());
    }

    @Test
    public void gnsDrivesLocationOnlyWhenItIsTheSource() {
        String gns = nmea("GNGNS,123519.00,4807.0380,N,01131.0000,E,RR,12,0.8,545.4,46.9,1.0,0000");
        parser.parse(gns);
        // Under the default location source a GNS sentence produces no location.
        assertTrue(locations.isEmpty());

        parser.setLocationSource(LocationSource.GNS);
        parser.parse(gns);
        // Mode RR yields fix quality 4, and the satellite count field gives 12.
        assertEquals(4, last().getFixQuality());
        assertEquals(12, last().getSatellitesUsed());
        // A location built from GNS carries no raw GGA sentence.
        assertNull(last().getRawGgaSentence());
    }

    @Test
    public void rmcAndGstAddSpeedCourseAndAccuracy() {
        parser.parse(EPOCH[0]);
        parser.parse(EPOCH[1]);
        parser.parse(EPOCH[2]);

        // Speed, course and both accuracies all appear on the latest location after the three
        // sentences.
        assertEquals(5.14444, last().getSpeed(), 1e-9);
        assertEquals(84.4, last().getCourse(), 1e-9);
        assertEquals(0.02, last().getHorizontalAccuracy(), 1e-9);
        assertEquals(0.03, last().getVerticalAccuracy(), 1e-9);
    }

    @Test
    public void gsaAndGsvGiveSatellitesUsedPerConstellation() {
        for (String sentence : EPOCH) parser.parse(sentence);

        assertEquals(SatelliteStatus.FixType.FIX_3D, status.getFixType());
        // Over the whole epoch 7 satellites are in view and 6 used.
        assertEquals(7, status.getSatellitesInView());
        assertEquals(6, status.getSatellitesUsed());
        assertEquals(1.8, status.getPdop(), 1e-9);
        Satellite glonass = null;
        Satellite unused = null;
        for (Satellite satellite : status.getSatellites()) {
            // PRN 65 must be classed as GLONASS and used; PRN 25 is in view but unused, with SNR
            // 20.
            if (satellite.getPrn() == 65) glonass = satellite;
            if (satellite.getPrn() == 25) unused = satellite;
        }
        assertEquals(GnssConstellation.GLONASS, glonass.getConstellation());
        assertTrue(glonass.isUsedInFix());
        assertFalse(unused.isUsedInFix());
        assertEquals(Integer.valueOf(20), unused.getSnr());
    }

    @Test
    public void gsasWithoutSystemIdAddUpWithinOneEpochOnly() {
        parser.parse(nmea("GNGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5"));
        // Two GSA sentences without a system id in one epoch add up: 4 + 2 = 6 used.
        parser.parse(nmea("GNGSA,A,3,65,66,,,,,,,,,,,1.8,0.9,1.5"));
        for (int i = 5; i < EPOCH.length; i++) parser.parse(EPOCH[i]);
        assertEquals(6, status.getSatellitesUsed());

        // EPOCH[0] starts a new epoch, so the next GSA with one satellite gives 1 instead of 7.
        parser.parse(EPOCH[0]);
        parser.parse(nmea("GNGSA,A,3,04,,,,,,,,,,,,1.8,0.9,1.5"));
        assertEquals(1, status.getSatellitesUsed());
    }

    @Test
    public void gsvSeriesIsEmittedOnlyWhenComplete() {
        parser.parse(EPOCH[5]);
        // The first sentence of a GSV series alone emits no status.
        assertNull(status);

        parser.parse(EPOCH[6]);
        // Once the series is complete the status appears, with 5 satellites in view.
        assertEquals(5, status.getSatellitesInView());
    }
}
