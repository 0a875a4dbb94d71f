/*
 * Maps numeric smart-home category codes 13 to 21 to named categories.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

public enum SmartHomeCategory {

    LIGHT(13),
    BLINDS(14),
    PLUG(15),
    SENSOR(16),
    DOOR(17),
    CLIMATE(18),
    WATER_HEATER(19),

    CONTROLS(20),
    OTHER(21);

    private int val;

    SmartHomeCategory(int val) {
        this.val = val;
    }

    /**
     * Does a linear scan, and any code outside 13 to 21 returns null, which callers must handle.
     */
    public static SmartHomeCategory byValue(final int val) {
        for (SmartHomeCategory category: SmartHomeCategory.values())
            if (category.val == val)
                return category;
        return null;
    }

    public int getValue() {
        return this.val;
    }
}
