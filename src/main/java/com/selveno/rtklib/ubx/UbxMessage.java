package com.selveno.rtklib.ubx;

/**
 * Immutable representation of a single UBX binary frame.
 *
 * <p>UBX frames have the structure:
 * <pre>
 *   0xB5 0x62 | CLASS | ID | LEN_L | LEN_H | PAYLOAD[] | CK_A | CK_B
 * </pre>
 *
 * <p>{@link #getRaw()} returns the full frame including the two sync bytes.
 */
public class UbxMessage {

    private final byte messageClass;
    private final byte messageId;
    private final byte[] payload;
    /** Full raw frame: sync + class + id + len + payload + CK_A + CK_B. */
    private final byte[] raw;
    private final boolean checksumValid;

    public UbxMessage(byte messageClass, byte messageId, byte[] payload, byte[] raw, boolean checksumValid) {
        this.messageClass = messageClass;
        this.messageId = messageId;
        this.payload = payload;
        this.raw = raw;
        this.checksumValid = checksumValid;
    }

    public byte getMessageClass() { return messageClass; }
    public byte getMessageId() { return messageId; }
    public byte[] getPayload() { return payload; }
    public byte[] getRaw() { return raw; }
    public boolean isChecksumValid() { return checksumValid; }

    private static final byte CLASS_ACK = 0x05;
    private static final byte ID_ACK    = 0x01;
    private static final byte ID_NAK    = 0x00;

    /** Returns {@code true} when this message is a UBX-ACK-ACK frame. */
    public boolean isAck() {
        return messageClass == CLASS_ACK && messageId == ID_ACK;
    }

    /** Returns {@code true} when this message is a UBX-ACK-NAK frame. */
    public boolean isNak() {
        return messageClass == CLASS_ACK && messageId == ID_NAK;
    }

    /**
     * Returns the class byte of the command being acknowledged.
     * <p>Only meaningful for ACK/NAK messages; returns {@code 0} when the payload is empty.
     */
    public byte getAckedMessageClass() {
        return payload.length > 0 ? payload[0] : 0;
    }

    /**
     * Returns the ID byte of the command being acknowledged.
     * <p>Only meaningful for ACK/NAK messages; returns {@code 0} when the payload is shorter than two bytes.
     */
    public byte getAckedMessageId() {
        return payload.length > 1 ? payload[1] : 0;
    }

    /** Returns the full raw frame formatted byte by byte, trimmed. */
    public String toHexString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format("", b));
        }
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return String.format("UbxMessage{class=0x%02X, id=0x%02X, len=%d, checksumValid=%s}",
                messageClass, messageId, payload.length, checksumValid);
    }
}
