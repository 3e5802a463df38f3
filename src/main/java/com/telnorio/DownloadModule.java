/*
 * Exposes a native download manager to React Native JavaScript: it keeps an insertion-ordered,
 * in-memory map of download items and global settings in static fields, and mirrors both to
 * SharedPreferences as JSON. JS calls such as addDownload, pauseDownload or scheduleDownload
 * change an item's status string while holding a lock on that map. They then persist, and ask
 * DownloadScheduler to reschedule or start the service. Progress and results flow back to JS
 * through emitProgress, emitItem and emitStatus, which send device events. Because the state is
 * static, code without a module instance can call ensureLoaded and work on the same map; the
 * constructor records the latest instance for getInstance.
 */
package com.telnorio;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * پل ری‌اکت‌نیتیو برای مدیر دانلود: صف، زمان‌بندی، تنظیمات و رویدادها.
 */
public class DownloadModule extends ReactContextBaseJavaModule {

    /**
     * Name JS uses to find this module among the native modules; getName returns it.
     */
    static final String MODULE_NAME           = "BartarDownloadManager";
    /**
     * Channel id for ongoing progress notifications, created at low importance with no sound and
     * no vibration.
     */
    static final String CHANNEL_PROGRESS      = "dl_progress";
    /**
     * High-importance channel that showCompletionNotif posts to.
     */
    static final String CHANNEL_COMPLETE      = "dl_complete";
    static final int    NOTIF_SERVICE_ID      = 9001;
    /**
     * Completion notification ids are this base plus an id hash bucket of 0 to 999, so repeated
     * completions of one item reuse a single slot.
     */
    static final int    NOTIF_DONE_BASE       = 9100;

    /**
     * One preferences file holds both the item list and the settings, under two separate keys.
     */
    private static final String PREFS_NAME    = "BartarDownloads";
    /**
     * Key for the JSON array of all items, which persist always rewrites whole.
     */
    private static final String PREFS_ITEMS   = "items_v1";
    /**
     * Key for the settings JSON object that saveSettings writes and loadSettings reads.
     */
    private static final String PREFS_SETTINGS = "settings_v1";

    // ── Store ──────────────────────────────────────────────────
    static final Map<String, DownloadItem> downloads = new LinkedHashMap<>();

    // ── تنظیمات ────────────────────────────────────────────────
    static int     connectionsPerFile  = 1;
    static boolean sequential          = false;
    /**
     * Null until ensureLoaded fills it. Each item's file path is built from this value when the
     * item is added, so changing it later does not move existing items.
     */
    static String  downloadPath        = null;
    /**
     * When false, showCompletionNotif returns early without posting anything.
     */
    static boolean notifyOnComplete    = true;
    static boolean saveToGallery       = false;

    /**
     * Guards ensureLoaded so stored items are read once per process; it is read and written under
     * the downloads lock.
     */
    private static boolean itemsLoaded = false;

    /**
     * Most recently constructed module; stays null until the first construction.
     */
    private static DownloadModule instance;
    static DownloadModule getInstance() { return instance; }

    private final ReactApplicationContext ctx;
    /**
     * Request code that links onActivityResult back to pickDownloadFolder.
     */
    private static final int REQUEST_PICK_FOLDER = 9877;
    /**
     * At most one folder-picker promise waits here; it is cleared after being settled, so a stray
     * result is ignored.
     */
    private Promise pendingFolderPromise;

    // ── ثبت/بازیابی نمونه ──────────────────────────────────────
    public DownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.ctx = reactContext;
        // Recorded for getInstance; a later React context replaces it.
        instance = this;
        createChannels();
        // Loads persisted settings and items, unless an earlier construction in this process
        // already did.
        loadState();

        // Receives the result of the folder picker that pickDownloadFolder launches.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override public void onActivityResult(Activity a, int req, int res, Intent data) {
                // Ignores results with other request codes, and results that arrive when no picker
                // promise is waiting.
                if (req != REQUEST_PICK_FOLDER || pendingFolderPromise == null) return;
                if (res == Activity.RESULT_OK && data != null) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        // Keeps read and write access to the chosen tree across app restarts.
                        a.getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // A plain file path is returned when the tree can be mapped to one;
                        // otherwise the raw content URI string is returned.
                        String realPath = resolvePath(treeUri);
                        pendingFolderPromise.resolve(realPath != null ? realPath : treeUri.toString());
                    } else {
                        pendingFolderPromise.reject("ERR", "No URI");
                    }
                } else {
                    // Any result other than OK, including the user backing out, rejects with
                    // CANCELLED.
                    pendingFolderPromise.reject("CANCELLED", "cancelled");
                }
                // Cleared so a later result with the same code finds no promise.
                pendingFolderPromise = null;
            }
        });
    }

    @Override
    public String getName() { return MODULE_NAME; }

    // ── کانال‌های نوتیف ──────────────────────────────────────────
    private void createChannels() {
        createChannels(ctx);
    }

    /**
     * Static so that code without a module, such as showCompletionNotif, can make sure the
     * channels exist; creating a channel that already exists just keeps it.
     */
    static void createChannels(Context c) {
        // Notification channels exist only from API 26; on earlier versions the method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch1 = new NotificationChannel(
            CHANNEL_PROGRESS, "پیشرفت دانلود", NotificationManager.IMPORTANCE_LOW);
        // Turns off sound and vibration on this channel, so frequent progress updates stay silent.
        ch1.setSound(null, null); ch1.enableVibration(false);
        nm.createNotificationChannel(ch1);

        NotificationChannel ch2 = new NotificationChannel(
            CHANNEL_COMPLETE, "اتمام دانلود", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch2);
    }

    // ── بازیابی / ذخیره ستور ──────────────────────────────────
    private void loadState() {
        ensureLoaded(ctx);
    }

    /** ★ تنظیمات و آیتم‌ها را فقط یک بار از SharedPreferences می‌خونه. */
    static void ensureLoaded(Context c) {
        // Locks on the map itself, the same monitor that every reader and writer of downloads
        // uses.
        synchronized (downloads) {
            if (itemsLoaded) return;
            // The flag is set before reading, so a parse failure still marks the load as done and
            // is not attempted again.
            itemsLoaded = true;
            try {
                // تنظیمات اول، چون downloadPath پیش‌فرض بهش وابسته است
                loadSettings(c);
                // Falls back to the app-specific directory when no settings were saved, or when
                // the saved settings have no path.
                if (downloadPath == null || downloadPath.isEmpty()) {
                    downloadPath = defaultDownloadPath(c);
                }
                SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String json = sp.getString(PREFS_ITEMS, null);
                if (json != null) {
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        DownloadItem item = DownloadItem.fromJson(arr.getJSONObject(i));
                        // An item already in memory wins over a stored copy with the same id.
                        if (!downloads.containsKey(item.id)) downloads.put(item.id, item);
                    }
                }
            } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * Reads all five settings from the stored object, using the field initializers' defaults for
     * missing keys. With nothing stored, the fields keep their current values.
     */
    static void loadSettings(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String sj = sp.getString(PREFS_SETTINGS, null);
            if (sj == null) return;
            JSONObject s = new JSONObject(sj);
            connectionsPerFile = s.optInt("connectionsPerFile", 1);
            sequential         = s.optBoolean("sequential", false);
            downloadPath       = s.optString("downloadPath", null);
            notifyOnComplete   = s.optBoolean("notifyOnComplete", true);
            saveToGallery      = s.optBoolean("saveToGallery", false);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Takes a JSON snapshot of every item while holding the lock, then writes outside it. apply
     * writes in the background, and the latest call's array is the one that remains.
     */
    static void persist(Context c) {
        try {
            JSONArray arr = new JSONArray();
            synchronized (downloads) {
                for (DownloadItem item : downloads.values()) arr.put(item.toJson());
            }
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFS_ITEMS, arr.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }

    // ══════════════════════════════════════════════════════════
    // ReactMethods
    // ══════════════════════════════════════════════════════════

    @ReactMethod
    public void addDownload(ReadableMap data, Promise promise) {
        try {
            // The id from JS is the key used to detect duplicates; a missing id becomes an empty
            // string.
            String id  = str(data, "id");
            // scheduledAt arrives as epoch milliseconds in a double; an absent or null value means
            // start now.
            long   sAt = data.hasKey("scheduledAt") && !data.isNull("scheduledAt")
                ? (long) data.getDouble("scheduledAt") : 0L;
            long   now = System.currentTimeMillis();
            // Only a time strictly in the future schedules; a past or equal time is treated as an
            // immediate add.
            boolean isScheduled = sAt > now;

            // ★ جلوگیری از دابل‌دانلود: اگه id هست، در صورت نیاز فقط همون آیتم آپدیت می‌شه (بدون ساخت آیتم جدید)
            String doAction = null; // "start" | "schedule" | null
            DownloadItem existing = null;
            synchronized (downloads) {
                existing = downloads.get(id);
                // Adding an id that already exists never creates a second item. Failed, scheduled,
                // paused or queued items may be rescheduled, and failed or scheduled items may be
                // requeued. Downloading, completed or any other status is returned unchanged.
                if (existing != null) {
                    boolean wasFailed = "failed".equals(existing.status);
                    boolean wasScheduled = "scheduled".equals(existing.status);
                    boolean wasPaused = "paused".equals(existing.status);
                    boolean wasQueued = "queued".equals(existing.status);

                    if (isScheduled && (wasFailed || wasScheduled || wasPaused || wasQueued)) {
                        // A failed item starts again from zero; paused or queued items keep their
                        // progress and bytes.
                        if (wasFailed) { existing.progress = 0; existing.bytesWritten = 0; }
                        existing.status = "scheduled";
                        existing.scheduledAt = sAt;
                        existing.error = null; existing.fromSchedule = false; existing.scheduleRetries = 0;
                        doAction = "schedule";
                    } else if (!isScheduled && (wasFailed || wasScheduled)) {
                        if (wasFailed) { existing.progress = 0; existing.bytesWritten = 0; }
                        existing.status = "queued"; existing.scheduledAt = 0;
                        existing.error = null; existing.fromSchedule = false; existing.scheduleRetries = 0;
                        // A scheduled item added again for now goes back to the queue, and the
                        // service starts once the lock is released.
                        doAction = "start";
                    }
                }
            }

            // Side effects run outside the lock. The existing item is returned to JS whether or
            // not it changed.
            if (existing != null) {
                if (doAction != null) {
                    persist(ctx);
                    // The scheduler is told only after the change is persisted, so it sees the new
                    // status and time.
                    DownloadScheduler.reschedule(ctx);
                    if ("start".equals(doAction)) startService();
                }
                promise.resolve(toMap(existing));
                return;
            }

            DownloadItem item = new DownloadItem();
            item.id            = id;
            // Numeric fields default to 0 when the key is absent.
            item.postId        = data.hasKey("postId") ? data.getInt("postId") : 0;
            item.postTitle     = str(data, "postTitle");
            // postType defaults to movie; the other string fields default to an empty string.
            item.postType      = str(data, "postType", "movie");
            item.thumbnail     = str(data, "thumbnail");
            item.seasonName    = str(data, "seasonName");
            item.seasonNumber  = data.hasKey("seasonNumber") ? data.getInt("seasonNumber") : 0;
            item.episodeName   = str(data, "episodeName");
            item.episodeNumber = data.hasKey("episodeNumber") ? data.getInt("episodeNumber") : 0;
            item.quality       = str(data, "quality");
            item.subdub        = str(data, "subdub");
            item.url           = str(data, "url");
            item.fileName      = str(data, "fileName");
            item.filesize      = str(data, "filesize");
            // The path is fixed when the item is added, as downloadPath plus the sanitized name
            // plus .mp4. For example, fileName 'Ep 1: Pilot' becomes 'Ep 1_ Pilot.mp4', and an
            // empty name becomes download.mp4.
            item.filePath      = downloadPath + "/" + sanitize(item.fileName) + ".mp4";
            item.status        = isScheduled ? "scheduled" : "queued";
            item.scheduledAt   = isScheduled ? sAt : 0L;
            item.addedAt       = System.currentTimeMillis();

            synchronized (downloads) { downloads.put(item.id, item); }
            persist(ctx);
            // Scheduled items wait for the scheduler; immediate ones start the service right away.
            if (isScheduled) {
                DownloadScheduler.reschedule(ctx);
            } else {
                startService();
            }
            promise.resolve(toMap(item));
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void pauseDownload(String id, Promise promise) {
        synchronized (downloads) {
            DownloadItem item = downloads.get(id);
            if (item != null) {
                // The flag is set for any status. For a downloading item only this flag changes
                // here, and its status is left as it is.
                item.pauseRequested = true;
                // آیتم queued/scheduled را بلافاصله pause می‌کنیم تا ترد بعدی شروعش نکند
                if ("queued".equals(item.status) || "scheduled".equals(item.status)) {
                    // A paused item keeps no scheduled time, so a later resume or reschedule
                    // starts from a clean slate.
                    item.status = "paused"; item.scheduledAt = 0;
                    persist(ctx);
                    // Only this direct pause emits a status event from this method; a running
                    // download gets no event here.
                    emit("DL_STATUS", statusMap(id, "paused", null, null));
                }
            }
        }
        // Rescheduling happens even when the id is unknown, and the promise always resolves.
        DownloadScheduler.reschedule(ctx);
        promise.resolve(null);
    }

    @ReactMethod
    public void resumeDownload(String id, Promise promise) {
        synchronized (downloads) {
            DownloadItem item = downloads.get(id);
            if (item != null) {
                item.pauseRequested = false; item.cancelRequested = false;
                // Resume clears both request flags and any error, and puts the item back in the
                // queue whatever its previous status was.
                item.status = "queued"; item.scheduledAt = 0; item.fromSchedule = false;
                item.scheduleRetries = 0; item.error = null;
                persist(ctx);
            }
        }
        DownloadScheduler.reschedule(ctx);
        // The service start is requested even when the id was not found.
        startService();
        promise.resolve(null);
    }

    /**
     * ★ زمانبندی یک دانلود موجود.
     * زمان باید حتما در آینده باشد؛ وگرنه reject.
     */
    @ReactMethod
    public void scheduleDownload(String id, double scheduledAt, Promise promise) {
        // JS numbers arrive as double epoch milliseconds; the cast drops any fraction.
        long t = (long) scheduledAt;
        long now = System.currentTimeMillis();
        // A time equal to now counts as past, which matches addDownload's strict test for the
        // future.
        if (t <= now) { promise.reject("PAST", "زمان گذشته است"); return; }
        DownloadItem item;
        synchronized (downloads) {
            item = downloads.get(id);
            if (item == null) { promise.reject("NOT_FOUND", "دانلود پیدا نشد"); return; }
            // Running or finished items cannot be scheduled; any other status, including paused,
            // can.
            if ("downloading".equals(item.status) || "completed".equals(item.status)) {
                promise.reject("BUSY", "این دانلود قابل زمان‌بندی نیست"); return;
            }
            // Failed items start again from zero when their time comes; paused ones keep the bytes
            // already written.
            if ("failed".equals(item.status)) { item.progress = 0; item.bytesWritten = 0; }
            item.status = "scheduled"; item.scheduledAt = t;
            item.error = null; item.fromSchedule = false; item.scheduleRetries = 0;
            // Clears earlier pause and cancel requests so they do not carry over into the
            // scheduled run.
            item.pauseRequested = false; item.cancelRequested = false;
        }
        persist(ctx);
        DownloadScheduler.reschedule(ctx);
        promise.resolve(toMap(item));
    }

    /** آیا برنامه از بهینه‌سازی باتری معاف است؟ (برای دانلود پس‌زمینه پایدار) */
    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise p) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager gives false. Any exception resolves true, the same answer an
            // exempt app would get.
            p.resolve(pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        } catch (Exception e) { p.resolve(true); }
    }

    /**
     * ★ دیالوگ معافیت باتری سیستم.
     * فالبک: لیست بهینه‌سازی باتری، سپس صفحه App info برای دستی کردن.
     */
    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise p) {
        final Uri pkgUri = Uri.parse("package:" + ctx.getPackageName());
        // Tried in order: the direct exemption prompt, then the general battery optimization list,
        // then the app details page.
        final Intent[] tries = new Intent[]{
            new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri),
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri),
        };
        Activity a = getCurrentActivity();
        for (Intent i : tries) {
            try {
                // With an activity, the screen opens in that activity's task. Otherwise the
                // application context needs NEW_TASK to start an activity.
                if (a != null) a.startActivity(i);
                else { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); }
                // Resolves true as soon as one intent starts, which means a screen opened, not
                // that the exemption was granted.
                p.resolve(true); return;
            } catch (Exception ex) { /* فالبک بعدی */ }
        }
        // Reached only when every intent failed to start.
        p.resolve(false);
    }

    @ReactMethod
    public void canScheduleExactAlarms(Promise p) {
        p.resolve(DownloadScheduler.canScheduleExact(ctx));
    }

    /**
     * صفحه مجوز «آلارم دقیق» سیستم را باز می‌کند (روی اندروید ۱۲+)؛
     * در نسخه‌های قدیمی‌تر صفحه تنظیمات اپ.
     */
    @ReactMethod
    public void openExactAlarmSettings(Promise p) {
        try {
            Intent intent;
            // Android 12 (API 31) and later have a dedicated settings screen for the exact alarm
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + ctx.getPackageName())
                );
            } else {
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName())
                );
            }
            // The application context has no task, so NEW_TASK is required to start an activity
            // from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(intent);
            } catch (Exception e1) {
                // فولبک: صفحه کلی تنظیمات اپ
                Intent fallback = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName())
                );
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If this fallback also throws, the outer catch resolves false.
                ctx.startActivity(fallback);
            }
            // True means a settings screen opened, not that the permission was granted.
            p.resolve(true);
        } catch (Exception e) {
            p.resolve(false);
        }
    }

    /** اجرای دستی صف دانلود‌های سررسیده */
    @ReactMethod
    public void kickQueue(Promise p) {
        // Errors from the scheduler are swallowed, so JS always gets null.
        try { DownloadScheduler.fireDue(ctx, false); } catch (Exception ignored) {}
        p.resolve(null);
    }

    @ReactMethod
    public void removeDownload(String id, boolean deleteFile, Promise promise) {
        DownloadItem removed;
        // The item is removed from the map first, so no later lookup can find it.
        synchronized (downloads) { removed = downloads.remove(id); }
        if (removed != null) {
            // The flags are set on the detached object, which other code may still hold a
            // reference to.
            removed.pauseRequested = true;
            removed.cancelRequested = true;
            // Deleting the file is handed to GalleryExporter, and happens only when JS asks for
            // it.
            if (deleteFile) GalleryExporter.deleteFile(ctx, removed);
            persist(ctx);
            DownloadScheduler.reschedule(ctx);
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getDownloads(Promise promise) {
        WritableArray arr = Arguments.createArray();
        synchronized (downloads) {
            // The map keeps insertion order, so JS receives loaded items first, then new ones in
            // the order they were added.
            for (DownloadItem item : downloads.values()) arr.pushMap(toMap(item));
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void saveSettings(ReadableMap s, Promise promise) {
        try {
            // Only keys present in the map change; the others keep their values, and the full set
            // is written back below.
            if (s.hasKey("connectionsPerFile"))  connectionsPerFile = s.getInt("connectionsPerFile");
            if (s.hasKey("sequential"))          sequential         = s.getBoolean("sequential");
            if (s.hasKey("notifyOnComplete"))    notifyOnComplete   = s.getBoolean("notifyOnComplete");
            if (s.hasKey("saveToGallery"))       saveToGallery      = s.getBoolean("saveToGallery");
            // A null path is ignored rather than clearing the setting. A new path's directory is
            // created right away, but items already added keep their old paths.
            if (s.hasKey("downloadPath") && !s.isNull("downloadPath")) {
                downloadPath = s.getString("downloadPath");
                new File(downloadPath).mkdirs();
            }
            // All five values are written, not just the changed ones, so the stored object always
            // matches the fields.
            JSONObject obj = new JSONObject();
            obj.put("connectionsPerFile", connectionsPerFile);
            obj.put("sequential",          sequential);
            obj.put("downloadPath",        downloadPath);
            obj.put("notifyOnComplete",    notifyOnComplete);
            obj.put("saveToGallery",       saveToGallery);
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .edit().putString(PREFS_SETTINGS, obj.toString()).apply();
            promise.resolve(null);
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void openFileWith(String packageName, String filePath, Promise promise) {
        try {
            Activity a = getCurrentActivity();
            if (a == null) { promise.reject("ERR", "No activity"); return; }
            File file = new File(filePath);
            if (!file.exists()) { promise.reject("ERR", "File not found"); return; }
            // Shares the file through the app's FileProvider authority (package name plus
            // .fileprovider), so the viewer receives a content URI instead of a file path.
            Uri uri = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null or empty package name lets the system pick any app that handles video.
            if (packageName != null && !packageName.isEmpty()) intent.setPackage(packageName);
            // Checked first, so a missing app leads to a rejection instead of an exception from
            // startActivity.
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                a.startActivity(intent); promise.resolve(true);
            } else { promise.reject("ERR", "App not found"); }
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void pickDownloadFolder(Promise promise) {
        Activity a = getCurrentActivity();
        if (a == null) { promise.reject("NO_ACTIVITY", "No activity"); return; }
        // Stored before launching the picker; the result listener in the constructor settles and
        // clears it.
        pendingFolderPromise = promise;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        a.startActivityForResult(intent, REQUEST_PICK_FOLDER);
    }

    @ReactMethod
    public void getSettings(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putInt("connectionsPerFile", connectionsPerFile);
        map.putBoolean("sequential",     sequential);
        // Before ensureLoaded has run, the default app-specific path is reported without being
        // stored.
        map.putString("downloadPath",    downloadPath != null ? downloadPath : defaultDownloadPath());
        map.putBoolean("notifyOnComplete", notifyOnComplete);
        map.putBoolean("saveToGallery",   saveToGallery);
        promise.resolve(map);
    }

    // ── RN EventEmitter ──────────────────────────────────────
    @ReactMethod public void addListener(String e)             {}
    /**
     * No-op hooks that the JS event emitter calls when listeners subscribe or unsubscribe; events
     * are sent whether or not anyone listens.
     */
    @ReactMethod public void removeListeners(Integer n)        {}

    // ── Emit helpers ──────────────────────────────────────────
    void emitProgress(String id, int progress, long written, long total, long speed) {
        // Skipped when the JS runtime is not active. Unlike item and status updates, progress is
        // not persisted.
        if (!ctx.hasActiveReactInstance()) return;
        WritableMap p = Arguments.createMap();
        p.putString("id",          id);
        p.putInt("progress",       progress);
        // Byte counts go to JS as doubles because the bridge has no long type.
        p.putDouble("bytesWritten", written);
        p.putDouble("totalBytes",  total);
        p.putDouble("speed",       speed);
        emit("DL_PROGRESS", p);
    }

    void emitItem(DownloadItem item) {
        // Saves the whole item list before each event, so stored state is never older than what JS
        // was told.
        persist(ctx);
        // emit on every call so UI always gets a full item update
        emit("DL_ITEM", toMap(item));
    }

    void emitStatus(String id, String status, String filePath, String error) {
        // Persists first as well. This method does not change the item, so the caller must already
        // have set the new status on it.
        persist(ctx);
        emit("DL_STATUS", statusMap(id, status, filePath, error));
    }

    // ── نوتیف اتمام ──────────────────────────────────────────
    static void showCompletionNotif(Context c, DownloadItem item) {
        // Static and context-based, so it works without a React instance. The global
        // notifyOnComplete switch is checked first.
        if (!notifyOnComplete) return;
        NotificationManager nm = (NotificationManager)
            c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On Android 13 and later, posting is skipped when the app's notifications are disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !nm.areNotificationsEnabled()) return;

        // Makes sure the completion channel exists before posting to it.
        createChannels(c);
        // Tapping the notice opens the app through its own deep link, pinned to this package.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("telnorio://downloader"));
        open.setPackage(c.getPackageName());
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the id hash reduced to 0 to 9999, so each item gets its own
        // PendingIntent unless two ids collide. FLAG_IMMUTABLE is required on Android 12 and
        // later.
        PendingIntent pi = PendingIntent.getActivity(c,
            Math.abs(item.id.hashCode()) % 10000, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The body is the post title, with ' · ' and the episode name appended for episodes; for
        // example, title X and episode E give 'X · E'.
        String body = item.postTitle;
        if (item.episodeName != null && !item.episodeName.isEmpty())
            body = body + " · " + item.episodeName;

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_COMPLETE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلود کامل شد ✓")
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFF30D158);

        // The same id always gives the same notification id, so completing an item again replaces
        // its earlier notice.
        nm.notify(NOTIF_DONE_BASE + Math.abs(item.id.hashCode()) % 1000, b.build());
    }

    // ── سرویس ────────────────────────────────────────────────
    private void startService() {
        DownloadScheduler.startService(ctx);
    }

    // ── ارسال رویداد به JS ────────────────────────────────────
    private void emit(String event, WritableMap params) {
        // Events are dropped, not queued, while no JS instance is active.
        if (!ctx.hasActiveReactInstance()) return;
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(event, params);
    }

    // ── Helpers ───────────────────────────────────────────────
    private static WritableMap statusMap(
        String id, String status, String filePath, String error
    ) {
        // Optional fields are left out entirely rather than sent as null.
        WritableMap m = Arguments.createMap();
        m.putString("id", id);
        m.putString("status", status);
        if (filePath != null) m.putString("filePath", filePath);
        if (error    != null) m.putString("error", error);
        return m;
    }

    /**
     * Every string goes through orEmpty, so JS sees empty strings instead of nulls. Times are epoch
     * milliseconds and sizes are byte counts, both sent as doubles.
     */
    static WritableMap toMap(DownloadItem item) {
        WritableMap m = Arguments.createMap();
        m.putString("id",           orEmpty(item.id));
        m.putInt("postId",           item.postId);
        m.putString("postTitle",     orEmpty(item.postTitle));
        m.putString("postType",      orEmpty(item.postType));
        m.putString("thumbnail",     orEmpty(item.thumbnail));
        m.putString("seasonName",    orEmpty(item.seasonName));
        m.putInt("seasonNumber",     item.seasonNumber);
        m.putString("episodeName",   orEmpty(item.episodeName));
        m.putInt("episodeNumber",    item.episodeNumber);
        m.putString("quality",       orEmpty(item.quality));
        m.putString("subdub",        orEmpty(item.subdub));
        m.putString("url",          orEmpty(item.url));
        m.putString("fileName",     orEmpty(item.fileName));
        m.putString("filePath",     orEmpty(item.filePath));
        m.putString("filesize",     orEmpty(item.filesize));
        m.putString("status",       orEmpty(item.status));
        m.putInt("progress",         item.progress);
        m.putDouble("bytesWritten",  item.bytesWritten);
        m.putDouble("totalBytes",    item.totalBytes);
        m.putDouble("speed",         item.speed);
        m.putString("error",        orEmpty(item.error));
        m.putDouble("addedAt",       item.addedAt);
        m.putDouble("completedAt",   item.completedAt);
        m.putDouble("scheduledAt",   item.scheduledAt);
        return m;
    }

    private String resolvePath(Uri treeUri) {
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // Tree document ids take the form volume:relative/path, and both parts are needed.
            String[] split = docId.split(":");
            if (split.length < 2) return null;
            String type = split[0];
            String path = split[1];
            // Only the primary volume maps to a file path; for example, primary:Movies gives the
            // external storage root plus /Movies. Any other volume returns null.
            if ("primary".equalsIgnoreCase(type))
                return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
        } catch (Exception ignored) {}
        return null;
    }

    private String defaultDownloadPath() { return defaultDownloadPath(ctx); }

    static String defaultDownloadPath(Context c) {
        // مسیر اختصاصی اپ — بدون نیاز به مجوز
        File base = c.getExternalFilesDir(null);
        // App-specific external storage needs no permission. When it is unavailable, the internal
        // files directory is used instead.
        if (base == null) base = c.getFilesDir();
        // A fixed subfolder under that base; this method does not create it.
        return new File(base, "TelnoRio").getAbsolutePath();
    }

    private NotificationManager nm() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A missing key and a null value both give an empty string.
     */
    private static String  str(ReadableMap m, String k)                { return m.hasKey(k) && !m.isNull(k) ? m.getString(k)  : ""; }
    /**
     * Same as above, but returns the caller's default instead of an empty string.
     */
    private static String  str(ReadableMap m, String k, String def)    { return m.hasKey(k) && !m.isNull(k) ? m.getString(k)  : def; }
    static       String  sanitize(String s)   {
        // A null or empty name becomes download, so the path never ends in a bare .mp4.
        if (s == null || s.isEmpty()) return "download";
        // Replaces characters that are not allowed in file names with underscores, collapses runs
        // of whitespace into one space, then trims; for example, a/b?c becomes a_b_c.
        return s.replaceAll("[/\\\\:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
    }

    private static String  orEmpty(String s)  { return s != null ? s : ""; }
}
