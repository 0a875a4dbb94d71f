/*
 * A single relay registers itself with the library EventBus and forwards each ReceivedP2PEvent and
 * ReceivedN2NEvent to every registered TecomEventBusListener. The listener list is held with
 * strong references and locked by synchronizing on it, so each register needs a matching
 * unregister. It also collects the broadcast addresses of active network interfaces.
 */
package com.fendavel.irisco.chimesetup;

import android.util.Log;

import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.ReceivedN2NEvent;
import com.bribevel.doorbell.ReceivedP2PEvent;
import com.ypy.eventbus.EventBus;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class TecomEventBus {
    private static final String TAG = "TecomEventBus";
    private ArrayList<TecomEventBusListener> listeners = new ArrayList<>();
    private static TecomEventBus instance;

    /**
     * Synchronized lazy creation; each call also turns on LogUtils debug output.
     */
    public static synchronized TecomEventBus getDefault(){
        LogUtils.setDebug(true);
        if(null == instance){
            instance = new TecomEventBus();
        }
        return instance;

    }
    private TecomEventBus(){

        // Registering in the constructor means the single instance receives events from the first
        // getDefault call onward.
        EventBus.getDefault().register(this);
    }
    /**
     * The onEventMainThread name is how this EventBus marks handlers to run on the main thread;
     * the event is fanned out while the list lock is held.
     */
    public void onEventMainThread(ReceivedP2PEvent event){
        synchronized (listeners){
            Log.d(TAG, "onEventMainThread ReceivedP2PEvent "+event.getMsg().getType());
            for (TecomEventBusListener listener :listeners){
                listener.onEventMainThread(event);
            }
        }

    }
    public void onEventMainThread(ReceivedN2NEvent event){
        synchronized (listeners){
            Log.d(TAG, "onEventMainThread ReceivedN2NEvent "+event.getMsg().getType());
            for (TecomEventBusListener listener :listeners){
                listener.onEventMainThread(event);
            }
        }

    }
    public void register(TecomEventBusListener listener){
        synchronized (listeners){
            // Duplicate registrations, judged by equals, are ignored, so a listener is called once
            // per event.
            if(!listeners.contains(listener)){
                listeners.add(listener);
                Log.d(TAG, "onEventMainThread register "+listener+", all "+listeners);
            }
        }

    }
    public void unregister(TecomEventBusListener listener){

        synchronized (listeners){
            if(listeners.contains(listener)){
                Log.d(TAG, "onEventMainThread unregister "+listener+", all "+listeners);

                listeners.remove(listener);
            }
        }
    }
    /**
     * Both callbacks default to no-ops, so a listener overrides only the event type it needs.
     */
    public interface TecomEventBusListener{

        default void onEventMainThread(ReceivedP2PEvent event) {
        }
        default void onEventMainThread(ReceivedN2NEvent event) {

        }
    }
    /**
     * Skips loopback and down interfaces and keeps only non-null broadcast addresses; IPv6
     * addresses have none, so an IPv6-only interface adds nothing.
     */
    public List<InetAddress> listAllBroadcastAddresses() throws SocketException {
        List<InetAddress> broadcastList = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();

            if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                continue;
            }

            networkInterface.getInterfaceAddresses().stream()
                    .map(InterfaceAddress::getBroadcast)
                    .filter(Objects::nonNull)
                    .forEach(broadcast -> {
                        Log.d(TAG, "Broadcast address = "+broadcast);
                        broadcastList.add(broadcast);
                    });
        }
        return broadcastList;
    }

}
