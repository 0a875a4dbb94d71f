/*
 * Runs auto status refresh through one orchestrator async task. A flag guards it so that repeated
 * starts do nothing until a stop.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import android.content.Context;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.smarthome.v2.services.async.AbstractAsyncTask;
import com.fendavel.iriscomodulelib.smarthome.v2.services.async.OrchestratorAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

public class SystemRefreshManagerV2 extends SystemRefreshManager {

    private static final String TAG = "SystemRefreshManagerV2";

    private AbstractAsyncTask task;
    private final AtomicBoolean autoRefreshOn = new AtomicBoolean();

    @Override
    public synchronized void startAutoStatusRefresh(Context context) {

        // Both start and stop are synchronized and the flag is checked first, so a second start
        // while refresh is running does nothing.
        if (autoRefreshOn.get())
            return;

        if (task != null)
            stopAutoStatusRefresh();

        // If creating or executing the task throws, the error is logged and the flag stays false,
        // so a later start tries again. The base start still runs either way.
        try {
            task = new OrchestratorAsyncTask(context);
            task.execute();
            autoRefreshOn.set(true);
        } catch (Throwable t) {
            LogDebug.e(TAG, String.format("Error starting auto refresh: %s", t.getMessage()), t);
        }

        setIfHAShouldBeRefreshed(false);
        super.startAutoStatusRefresh(context);
    }

    @Override
    protected boolean isRefreshExternal() {
        return true;
    }

    @Override
    public void refreshHADevices(Context context) {

    }

    @Override
    public synchronized void stopAutoStatusRefresh() {
        if (task != null) {
            // The task is told to finish before it is cancelled with interruption. The flag is
            // cleared only when a task existed.
            task.finish();
            task.cancel(true);
            task = null;
            autoRefreshOn.set(false);
        }
        super.stopAutoStatusRefresh();
    }
}
