/*
 * Holds one selectable home-automation event type, pairing an EVENT constant with a selected flag
 * that starts false. The EVENT enum carries display text used by toString and equalsName.
 */
package com.fendavel.irisco.homeautomation;

public class EventModel {
    private EVENT name;
    private boolean selected;

    public EventModel(EVENT name) {
        this.name = name;
        this.selected = false;
    }

    public EVENT getName() {
        return name;
    }

    public void setName(EVENT name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public enum EVENT {
        ARM("Arm"),
        DISARM("Disarm"),
        BURGLARY_ALARM("Burglary Alarm");
        private final String name;

        EVENT(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            // Compares against the display text, so equalsName("Burglary Alarm") is true for
            // BURGLARY_ALARM; null always gives false.
            return otherName != null && name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
