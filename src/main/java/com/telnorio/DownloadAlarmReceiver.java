/*
 * Handles the schedule alarm broadcast: a null intent or any other action is ignored, otherwise
 * due scheduled downloads fire with the notification gate on, and any failure is swallowed.
 */
package com.telnorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !DownloadScheduler.ACTION_FIRE.equals(intent.getAction())) return;
    try {
      DownloadScheduler.fireDue(context.getApplicationContext(), true);
    } catch (Exception ignored) {
    }
  }
}
