package com.selveno.rtklib;

/**
 * Empty R class for library module references.
 */
public final class R {
    private R() {
        // Prevent instantiation
    }
}
