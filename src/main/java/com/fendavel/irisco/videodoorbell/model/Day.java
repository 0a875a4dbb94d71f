package com.fendavel.irisco.videodoorbell.model;

/**
 * Defines constants for days in the week - SUNDAY, MONDAY, etc.
 */
public enum Day {
    /**
     * Declaration order fixes ordinal(): SUNDAY is 0 and SATURDAY is 6, so reordering changes
     * stored ordinals.
     */
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
