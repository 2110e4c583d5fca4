package com.selveno.rtk.ui.gnssReceiver.terminal;

/**
 * A single log entry shown in the terminal view.
 * <p>
 * Holds:
 * - entry type (e.g., NMEA, UBX, RAW, SENT, ERROR)
 * - timestamp (to display as HH:mm:ss.SSS), the time when this class
 * 	 instance was created
 * - text (the raw message/sentence text)
 */
public class TerminalLogEntry {

    /** Categories of messages rendered in the log. */
    public enum Type {
        NMEA,
        UBX,
        RAW,
        SENT,
        ERROR
    }

    private final long timestampMs;
    private final Type type;
    private final String text;

    public TerminalLogEntry(Type type, String text) {
        // The time is taken at construction. In TerminalFragment that is when data arrives, before
        // the entry is posted to the UI thread.
        this.timestampMs = System.currentTimeMillis();
        this.type = type;
        this.text = text;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
