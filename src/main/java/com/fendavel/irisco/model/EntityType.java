/*
 * Kinds of entity the lists tell apart, including an add-new button entry.
 */
package com.fendavel.irisco.model;

public enum EntityType {
    SYSTEM,
    PARTITION,
    CAMERA,
    ZONE,
    DETECTOR, //other than camera
    OUTPUT,
    ADD_NEW_BUTTON
}
