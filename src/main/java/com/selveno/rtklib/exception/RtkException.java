package com.selveno.rtklib.exception;

/**
 * Checked exception thrown by the GNSS receiver facades when an operation (permission check,
 * port open/close, power switching, raw write) fails. Underlying {@link java.io.IOException}s
 * or {@link SecurityException}s are wrapped and rethrown as one of these to surface a typed,
 * recoverable error to the caller.
 */
public class RtkException extends Exception {

    public RtkException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying IOException or SecurityException as the cause, so its stack trace stays
     * available to whoever catches this.
     */
    public RtkException(String message, Throwable cause) {
        super(message, cause);
    }
}
