/*
 * Foreground service that drains the download queue. Each start takes the queued items of
 * DownloadModule.downloads in map order (one at a time when sequential is set, else side by side),
 * marks them downloading under the map's lock and fetches each on its own thread over HTTP into
 * its filePath: it resumes from bytesWritten with a Range request, and splits what is left over
 * connectionsPerFile ranged connections when the server takes ranges. Item changes go to JS
 * through the module's emit helpers, posted to the main thread in the order they happen; without
 * a module (an alarm start while the app is closed) they are only persisted. The service stops
 * itself once nothing is queued or downloading.
 */
package com.telnorio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DownloadService extends Service {
  // A failed scheduled start is put back this much later, at most MAX_SCHEDULE_RETRIES times.
  private static final long RETRY_DELAY_MS = 60_000;
  private static final int MAX_SCHEDULE_RETRIES = 3;
  // Progress events, speed and the notice are refreshed at most this often per item.
  private static final long TICK_MS = 500;

  private final Handler main = new Handler(Looper.getMainLooper());
  // Items this service is downloading, and the latest start id; both under the downloads lock.
  private int active;
  private int lastStartId;

  /** One item's transfer: connection k writes from pos[k] up to end[k] (exclusive). */
  private static final class Job {
    final DownloadItem it;
    final FileChannel ch;
    final long[] pos, end;
    volatile Exception error;
    long tickAt = System.currentTimeMillis(), tickBytes;

    Job(DownloadItem it, FileChannel ch, int parts) {
      this.it = it; this.ch = ch; pos = new long[parts]; end = new long[parts];
    }
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DownloadModule.createChannels(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(DownloadModule.NOTIF_SERVICE_ID, notice(null),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(DownloadModule.NOTIF_SERVICE_ID, notice(null));
    }
    DownloadModule.ensureLoaded(this);
    synchronized (DownloadModule.downloads) { lastStartId = startId; }
    drain();
    return START_NOT_STICKY;
  }

  /** Starts each queued item that may start now; stops the service when none is running. */
  private void drain() {
    synchronized (DownloadModule.downloads) {
      for (DownloadItem it : DownloadModule.downloads.values()) {
        if (DownloadModule.sequential && active > 0) break;
        if (!"queued".equals(it.status)) continue;
        it.status = "downloading";
        active++;
        new Thread(() -> run(it), "download-" + it.id).start();
      }
      if (active > 0) return;
      stopForeground(STOP_FOREGROUND_REMOVE);
      // A start that came after the latest one seen keeps the service alive.
      stopSelf(lastStartId);
    }
  }

  private void run(DownloadItem it) {
    emit(it, null);
    boolean whole = false;
    String error = null;
    try {
      whole = fetch(it);
    } catch (Exception e) {
      error = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    // A removed item is left as it is, and nothing about it is sent.
    if (!it.cancelRequested) {
      if (whole) complete(it);
      else if (error != null) fail(it, error);
      else {
        synchronized (DownloadModule.downloads) { it.status = "paused"; it.speed = 0; }
        emit(it, null);
      }
    }
    synchronized (DownloadModule.downloads) { active--; }
    drain();
  }

  /** Returns true once the whole file is written, false when a pause stopped it first. */
  private boolean fetch(DownloadItem it) throws Exception {
    File file = new File(it.filePath);
    file.getParentFile().mkdirs();
    // Resumes only when the file still holds the bytes counted as written.
    long from = file.length() >= it.bytesWritten ? it.bytesWritten : 0;
    HttpURLConnection first = open(it.url, from, -1);
    // Anything but 206 sends the whole file, so it is written again from 0.
    int code = first.getResponseCode();
    if (code != 206) from = 0;
    boolean ranges = code == 206 || "bytes".equals(first.getHeaderField("Accept-Ranges"));
    long len = first.getContentLengthLong(), total = len < 0 ? -1 : from + len;
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      // Bytes past the resume point are not trusted; a start from 0 drops an older file.
      raf.setLength(from);
      int parts = ranges && total > from
          ? (int) Math.min(Math.max(DownloadModule.connectionsPerFile, 1), total - from) : 1;
      Job j = new Job(it, raf.getChannel(), parts);
      long step = (total - from) / parts;
      for (int k = 0; k < parts; k++) {
        j.pos[k] = from + k * step;
        j.end[k] = k < parts - 1 ? j.pos[k] + step : total < 0 ? Long.MAX_VALUE : total;
      }
      synchronized (DownloadModule.downloads) {
        it.totalBytes = Math.max(total, 0); it.bytesWritten = from; j.tickBytes = from;
      }
      Thread[] more = new Thread[parts - 1];
      for (int k = 1; k < parts; k++) {
        final int part = k;
        (more[k - 1] = new Thread(() -> copy(j, part, null))).start();
      }
      copy(j, 0, first);
      for (Thread t : more) t.join();
      // The file is sound up to the first part that is not finished.
      long safe = j.pos[parts - 1];
      for (int k = parts - 1; k >= 0; k--) if (j.pos[k] < j.end[k]) safe = j.pos[k];
      synchronized (DownloadModule.downloads) { it.bytesWritten = safe; }
      if (j.error != null) throw j.error;
      boolean whole = total < 0 ? !it.pauseRequested : safe == total;
      if (!whole && !it.pauseRequested) throw new IOException("Connection closed early");
      return whole;
    }
  }

  /** Copies connection k's part into the file until it ends, the item pauses or a part fails. */
  private void copy(Job j, int k, HttpURLConnection c) {
    try {
      if (c == null) {
        c = open(j.it.url, j.pos[k], j.end[k] - 1);
        if (c.getResponseCode() != 206) throw new IOException("HTTP " + c.getResponseCode());
      }
      InputStream in = c.getInputStream();
      byte[] buf = new byte[64 * 1024];
      int n;
      while (j.pos[k] < j.end[k] && !j.it.pauseRequested && j.error == null
          && (n = in.read(buf, 0, (int) Math.min(buf.length, j.end[k] - j.pos[k]))) > 0) {
        ByteBuffer b = ByteBuffer.wrap(buf, 0, n);
        while (b.hasRemaining()) j.ch.write(b, j.pos[k] + b.position());
        j.pos[k] += n;
        tick(j, n);
      }
    } catch (Exception e) {
      j.error = e;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Opens a GET from byte from (to byte to when not negative), failing on an HTTP error. */
  private static HttpURLConnection open(String url, long from, long to) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15_000);
    c.setReadTimeout(30_000);
    if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-" + (to < 0 ? "" : to));
    if (c.getResponseCode() >= 400) {
      c.disconnect();
      throw new IOException("HTTP " + c.getResponseCode());
    }
    return c;
  }

  private void tick(Job j, int n) {
    DownloadItem it = j.it;
    long now = System.currentTimeMillis();
    int progress;
    long written, total, speed;
    synchronized (DownloadModule.downloads) {
      it.bytesWritten += n;
      if (it.totalBytes > 0) it.progress = (int) (it.bytesWritten * 100 / it.totalBytes);
      if (now - j.tickAt < TICK_MS) return;
      it.speed = (it.bytesWritten - j.tickBytes) * 1000 / (now - j.tickAt);
      j.tickAt = now; j.tickBytes = it.bytesWritten;
      progress = it.progress; written = it.bytesWritten; total = it.totalBytes; speed = it.speed;
    }
    main.post(() -> {
      DownloadModule m = DownloadModule.getInstance();
      if (m != null) m.emitProgress(it.id, progress, written, total, speed);
    });
    nm().notify(DownloadModule.NOTIF_SERVICE_ID, notice(it));
  }

  private void complete(DownloadItem it) {
    // Exported before the status changes, so a completed item already has its galleryUri.
    if (DownloadModule.saveToGallery) it.galleryUri = GalleryExporter.export(this, it);
    synchronized (DownloadModule.downloads) {
      it.status = "completed"; it.progress = 100; it.speed = 0;
      it.totalBytes = it.bytesWritten; it.completedAt = System.currentTimeMillis();
    }
    emit(it, it.filePath);
    DownloadModule.showCompletionNotif(this, it);
  }

  private void fail(DownloadItem it, String error) {
    boolean retry;
    synchronized (DownloadModule.downloads) {
      // A timed start that fails waits for another try instead of failing.
      retry = it.fromSchedule && it.scheduleRetries < MAX_SCHEDULE_RETRIES;
      it.error = error; it.speed = 0;
      if (retry) {
        it.scheduleRetries++;
        it.status = "scheduled";
        it.scheduledAt = System.currentTimeMillis() + RETRY_DELAY_MS;
      } else {
        it.status = "failed";
      }
    }
    emit(it, null);
    if (retry) DownloadScheduler.reschedule(this);
  }

  /** Sends the item and its current status to JS, or only persists when no module exists. */
  private void emit(DownloadItem it, String filePath) {
    String status, error;
    synchronized (DownloadModule.downloads) { status = it.status; error = it.error; }
    main.post(() -> {
      DownloadModule m = DownloadModule.getInstance();
      if (m == null) { DownloadModule.persist(this); return; }
      m.emitItem(it);
      m.emitStatus(it.id, status, filePath, error);
    });
  }

  private Notification notice(DownloadItem it) {
    return new NotificationCompat.Builder(this, DownloadModule.CHANNEL_PROGRESS)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("در حال دانلود")
        .setContentText(it != null ? it.postTitle : null)
        .setProgress(100, it != null ? it.progress : 0, it == null || it.totalBytes <= 0)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build();
  }

  private NotificationManager nm() {
    return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
