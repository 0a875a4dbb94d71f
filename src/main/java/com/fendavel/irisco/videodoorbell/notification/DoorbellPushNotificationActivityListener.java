/*
 * Lets a screen supply its activity intent and display an incoming doorbell call from push data.
 */
package com.fendavel.irisco.videodoorbell.notification;

import android.content.Intent;

public interface DoorbellPushNotificationActivityListener {
    Intent getActivityIntent();
    void showIncommingDoorbellCall(final DoorbellNotificationData doorbelPushData);
}
