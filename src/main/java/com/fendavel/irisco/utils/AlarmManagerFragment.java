/*
 * Base fragment that, while resumed, polls RGSystem every 500 ms on the main looper and stops at
 * the first tick where the system status is ALARM and isFeenstraDesign() is false. At that tick it
 * dismisses any open DialogManager dialog and calls the subclass's onAlarmStarted once. Polling
 * restarts on the next onResume.
 */
package com.fendavel.irisco.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitor system and react on system alarms
 */
public abstract class AlarmManagerFragment extends Fragment {
    private static final String TAG = "AlarmManagerFragment";

    private Handler mainHandler;
    private AtomicBoolean isRunning;

    public AlarmManagerFragment() {
        isRunning = new AtomicBoolean(false);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning.set(true);
        // Clears ticks still pending from an earlier resume, so only one polling chain runs at a
        // time.
        mainHandler.removeCallbacksAndMessages(null);
        startMonitor();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A pending tick still fires after stop but sees false and does not reschedule, which ends
        // the chain.
        isRunning.set(false);
    }

    /**
     * Each tick schedules the next one only when no alarm is found, so detecting an alarm ends the
     * chain.
     */
    private void startMonitor() {
        mainHandler.postDelayed(() -> {
            if (isRunning.get()) {
                if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM && !RGSystem.getInstance().isFeenstraDesign()) {
                    DialogManager.getInstance().dismissDialog();

                    onAlarmStarted();
                } else {
                    startMonitor();
                }
            }
        }, 500);
    }

    protected abstract void onAlarmStarted();
}
