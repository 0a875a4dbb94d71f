/*
 * Serializable value object describing one Wi-Fi network for display: its name, a boolean isClock
 * flag and an integer signal strength. It has plain getters and setters, and a toString that
 * prints all three fields.
 */
package com.fendavel.irisco.videodoorbell.wifi;

import java.io.Serializable;

public class WifiList implements Serializable {
    private String name;
    private boolean isClock;
    private int strength;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isClock() {
        return isClock;
    }

    public void setClock(boolean clock) {
        isClock = clock;
    }

    public int getStrength() {
        return strength;
    }

    @Override
    public String toString() {
        return "WifiList{" +
                "name='" + name + '\'' +
                ", isClock=" + isClock +
                ", strength=" + strength +
                '}';
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
