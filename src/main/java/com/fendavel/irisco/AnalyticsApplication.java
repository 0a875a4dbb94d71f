package com.fendavel.irisco;

import android.app.Application;

/**
 * Base of the app's Application class (RiscoApplication). Callers use nothing of it beyond
 * android.app.Application itself.
 */
public class AnalyticsApplication extends Application {
}
