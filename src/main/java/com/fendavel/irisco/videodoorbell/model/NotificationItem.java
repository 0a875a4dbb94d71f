package com.fendavel.irisco.videodoorbell.model;

/** One day of the notification schedule: its short label, whether it is on, and which day it is. */
public class NotificationItem {
    private final String text;
    private boolean checked;
    private final Day day;

    public NotificationItem(String text, boolean checked, Day day) {
        this.text = text;
        this.checked = checked;
        this.day = day;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Day getDays() {
        return day;
    }
}
