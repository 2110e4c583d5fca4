package com.selveno.rtk.service;

/**
 * Action performed when the overlay is tapped.
 */
public enum OverlayTapAction {
    /**
     * Declaration order fixes ordinal() and values(); keep it if either is stored.
     */
    OPEN_APP,
    EXPAND_DETAILS
}
