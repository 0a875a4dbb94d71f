package com.fendavel.irisco.videodoorbell.model;

/** One cell of the doorbell's 3x3 motion area grid: watched or not. */
public class AreaOfInterestItem {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
