package com.fendavel.irisco.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives a GCM message and hands it to GcmIntentService while holding a wake lock, so the phone
 * stays awake until the service has shown the notification; the service releases the lock with
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

  private static final String EXTRA_WAKE_LOCK_ID = "com.fendavel.irisco.pushnotifications.wakelockid";
  private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
  private static final SparseArray<PowerManager.WakeLock> sWakeLocks = new SparseArray<>();
  private static int sNextId = 1;

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
    synchronized (sWakeLocks) {
      int id = sNextId++;
      service.putExtra(EXTRA_WAKE_LOCK_ID, id);
      if (context.startService(service) == null) {
        return;
      }
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "irisco:gcm");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
      sWakeLocks.put(id, wakeLock);
    }
  }

  /**
   * Releases the wake lock taken for this intent; false when the intent carried none (or it was
   * released already).
   */
  public static boolean completeWakefulIntent(Intent intent) {
    int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
    if (id == 0) {
      return false;
    }
    synchronized (sWakeLocks) {
      PowerManager.WakeLock wakeLock = sWakeLocks.get(id);
      if (wakeLock == null) {
        return false;
      }
      wakeLock.release();
      sWakeLocks.remove(id);
      return true;
    }
  }
}
