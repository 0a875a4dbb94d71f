/*
 * Lists three resolution choices with codes 0, 10 and 20. getResolution maps the code onto those
 * values: 0 stays 0, anything above 10 gives 20, and anything else gives 10.
 */
package com.fendavel.irisco.videodoorbell.model;

public enum Resolution {
    LOW(0),
    MEDIUM(10),
    HIGH(20);

    private int resolution;

    Resolution(int resolution) {
        this.resolution = resolution;
    }

    public int getResolution() {
        if(resolution ==0)
            return 0;
        else if(resolution>10)
            return 20;

        return 10;
    }
}
