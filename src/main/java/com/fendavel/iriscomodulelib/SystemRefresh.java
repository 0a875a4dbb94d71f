/*
 * Contract for an engine that polls system status, quick buttons, the event log and
 * home-automation devices on a start/stop cycle, and passes event names to OnSystemRefresh
 * listeners that are registered and removed through it.
 */
package com.fendavel.iriscomodulelib;

import android.content.Context;

import com.fendavel.iriscomodulelib.utils.OnSystemRefresh;

public interface SystemRefresh {
    void refreshQuickButtons();

    void refreshEventLog();

    void setIfHAShouldBeRefreshed(boolean isHAShouldBeRefreshed);

    void refreshHADevices(Context context);

    void startAutoStatusRefresh(Context context);

    boolean isAutoRefreshRunning();

    void stopAutoStatusRefresh();

    void setRefreshingQuickButtonsDisabled(boolean isRefreshingQuickButtonsDisabled);

    void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel);

    void addOnSystemRefreshListener(OnSystemRefresh listener);

    void removeOnSystemRefreshListener(OnSystemRefresh listener);

    void onSystemRefresh(String event);
}
