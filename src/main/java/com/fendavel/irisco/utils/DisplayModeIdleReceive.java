/*
 * Tracks whether the screen is off and holds back work until it is on again, using one receiver
 * instance kept in a static field. init creates and registers that instance once and reads the
 * starting state from PowerManager. After that, onReceive updates the idle flag on screen-on,
 * screen-off and user-present broadcasts. While idle, unlockScreen stores its action and acquires
 * a wake lock that turns the screen on; the screen-on broadcast that follows releases the lock and
 * runs the stored action once. When not idle, or before init, the action runs at once on the
 * caller's thread.
 */
package com.fendavel.irisco.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;

public class DisplayModeIdleReceive extends BroadcastReceiver {

    private static final String TAG = "DisplayModeIdleReceive";

    /**
     * Null until init; unlockScreen treats null as not idle and runs its action directly.
     */
    private static DisplayModeIdleReceive receiver = null;

    private Context context;
    private PowerManager pm;
    private boolean isIdle = false;

    /**
     * Only the most recent action passed to unlockScreen is kept, and it is cleared after it runs,
     * so it runs at most once.
     */
    private Runnable unlock;

    /**
     * Created on the first unlockScreen call made while idle and reused after that; only the
     * screen-on branch releases it.
     */
    private PowerManager.WakeLock wakeLock;


    public static void init(Context context){

        // Later calls do nothing, so the context from the first call is the one kept and
        // registered with.
        if(receiver==null) {
            receiver = new DisplayModeIdleReceive();
            receiver.context = context;

            receiver.pm = (PowerManager) receiver.context.getSystemService(Context.POWER_SERVICE);
            // No broadcast reports the current state, so it is read once here.
            receiver.isIdle = !receiver.pm.isInteractive();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);

            Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive => C-TOR IDLE = "+ receiver.isIdle);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)){
            Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive => onReceive ACTION_SCREEN_ON ");
            isIdle = false;
            // A wake lock that is not held is not released, so a screen-on event the user causes
            // leaves the lock alone.
            if(wakeLock!=null && wakeLock.isHeld()){
                wakeLock.release();
            }
            if(unlock!=null){
                unlock.run();
                unlock = null;
            }
        }else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)){
            Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive => onReceive ACTION_SCREEN_OFF ");
            isIdle = true;
            // While a live-call fragment exists and the keyguard is secure, the screen going off
            // ends the process.
            if(FragmentUtils.getCallLiveFragment()!=null){
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                boolean locked = km.isKeyguardSecure();
                if (locked){
                    System.exit(0);
                }
            }
        }else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)){
            Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive => onReceive ACTION_USER_PRESENT ");
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // With no secure keyguard, user-present also counts as leaving idle, and it runs any
            // pending action that screen-on has not already run.
            if( !myKM.isKeyguardSecure()) {
                Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive => onReceive ACTION_SCREEN_ON ");
                isIdle = false;
                if(unlock!=null){
                    unlock.run();
                    unlock = null;
                }
            }

        }

    }

    private boolean isIdle() {
        return isIdle;
    }

    public static void unlockScreen(final Runnable doAfterUnlock){
        Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive =>unlockScreen ....");
        if(receiver!=null && receiver.context !=null && receiver.isIdle()){
            Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive =>unlockScreen display shpuld be unlocked");
            receiver.unlock = doAfterUnlock;
            if(receiver.wakeLock==null){
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock
                // has no timeout and is released by the screen-on branch of onReceive.
                receiver.wakeLock = receiver.pm.newWakeLock( PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "riscoapp:VDBWakeLock");
            }
            if(!receiver.wakeLock.isHeld()){
                receiver.wakeLock.acquire();
            }

        }else{
            // A null action with no wait pending does nothing.
            if(doAfterUnlock!=null) {
                Log.d(RingEventProcess.TAG, "DisplayModeIdleReceive =>unlockScreen is  unlocked");
                doAfterUnlock.run();
            }
        }
    }

}
