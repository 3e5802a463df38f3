/*
 * The download manager's calls that need no transfer: settings, schedules and their alarm,
 * kickQueue, the queue controls, the list after a restart, opening a file with an app, the folder
 * picker, and the battery-optimisation and exact-alarm calls.
 */
package com.telnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests the download module through its promise calls, with no transfer running. Each test starts
 * after ReactTestSupport.restartProcess, with a new module bound to a freshly built activity.
 * resolved and rejected wrap a call in a mock promise and return its value or check its rejection.
 * Tests read, and at times set, DownloadModule.downloads directly to reach states such as
 * downloading. Side effects are checked through Robolectric shadows: started services, scheduled
 * alarms, started activities, and the events recorded on rn.events.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Activity activity;
  /**
   * Closed in tearDown; its events mock records what the module emits to JavaScript.
   */
  private ReactTestSupport rn;
  private DownloadModule module;

  @Before
  public void setUp() throws Exception {
    // Runs before the new module is built; the settings test repeats the same pair to read saved
    // settings back.
    ReactTestSupport.restartProcess();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    rn = new ReactTestSupport(activity);
    module = new DownloadModule(rn.context);
  }

  @After
  public void tearDown() {
    rn.close();
  }

  @SuppressWarnings("unchecked")
  private static <T> T resolved(Consumer<Promise> call) {
    Promise p = mock(Promise.class);
    call.accept(p);
    ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
    verify(p).resolve(value.capture());
    return (T) value.getValue();
  }

  /**
   * Code and message must match exactly, including the module's Persian texts.
   */
  private static void rejected(Consumer<Promise> call, String code, String message) {
    Promise p = mock(Promise.class);
    call.accept(p);
    verify(p).reject(code, message);
  }

  private ReadableMap add(String id, long scheduledAt) {
    JavaOnlyMap data = JavaOnlyMap.of("id", id, "url", "http://localhost/" + id,
        "fileName", "Ep 1: " + id, "postTitle", "Title");
    // scheduledAt is sent only when positive, so 0 adds an unscheduled item.
    if (scheduledAt > 0) data.putDouble("scheduledAt", scheduledAt);
    return resolved(p -> module.addDownload(data, p));
  }

  /**
   * Reads straight from the static map; an unknown id throws a NullPointerException.
   */
  private static String status(String id) {
    return DownloadModule.downloads.get(id).status;
  }

  private ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  @Test
  public void settingsAreSavedReadBackAndUsedForNewItems() throws Exception {
    // The folder does not exist beforehand; the next assertion checks that saveSettings created
    // it.
    String dir = new File(app.getFilesDir(), "picked").getPath();
    resolved(p -> module.saveSettings(JavaOnlyMap.of("connectionsPerFile", 3, "sequential", true,
        "downloadPath", dir, "notifyOnComplete", false, "saveToGallery", true), p));
    assertTrue(new File(dir).isDirectory());
    // After the restart the new module must get the settings back from what was saved.
    ReactTestSupport.restartProcess();
    module = new DownloadModule(rn.context);
    ReadableMap s = resolved(p -> module.getSettings(p));
    assertEquals(3, s.getInt("connectionsPerFile"));
    assertTrue(s.getBoolean("sequential"));
    assertEquals(dir, s.getString("downloadPath"));
    assertFalse(s.getBoolean("notifyOnComplete"));
    assertTrue(s.getBoolean("saveToGallery"));
    // Worked example: fileName "Ep 1: a" turns into "Ep 1_ a.mp4" under the saved folder, with the
    // colon replaced by an underscore and .mp4 appended.
    assertEquals(dir + "/Ep 1_ a.mp4", add("a", 0).getString("filePath"));
  }

  @Test
  public void scheduleDownloadArmsTheAlarmAndRefusesPastUnknownAndBusyItems() {
    add("a", 0);
    // One hour ahead, so the time is valid.
    long at = System.currentTimeMillis() + 3_600_000;
    ReadableMap item = resolved(p -> module.scheduleDownload("a", at, p));
    assertEquals("scheduled", item.getString("status"));
    // The alarm fires at exactly the requested time.
    assertEquals(at, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    // One millisecond in the past is refused as PAST; the unknown id b is tried with the valid
    // time, so only NOT_FOUND applies.
    rejected(p -> module.scheduleDownload("a", System.currentTimeMillis() - 1, p),
        "PAST", "زمان گذشته است");
    rejected(p -> module.scheduleDownload("b", at, p), "NOT_FOUND", "دانلود پیدا نشد");
    // Set by hand to reach the downloading state without a transfer.
    DownloadModule.downloads.get("a").status = "downloading";
    rejected(p -> module.scheduleDownload("a", at, p), "BUSY", "این دانلود قابل زمان‌بندی نیست");
  }

  @Test
  public void theAlarmQueuesTheDueItemAndStartsTheService() {
    // Two seconds ahead: adding arms an alarm and starts no service yet.
    add("a", System.currentTimeMillis() + 2_000);
    assertNull(shadowOf(app).getNextStartedService());
    // Fired by hand, then the main looper is idled to run the work the alarm posts.
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("queued", status("a"));
    // DownloadService reads fromSchedule to retry a failed scheduled start up to three times
    // instead of failing it.
    assertTrue(DownloadModule.downloads.get("a").fromSchedule);
    verify(rn.events).emit(eq("DL_STATUS"),
        argThat(m -> "queued".equals(((ReadableMap) m).getString("status"))));
    assertEquals("PROCESS_QUEUE", shadowOf(app).getNextStartedService().getStringExtra("action"));
    // The alarm is consumed and none is left armed.
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void kickQueueStartsTheServiceForQueuedItems() {
    add("a", 0);
    // Drops the service start made by addDownload, so the next check sees only kickQueue's.
    shadowOf(app).clearStartedServices();
    resolved(p -> module.kickQueue(p));
    assertEquals("PROCESS_QUEUE", shadowOf(app).getNextStartedService().getStringExtra("action"));
  }

  @Test
  public void aQueuedItemIsPausedResumedAndRemoved() {
    add("a", 0);
    resolved(p -> module.pauseDownload("a", p));
    assertEquals("paused", status("a"));
    verify(rn.events).emit(eq("DL_STATUS"),
        argThat(m -> "paused".equals(((ReadableMap) m).getString("status"))));
    // Same reason: only resumeDownload's start must be counted.
    shadowOf(app).clearStartedServices();
    resolved(p -> module.resumeDownload("a", p));
    assertEquals("queued", status("a"));
    assertNotNull(shadowOf(app).getNextStartedService());
    resolved(p -> module.removeDownload("a", false, p));
    // After removal the list is empty.
    assertEquals(0, ((ReadableArray) resolved(p -> module.getDownloads(p))).size());
  }

  @Test
  public void downloadsSurviveARestartInOrderWithARunningOneAsPaused() throws Exception {
    add("a", 0);
    add("b", System.currentTimeMillis() + 60_000);
    // Marks a as running by hand; once saved and reloaded, it comes back as paused because its
    // transfer did not survive.
    DownloadModule.downloads.get("a").status = "downloading";
    DownloadModule.persist(app);
    ReactTestSupport.restartProcess();
    ReadableArray list = resolved(p -> new DownloadModule(rn.context).getDownloads(p));
    assertEquals(2, list.size());
    // The reloaded list keeps the order the items were added in.
    assertEquals("a", list.getMap(0).getString("id"));
    assertEquals("paused", list.getMap(0).getString("status"));
    assertEquals("scheduled", list.getMap(1).getString("status"));
  }

  @Test
  public void openFileWithHandsTheFileToTheAppThroughTheFileProvider() throws Exception {
    // FileProvider keeps the folders of the first app it served; each test has its own.
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    // Placed in the module's default download folder.
    File film = new File(DownloadModule.defaultDownloadPath(app), "film.mp4");
    film.getParentFile().mkdirs();
    Files.write(film.toPath(), new byte[] {1, 2, 3});
    ComponentName player = new ComponentName("org.player", "org.player.Play");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("video/*");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

    assertEquals(true, resolved(p -> module.openFileWith("org.player", film.getPath(), p)));
    Intent view = shadowOf(activity).getNextStartedActivity();
    // The file is handed over as a content URI from the app's FileProvider with a read grant, not
    // as a file path.
    assertEquals("content", view.getData().getScheme());
    assertEquals("com.telnorio.fileprovider", view.getData().getAuthority());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("org.player", view.getPackage());
    // org.other is not installed, so App not found; the second call uses a path that does not
    // exist.
    rejected(p -> module.openFileWith("org.other", film.getPath(), p), "ERR", "App not found");
    rejected(p -> module.openFileWith("", film.getPath() + ".x", p), "ERR", "File not found");
  }

  @Test
  public void pickDownloadFolderResolvesThePickedTreeOrRejectsACancel() {
    Promise picked = mock(Promise.class);
    module.pickDownloadFolder(picked);
    // The picker is started for a result; the test answers through the React context's
    // onActivityResult with the same request code.
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    // A primary:Movies/Telno tree must resolve to the external storage path plus /Movies/Telno.
    Uri tree = DocumentsContract.buildTreeDocumentUri(
        "com.android.externalstorage.documents", "primary:Movies/Telno");
    rn.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
        new Intent().setData(tree));
    verify(picked).resolve(
        Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/Telno");

    Promise cancelled = mock(Promise.class);
    module.pickDownloadFolder(cancelled);
    // A cancel with no data intent rejects with CANCELLED.
    rn.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_CANCELED, null);
    verify(cancelled).reject("CANCELLED", "cancelled");
  }

  @Test
  public void batteryAndExactAlarmCallsReportAndOpenTheSystemScreens() {
    // Robolectric starts with the app not exempt; the shadow then turns the exemption on.
    assertEquals(false, resolved(p -> module.isIgnoringBatteryOptimizations(p)));
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertEquals(true, resolved(p -> module.isIgnoringBatteryOptimizations(p)));
    // The request resolves true and opens the settings screen with package:com.telnorio as its
    // data.
    assertEquals(true, resolved(p -> module.requestIgnoreBatteryOptimizations(p)));
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:com.telnorio", request.getDataString());

    // With exact alarms off, the check returns false; the settings screen is started from the
    // application, not the activity.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals(false, resolved(p -> module.canScheduleExactAlarms(p)));
    assertEquals(true, resolved(p -> module.openExactAlarmSettings(p)));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        shadowOf(app).getNextStartedActivity().getAction());
  }
}
