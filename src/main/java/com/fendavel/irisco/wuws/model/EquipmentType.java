/*
 * Holds int constants for equipment kinds; the class has no behavior.
 */
package com.fendavel.irisco.wuws.model;

/**
 * Represent the equipment type.
 */
public class EquipmentType {

    public static final int P2P_IP_Camera = 2;
    public static final int SH_GW = 3;

    public static final int ControlPanel = 1;


}
