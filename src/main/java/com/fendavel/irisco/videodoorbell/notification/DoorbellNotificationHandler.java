/*
 * Service that takes a Firebase RemoteMessage from the VDB_DATA_MESSAGE bundle of its start intent
 * and passes the message's data map to the DoorbellPushNotificationManager singleton.
 */
package com.fendavel.irisco.videodoorbell.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

public class DoorbellNotificationHandler extends Service {
    public static final String TAG = "DoorbellNotificationHandler";
    private RemoteMessage message;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"OnCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG,"OnCreate");
            Bundle bundle = intent.getBundleExtra("VDB_DATA_MESSAGE");
            // A start intent without this bundle only logs.
            if (null != bundle){
                message = bundle.getParcelable("VDB_DATA_MESSAGE");
                DoorbellPushNotificationManager.getInstance().handlePushNotificationManager(this, message.getData());
            }
            Log.d(TAG,"onStartCommand");
        } catch (Exception e) {
        }
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
}
