/*
 * Moves scheduled downloads into the queue once their time arrives, and keeps one alarm armed for
 * the next one still waiting. The alarm broadcast leads to fireDue, which flips due entries while
 * holding the shared downloads lock. It then persists and announces them, calls reschedule to
 * re-arm from what remains, and tries to start the download service. If that start throws, a
 * notification asks the user to tap to begin. Both entry points are synchronized on the class and
 * take the downloads lock only while scanning.
 */
package com.telnorio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Timed-download scheduling. A "scheduled" entry waits until its scheduledAt
 * epoch ms, then is moved to the queue and the download service is started.
 * A single AlarmManager alarm is armed for the earliest scheduled entry.
 */
public final class DownloadScheduler {
  /**
   * The receiver compares against this constant, and alarmIntent sets it, so only this alarm's
   * broadcast triggers fireDue.
   */
  static final String ACTION_FIRE = "com.telnorio.DOWNLOAD_SCHEDULE_FIRE";
  // A scheduled entry due within this window is treated as already due.
  private static final long DUE_SLACK_MS = 5000;
  // Minimum delay from now when arming the alarm, so a due time already in
  // the past is not armed for the past.
  private static final long MIN_DELAY_MS = 3000;

  /**
   * A fixed request code makes every alarmIntent call return the same PendingIntent, so cancel or
   * a new set replaces the one alarm instead of adding another.
   */
  private static final int REQ_ALARM = 7311;
  /**
   * Serves as both the notification id and the request code of its tap intent, so a repeat notice
   * replaces the last one and cancelWaitingNotif removes it.
   */
  private static final int NOTIF_WAITING_ID = 9050;

  private DownloadScheduler() {}

  /** API 31+ gates exact alarms behind a user setting; without it callers
   * fall back to inexact delivery. */
  static boolean canScheduleExact(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // A missing AlarmManager counts as no exact-alarm permission.
    return am != null && am.canScheduleExactAlarms();
  }

  private static PendingIntent alarmIntent(Context context) {
    Intent i = new Intent(context, DownloadAlarmReceiver.class);
    i.setAction(ACTION_FIRE);
    return PendingIntent.getBroadcast(
        context,
        REQ_ALARM,
        i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Arm (or disarm) the single alarm for the earliest scheduled entry. */
  static synchronized void reschedule(Context context) {
    // Loads entries before the scan, as fireDue does, so the map is filled before it is read.
    DownloadModule.ensureLoaded(context);
    long earliest = Long.MAX_VALUE;
    synchronized (DownloadModule.downloads) {
      for (DownloadItem it : DownloadModule.downloads.values()) {
        // Entries at 0 or below are ignored. Example: scheduled times 9000 and 5000 leave earliest
        // at 5000.
        if ("scheduled".equals(it.status) && it.scheduledAt > 0 && it.scheduledAt < earliest) {
          earliest = it.scheduledAt;
        }
      }
    }
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = alarmIntent(context);
    // Nothing scheduled remains, so any armed alarm is cancelled rather than left to fire with
    // nothing due.
    if (earliest == Long.MAX_VALUE) {
      am.cancel(pi);
      return;
    }
    // Example: an entry two minutes overdue is armed for now plus 3000, so it fires three seconds
    // out; an entry an hour ahead keeps its own time.
    long at = Math.max(earliest, System.currentTimeMillis() + MIN_DELAY_MS);
    try {
      // Setting an exact alarm can throw SecurityException; fall back to
      // inexact delivery in that case.
      if (canScheduleExact(context)) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      }
    } catch (SecurityException e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  /** Flip every due scheduled entry to queued, persist, re-arm, and drain the
   * queue — or tell the user why nothing is downloading yet. */
  static synchronized void fireDue(Context context, boolean checkNotificationGate) {
    DownloadModule.ensureLoaded(context);
    long now = System.currentTimeMillis();
    List<DownloadItem> started = new ArrayList<>();
    synchronized (DownloadModule.downloads) {
      for (DownloadItem it : DownloadModule.downloads.values()) {
        if (!"scheduled".equals(it.status)) continue;
        // Example: with now at 100000, an entry at 104000 falls inside the 5000 slack and fires
        // now, while one at 106000 waits for the next alarm.
        if (it.scheduledAt > now + DUE_SLACK_MS) continue;
        it.status = "queued";
        // Zeroing scheduledAt drops the entry from later reschedule scans, and fromSchedule
        // records that the start was timed.
        it.scheduledAt = 0;
        it.fromSchedule = true;
        // Clear stale control flags and any previous error.
        it.pauseRequested = false;
        it.cancelRequested = false;
        it.error = null;
        started.add(it);
      }
    }
    // Persist and emit only when something changed. The status event is skipped when getInstance
    // returns null.
    if (!started.isEmpty()) {
      DownloadModule.persist(context);
      DownloadModule inst = DownloadModule.getInstance();
      if (inst != null) {
        for (DownloadItem it : started) {
          inst.emitStatus(it.id, "queued", null, null);
        }
      }
    }
    // Re-arm the alarm for the next scheduled entry before draining the queue.
    reschedule(context);
    // Checks every queued entry, not just those fired here, so earlier queued items also start the
    // service even when nothing came due.
    if (!hasQueued()) return;
    if (startService(context)) return;
    // The waiting notice appears only when the service start failed, the caller asked for the
    // gate, and this call fired at least one entry.
    if (checkNotificationGate && !started.isEmpty()) {
      showWaitingNotif(context, started.size());
    }
  }

  /**
   * Takes the downloads lock itself because fireDue calls it after releasing that lock.
   */
  static boolean hasQueued() {
    synchronized (DownloadModule.downloads) {
      for (DownloadItem it : DownloadModule.downloads.values()) {
        if ("queued".equals(it.status)) return true;
      }
      return false;
    }
  }

  /** Start the download service to drain the queue. Returns false when
   * starting the service throws (e.g. a background-start restriction). */
  static boolean startService(Context context) {
    try {
      Intent i = new Intent(context, DownloadService.class);
      i.putExtra("action", "PROCESS_QUEUE");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From API 26 a background start must go through startForegroundService; a refused start
        // throws and is reported as false.
        context.startForegroundService(i);
      } else {
        context.startService(i);
      }
      // A successful start removes any earlier waiting notice.
      cancelWaitingNotif(context);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void showWaitingNotif(Context context, int count) {
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // From API 33 posting needs the user's notification grant; without it the notice is silently
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) return;
    // Called before posting to the completion channel used below.
    DownloadModule.createChannels(context);
    // Tapping opens the app's downloader screen through its deep link, limited to this package;
    // the flags reuse an existing activity instead of stacking a new one.
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("telnorio://downloader"));
    open.setPackage(context.getPackageName());
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(
        context, NOTIF_WAITING_ID, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The count is put in front only when more than one entry fired; the rest of the text is the
    // same in both branches.
    String text = count > 1
        ? count + " \u062f\u0627\u0646\u0644\u0648\u062f \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc\u200c\u0634\u062f\u0647 \u0622\u0645\u0627\u062f\u0647 \u0634\u0631\u0648\u0639 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0634\u0631\u0648\u0639 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f."
        : "\u062f\u0627\u0646\u0644\u0648\u062f \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc\u200c\u0634\u062f\u0647 \u0622\u0645\u0627\u062f\u0647 \u0634\u0631\u0648\u0639 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0634\u0631\u0648\u0639 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f.";
    // Auto-cancel clears the notice on tap, and high priority sets its importance on versions
    // before channels.
    nm.notify(
        NOTIF_WAITING_ID,
        new NotificationCompat.Builder(context, DownloadModule.CHANNEL_COMPLETE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("\u0632\u0645\u0627\u0646 \u062f\u0627\u0646\u0644\u0648\u062f \u0631\u0633\u06cc\u062f")
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build());
  }

  private static void cancelWaitingNotif(Context context) {
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(NOTIF_WAITING_ID);
  }
}
