/*
 * Downloads through the service, from the stand-in media host on the loopback address: a full
 * transfer with its completion notice, a pause and resume, two connections, and the failures of
 * a plain and of a scheduled start. The service is started as Android would, from the intent that
 * the module asked for.
 */
package com.telnorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.telnorio.stubs.MediaFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  final Application app = RuntimeEnvironment.getApplication();
  ReactTestSupport rn;
  DownloadModule module;
  MediaFileServer server;
  byte[] film = new byte[600_000];

  @Before
  public void setUp() throws Exception {
    ReactTestSupport.restartProcess();
    rn = new ReactTestSupport(null);
    module = new DownloadModule(rn.context);
    File root = new File(app.getCacheDir(), "host");
    root.mkdirs();
    new Random(7).nextBytes(film);
    Files.write(new File(root, "film.mp4").toPath(), film);
    server = MediaFileServer.start(root);
  }

  @After
  public void tearDown() {
    server.close();
    rn.close();
  }

  /** Adds an item as JS would, for a file on the host, starting at the given time (0 = now). */
  DownloadItem add(String id, String name, long at) {
    JavaOnlyMap data = JavaOnlyMap.of("id", id, "url", server.url(name), "fileName", id);
    if (at > 0) data.putDouble("scheduledAt", at);
    module.addDownload(data, mock(Promise.class));
    return DownloadModule.downloads.get(id);
  }

  /** Plays Android: starts the service that the app asked for. */
  ShadowService start() {
    return shadowOf(Robolectric.buildService(DownloadService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get());
  }

  /** Waits for a condition, running what the service posts to the main thread. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 3000; i++) {
      boolean d = done.getAsBoolean();
      shadowOf(Looper.getMainLooper()).idle();
      if (d) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }

  /** Starts the service and waits until it has drained the queue and stopped itself. */
  void runService() throws InterruptedException {
    await(start()::isStoppedBySelf);
  }

  void assertDownloaded(DownloadItem it) throws Exception {
    assertEquals("completed", it.status);
    assertArrayEquals(film, Files.readAllBytes(new File(it.filePath).toPath()));
    assertEquals(100, it.progress);
    assertEquals(film.length, it.totalBytes);
  }

  @Test
  public void anAddedDownloadIsFetchedWhole() throws Exception {
    // Slowed down so the progress notice is still up when it is checked.
    server.throttleMs = 5;
    DownloadItem it = add("a", "film.mp4", 0);
    ShadowService service = start();
    assertEquals(DownloadModule.NOTIF_SERVICE_ID, service.getLastForegroundNotificationId());
    assertEquals(DownloadModule.CHANNEL_PROGRESS,
        service.getLastForegroundNotification().getChannelId());
    server.throttleMs = 0;
    await(service::isStoppedBySelf);
    assertDownloaded(it);
    verify(rn.events).emit(eq("DL_STATUS"), argThat(m -> "completed".equals(
        ((ReadableMap) m).getString("status")) && m.toString().contains(it.filePath)));
    Notification done = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(DownloadModule.NOTIF_DONE_BASE + Math.abs("a".hashCode()) % 1000);
    assertEquals(DownloadModule.CHANNEL_COMPLETE, done.getChannelId());
  }

  @Test
  public void aPausedDownloadResumesIntoAnEqualFile() throws Exception {
    server.throttleMs = 10;
    DownloadItem it = add("a", "film.mp4", 0);
    ShadowService first = start();
    await(() -> it.bytesWritten > 0);
    module.pauseDownload("a", mock(Promise.class));
    await(first::isStoppedBySelf);
    assertEquals("paused", it.status);
    long kept = it.bytesWritten;
    assertTrue(kept > 0 && kept < film.length && new File(it.filePath).length() >= kept);
    // The host's first bytes change: only a resume from the kept ones still gives the film.
    byte[] changed = film.clone();
    Arrays.fill(changed, 0, (int) kept, (byte) 0);
    Files.write(new File(app.getCacheDir(), "host/film.mp4").toPath(), changed);
    server.throttleMs = 0;
    module.resumeDownload("a", mock(Promise.class));
    runService();
    assertDownloaded(it);
  }

  @Test
  public void twoConnectionsGiveAnEqualFile() throws Exception {
    DownloadModule.connectionsPerFile = 2;
    DownloadItem it = add("a", "film.mp4", 0);
    runService();
    assertDownloaded(it);
    assertEquals(2, server.requests.get());
  }

  @Test
  public void sequentialTakesOneItemAtATimeAndNoticesCanBeOff() throws Exception {
    DownloadModule.sequential = true;
    DownloadModule.notifyOnComplete = false;
    server.throttleMs = 5;
    DownloadItem a = add("a", "film.mp4", 0), b = add("b", "film.mp4", 0);
    ShadowService service = start();
    await(() -> a.bytesWritten > 0);
    assertEquals("queued", b.status);
    server.throttleMs = 0;
    await(service::isStoppedBySelf);
    assertDownloaded(a);
    assertDownloaded(b);
    assertTrue(a.completedAt <= b.completedAt);
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  @Test
  public void aMissingFileFailsAndAFailedScheduledStartIsScheduledAgain() throws Exception {
    DownloadItem plain = add("a", "gone.mp4", 0);
    DownloadItem timed = add("b", "gone.mp4", System.currentTimeMillis() + 1_000);
    module.kickQueue(mock(Promise.class));
    runService();
    assertEquals("failed", plain.status);
    assertEquals("HTTP 404", plain.error);
    assertEquals("scheduled", timed.status);
    assertEquals(1, timed.scheduleRetries);
    assertTrue(timed.scheduledAt > System.currentTimeMillis());
    assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
  }
}
