/*
 * Offers static init, debug-mode, resume, pause and configure hooks whose bodies are all empty, so
 * calling them has no effect. configureJPush reads BuildConfig.IS_CHINA but does nothing in either
 * case.
 */
package com.fendavel.irisco.pushnotifications;

import android.app.Application;
import android.content.Context;

import com.fendavel.irisco.BuildConfig;

public class JpushDummy {

  public static final String TAG = "JpushDummy";

  public static void init(Application context) {
  }

  public static void setDebugMode(boolean b) {
  }

  public static void onResume(Context context) {

  }

  public static void onPause(Context context) {

  }

  public static void configureJPush(Context context) {
    if (BuildConfig.IS_CHINA) {


    }
  }
}
