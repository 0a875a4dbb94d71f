/*
 * Pairs a follower record with a flag marking whether it is the last row of the notification list;
 * both can be replaced after construction.
 */
package com.fendavel.irisco.model;

import com.fendavel.irisco.wuws.model.Follower;

public class NotificationListItemViewModel {

    private Follower alert;
    private boolean isLast;

    public NotificationListItemViewModel(Follower alert, boolean isLast) {
        this.alert = alert;
        this.isLast = isLast;
    }

    public Follower getAlert() {
        return alert;
    }

    public void setAlert(Follower alert) {
        this.alert = alert;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }
}
