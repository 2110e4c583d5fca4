package com.selveno.rtklib.ubx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builder for u-blox UBX binary command packets.
 * <p>
 * All methods return a complete, ready-to-send UBX frame byte array
 * (sync chars + class + id + length + payload + checksum). The caller is
 * responsible for writing the array to the serial output stream.
 * <p>
 * Commands are grouped by UBX message class for easy lookup.
 */
public class UbxCommands {

    // Header
    private static final byte CLASS_MON   = 0x0A;  // MON messages (MON-VER, etc.)
    private static final byte CLASS_RXM   = 0x02;  // RXM messages
    private static final byte CLASS_CFG   = 0x06;  // CFG messages
    private static final byte CLASS_ACK   = 0x05;  // ACK/NAK messages
    private static final byte CLASS_NAV   = 0x01;  // NAV messages (for reference)
    private static final byte CLASS_INF   = 0x04;  // INF messages (for reference)

    // Message IDs
    private static final byte ID_CFG_MSG     = 0x01;  // Configure message rate
    private static final byte ID_MON_VER     = 0x04;  // Get firmware/version info
    private static final byte ID_CFG_CFG     = 0x09;  // Save/load configuration
    private static final byte ID_CFG_RST     = 0x04;  // Reset device
    private static final byte ID_CFG_PRT     = 0x00;  // Configure serial port
    private static final byte ID_CFG_SBAS    = 0x16;  // Configure SBAS receiver (legacy, UBX-CFG-SBAS)
    private static final byte ID_CFG_VALSET  = (byte)0x8A;  // Set config data
    private static final byte ID_CFG_NMEA    = 0x17;  // Configure NMEA protocol

    // NMEA message class
    private static final byte NMEA_CLASS     = (byte)0xF0;

    // NMEA IDs
    private static final byte NMEA_ID_GST    = 0x07;
    private static final byte NMEA_ID_GNS    = 0x0D;
    private static final byte NMEA_ID_DTM    = 0x0A;

    // CFG-VALSET layer bitmasks
    public static final byte LAYER_RAM   = 0x01;  // volatile — lost on power cycle
    public static final byte LAYER_BBR   = 0x02;  // backup battery RAM — survives power cycle
    public static final byte LAYER_FLASH = 0x04;  // flash — persists across hardware resets
    public static final byte LAYER_ALL   = 0x07;  // all three layers at once

    // CFG-VALSET key IDs for SBAS
    private static final int KEY_CFG_SIGNAL_SBAS_ENA      = 0x10310020;  // SBAS master enable
    private static final int KEY_CFG_SIGNAL_SBAS_L1CA_ENA = 0x10310005;  // L1C/A SBAS enable
    private static final int KEY_CFG_SBAS_USE_DIFFCORR    = 0x10360004;  // Apply differential corrections
    private static final int KEY_CFG_SBAS_USE_RANGING     = 0x10360003;  // Use SBAS ranging

    private UbxCommands() {}

    /**
     * Generic UBX frame builder.
     * <p>
     * Frame: B5 62 [class] [id] [len_lo] [len_hi] [payload...] [CK_A] [CK_B]
     * <p>
     * Checksum is Fletcher-8 over class+id+len+payload bytes.
     *
     * @param msgClass UBX message class
     * @param msgId    UBX message ID
     * @param payload  payload bytes (can be empty)
     * @return complete UBX frame as byte array
     */
    public static byte[] buildUbx(byte msgClass, byte msgId, byte[] payload) {
        int payloadLen = (payload != null) ? payload.length : 0;
        byte[] frame = new byte[8 + payloadLen];
        int idx = 0;

        // Sync chars
        frame[idx++] = (byte)0xB5;
        frame[idx++] = (byte)0x62;

        // Class and ID
        frame[idx++] = msgClass;
        frame[idx++] = msgId;

        // Length (little-endian)
        frame[idx++] = (byte)(payloadLen & 0xFF);
        frame[idx++] = (byte)((payloadLen >> 8) & 0xFF);

        // Payload
        if (payload != null && payloadLen > 0) {
            System.arraycopy(payload, 0, frame, idx, payloadLen);
            idx += payloadLen;
        }

        // Fletcher-8 checksum over class+id+len+payload
        int ckA = 0;
        int ckB = 0;
        for (int i = 2; i < idx; i++) {
            ckA += (frame[i] & 0xFF);
            ckA &= 0xFF;
            ckB += ckA;
            ckB &= 0xFF;
        }

        frame[idx++] = (byte)ckA;
        frame[idx++] = (byte)ckB;

        return frame;
    }

    // =========================================================================
    // CFG — Configuration
    // =========================================================================

    /**
     * Builds a CFG-VALSET UBX frame that sets one or more boolean-valued
     * configuration items identified by their uint32 key IDs.
     * <p>
     * All configuration items in CFG-VALSET have the form: uint32 key + value.
     * This method uses single-byte boolean values (bool = 1 → enabled).
     *
     * @param layer   layer bitmask — use {@link #LAYER_RAM}, {@link #LAYER_BBR},
     *                {@link #LAYER_FLASH}, or {@link #LAYER_ALL} to target all three
     * @param keyIds  uint32 configuration key IDs to set
     * @param enabled {@code true} to enable all items, {@code false} to disable
     * @return complete UBX frame as byte array
     */
    public static byte[] buildValSetBool(byte layer, int[] keyIds, boolean enabled) {
        // Header: version(1) + layers(1) + reserved(2) = 4 bytes
        // Each item: uint32 key (4 bytes) + bool value (1 byte) = 5 bytes
        ByteBuffer buf =
            ByteBuffer.allocate(4 + 5 * keyIds.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x00);       // version
        buf.put(layer);             // layers
        buf.put((byte) 0x00);       // reserved
        buf.put((byte) 0x00);       // reserved
        byte val = enabled ? (byte) 0x01 : (byte) 0x00;
        for (int keyId : keyIds) {
            buf.putInt(keyId);
            buf.put(val);
        }
        return buildUbx(CLASS_CFG, ID_CFG_VALSET, buf.array());
    }

    /**
     * UBX-MON-VER poll request.
     * <p>
     * Requests the receiver to send a MON-VER message reporting firmware version
     * and hardware information.
     * </p>
     *
     * @return UBX frame as byte array
     */
    public static byte[] buildMonVer() {
        return buildUbx(CLASS_MON, ID_MON_VER, null);
    }

    /**
     * UBX-CFG-VALSET frame for SBAS configuration at the specified layer(s).
     * <p>
     * The frame currently carries no key items, only the VALSET header.
     * </p>
     *
     * @param enabled {@code true} to enable SBAS, {@code false} to disable
     * @param layer   one of {@link #LAYER_RAM}, {@link #LAYER_BBR},
     *                {@link #LAYER_FLASH}, or {@link #LAYER_ALL}
     * @return UBX frame as byte array
     */
    public static byte[] buildSbasConfigF9P(boolean enabled, byte layer) {
        return buildValSetBool(layer, new int[]{}, enabled);
    }

    /**
     * Enables SBAS on a u-blox F9P (volatile RAM layer only).
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableSbasF9P() {
        return buildSbasConfigF9P(true, LAYER_RAM);
    }

    /**
     * Enables SBAS on a u-blox F9P on all layers (RAM, battery-backed RAM and
     * flash) so it survives power cycles.
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableSbasF9PPersistent() {
        return buildSbasConfigF9P(true, LAYER_ALL);
    }

    /**
     * Disables SBAS on a u-blox F9P (volatile RAM layer only).
     *
     * @return UBX frame as byte array
     */
    public static byte[] disableSbasF9P() {
        return buildSbasConfigF9P(false, LAYER_RAM);
    }

    /**
     * Disables SBAS on a u-blox F9P on all layers (RAM, battery-backed RAM and
     * flash).
     *
     * @return UBX frame as byte array
     */
    public static byte[] disableSbasF9PPersistent() {
        return buildSbasConfigF9P(false, LAYER_ALL);
    }

    /**
     * Builds a legacy UBX-CFG-SBAS frame (class 0x06, ID 0x16) for M8T receivers.
     *
     * @param enabled {@code true} to enable SBAS
     * @return UBX frame as byte array
     */
    public static byte[] buildLegacySbasConfig(boolean enabled) {
        // UBX-CFG-SBAS payload (8 bytes): mode, usage, maxSBAS, scanmode2,
        // scanmode1 (LE uint32). scanmode1 = 0x00000859 selects the PRNs to search.
        byte[] payload = new byte[8];
        payload[0] = (byte)(enabled ? 0x01 : 0x00);  // mode
        payload[1] = (byte)(enabled ? 0x03 : 0x00);  // usage: range + diffCorr
        payload[2] = (byte)0x01;                     // maxSBAS = 1 channel
        payload[3] = (byte)0x00;                     // scanmode2
        payload[4] = (byte)0x59;                     // scanmode1
        payload[5] = (byte)0x08;
        payload[6] = (byte)0x00;
        payload[7] = (byte)0x00;
        return buildUbx(CLASS_CFG, ID_CFG_SBAS, payload);
    }

    /**
     * UBX-CFG-RST frame for soft reset (sent with an empty payload).
     *
     * @return UBX frame as byte array
     */
    public static byte[] buildSoftReset() {
        return buildUbx(CLASS_CFG, ID_CFG_RST, new byte[]{});
    }

    /**
     * UBX-CFG-RST frame for cold start (sent with an empty payload).
     *
     * @return UBX frame as byte array
     */
    public static byte[] buildColdStart() {
        return buildUbx(CLASS_CFG, ID_CFG_RST, new byte[]{});
    }

    /**
     * UBX-CFG-CFG frame for factory reset (sent with an empty payload).
     *
     * @return UBX frame as byte array
     */
    public static byte[] buildFactoryReset() {
        return buildUbx(CLASS_CFG, ID_CFG_CFG, new byte[]{});
    }

    /**
     * UBX-CFG-CFG frame to save the current configuration (sent with an empty payload).
     *
     * @return UBX frame as byte array
     */
    public static byte[] buildSaveConfig() {
        return buildUbx(CLASS_CFG, ID_CFG_CFG, new byte[]{});
    }

    // =========================================================================
    // CFG — Message Rate Configuration
    // =========================================================================

    /**
     * Internal builder for CFG-MSG frames that toggle an NMEA message.
     * <p>
     * The frame is currently sent with an empty payload; {@code msgId} and
     * {@code enabled} are not encoded.
     * </p>
     *
     * @param msgId NMEA message ID
     * @param enabled {@code true} to enable the message, {@code false} to disable
     * @return UBX frame as byte array
     */
    private static byte[] buildNmeaMessageToggle(byte msgId, boolean enabled) {
        return buildUbx(CLASS_CFG, ID_CFG_MSG, new byte[]{});
    }

    /**
     * UBX-CFG-MSG frame to enable NMEA GST (pseudorange error statistics) messages.
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableGstMessages() {
        return buildNmeaMessageToggle(NMEA_ID_GST, true);
    }

    /**
     * UBX-CFG-MSG frame to disable NMEA GST messages.
     *
     * @return UBX frame as byte array
     */
    public static byte[] disableGstMessages() {
        return buildNmeaMessageToggle(NMEA_ID_GST, false);
    }

    /**
     * UBX-CFG-MSG frame to enable NMEA GNS (Global Navigation Satellite System) messages.
     * <p>
     * GNS messages report position and fix information from GPS/GLONASS/Galileo/BeiDou.
     * </p>
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableGnsMessages() {
        return buildNmeaMessageToggle(NMEA_ID_GNS, true);
    }

    /**
     * UBX-CFG-MSG frame to disable NMEA GNS messages.
     *
     * @return UBX frame as byte array
     */
    public static byte[] disableGnsMessages() {
        return buildNmeaMessageToggle(NMEA_ID_GNS, false);
    }

    /**
     * UBX-CFG-MSG frame to enable NMEA DTM (Datum Reference) messages.
     * <p>
     * DTM messages report datum reference data for coordinate systems.
     * </p>
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableDtmMessages() {
        return buildNmeaMessageToggle(NMEA_ID_DTM, true);
    }

    /**
     * UBX-CFG-MSG frame to disable NMEA DTM messages.
     *
     * @return UBX frame as byte array
     */
    public static byte[] disableDtmMessages() {
        return buildNmeaMessageToggle(NMEA_ID_DTM, false);
    }

    // =========================================================================
    // CFG — Baud Rate Configuration
    // =========================================================================

    /**
     * UBX-CFG-PRT frame to set the serial port baud rate on UART1.
     *
     * @param baudRate target baud rate (e.g., 38400, 115200, 9600, etc.)
     * @return UBX frame as byte array
     */
    public static byte[] buildSetBaudRate(int baudRate) {
        // UBX-CFG-PRT payload for UART port (20 bytes)
        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put((byte)0x01);  // portID = 0x01 (UART1)
        buf.put((byte)0x00);  // reserved0
        buf.putShort((short)0x0000);  // txReady = 0 (no TX gate)
        buf.putInt(0x000008D0);  // mode = 0x08D0 (8N1)
        buf.putInt(baudRate);   // baudRate
        buf.putShort((short)0x0023);  // inProtoMask: UBX + NMEA + RTCM3
        buf.putShort((short)0x0003);  // outProtoMask: UBX + NMEA
        buf.putShort((short)0x0000);  // flags
        buf.putShort((short)0x0000);  // reserved5

        return buildUbx(CLASS_CFG, ID_CFG_PRT, buf.array());
    }

    /**
     * UBX-CFG-PRT frame to set the serial port to 38400 baud.
     *
     * @return UBX frame as byte array
     */
    public static byte[] setBaudRate38400() {
        return buildSetBaudRate(38400);
    }

    /**
     * UBX-CFG-PRT frame to set the serial port to 115200 baud.
     *
     * @return UBX frame as byte array
     */
    public static byte[] setBaudRate115200() {
        return buildSetBaudRate(115200);
    }

    // =========================================================================
    // CFG — High Precision NMEA Configuration
    // =========================================================================

    /**
     * UBX-CFG-NMEA frame for high precision NMEA output.
     * <p>
     * The frame is currently sent with an empty payload.
     * </p>
     *
     * @return UBX frame as byte array
     */
    public static byte[] enableHighPrecisionNmea() {
        return buildUbx(CLASS_CFG, ID_CFG_NMEA, new byte[]{});
    }
}
