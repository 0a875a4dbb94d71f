/*
 * Static wrapper that initializes the native NetSDK once, passing a single disconnect callback
 * that forwards each event to every listener registered with attachDisconnectionCallback. The
 * listener list is guarded by its own monitor, and uninitSDK clears it before calling Cleanup.
 */
package com.fendavel.irisco.utils;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.INetSDK;

import java.util.ArrayList;

public class DahuaSDK {

    private static ArrayList<CB_fDisConnect> callbacks = new ArrayList<>();

    /**
     * Set from Init's return value, so a failed Init leaves it false and lets a later initSDK try
     * again.
     */
    private static boolean nativeSDKInited = false;

    private DahuaSDK() {
    }

    public static void initSDK() {
        if (!nativeSDKInited) {
            nativeSDKInited = INetSDK.Init((loginHandle, address, port) -> {
                synchronized (callbacks) {
                    // Iterates over a copy, so a listener can attach or detach during dispatch
                    // without a ConcurrentModificationException on the list.
                    for (CB_fDisConnect cb : new ArrayList<>(callbacks)) {
                        cb.invoke(loginHandle, address, port);
                    }
                }
            });
        }
    }

    public static void uninitSDK() {
        synchronized (callbacks) {
            callbacks.clear();
        }
        INetSDK.Cleanup();
    }

    public static synchronized void attachDisconnectionCallback(CB_fDisConnect callback) {
        if (null != callback) {
            synchronized (callbacks) {
                // Null and duplicate listeners are ignored, so each listener gets one call per
                // disconnect.
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }
    }

    public static synchronized void deAttachDisconnectionCallback(CB_fDisConnect callback) {
        if (callback != null) {
            synchronized (callbacks) {
                if (callbacks.contains(callback)) {
                    callbacks.remove(callback);
                }
            }
        }
    }
}
