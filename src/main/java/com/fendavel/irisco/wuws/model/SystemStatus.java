/*
 * Groups integer codes as public constants with no behaviour: eight status values from 0 to 7,
 * sixteen values from 0x8 to 0x17, three values from 0x2D to 0x2F, and 0x30. No value appears
 * twice, so a single int identifies one constant.
 */
package com.fendavel.irisco.wuws.model;

public class SystemStatus {

    /**
     * Disarmed
     */
    public static final int SystemStatusDisarmed = 0;
    /**
     * Full Arm
     */
    public static final int SystemStatusFullArm = 1;
    /**
     * Partial Arm
     */
    public static final int SystemStatusPartialArm = 2;
    /**
     * Undefined
     */
    public static final int SystemStatusUndefined = 3;
    /**
     * Perimeter Arm
     */
    public static final int SystemStatusPerimeterArm = 4;
    /**
     * Perimeter Full Arm
     */
    public static final int SystemStatusPerimeterFullArm = 5;
    /**
     * Perimeter Partial Arm
     */
    public static final int SystemStatusPerimeterPartialArm = 6;
    /**
     * Not Set
     */
    public static final int NotSet = 7;


    /**
     * These sixteen values start right after NotSet (7) and run up to 0x17 (23), so they never
     * collide with the codes above.
     */
    public static final int SysPStatDis = 0x8;
    public static final int SysPStatPFul = 0x9;
    public static final int SysPStatP1 = 0xA;
    public static final int SysPStatFP1 = 0xB;
    public static final int SysPStatP2 = 0xC;
    public static final int SysPStatFP2 = 0xD;
    public static final int SysPStatP1P2 = 0xE;
    public static final int SysPStatFP1P2 = 0xF;
    public static final int SysPStatDis2 = 0x10;
    public static final int SysPStatFI = 0x11;
    public static final int SysPStatP1I = 0x12;
    public static final int SysPStatFP1I = 0x13;
    public static final int SysPStatP2I = 0x14;
    public static final int SysPStatFP2I = 0x15;
    public static final int SysPStatP1P2I = 0x16;
    public static final int SysPStatFP1P2I = 0x17;



    /**
     * This group starts at 0x2D (45); no constants here use 0x18 to 0x2C.
     */
    public static final int SysPCmdDisP1 = 0x2D;
    public static final int SysPCmdDisP2 = 0x2E;
    public static final int SysPCmdDisP1P2 = 0x2F;


    /**
     * Follows directly after the last value of the group above, 0x2F (47).
     */
    public static final int SysCmdRearm = 0x30;


}
