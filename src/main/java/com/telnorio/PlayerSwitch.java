/*
 * Static helpers for moving playback between players. They hold the intent extra names and a
 * no-animation launch, a cached check for the VLC native libraries shipped in the APK, and a
 * per-stream "prefer VLC" flag. The flag is stored in PlayerManager's preference file under the
 * same normalized-URL hash. A chooser intent hands a stream or local file to another installed
 * app.
 */
package com.telnorio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shared plumbing for switching between players: extra keys, launch mechanics,
 * VLC-availability detection, the per-URL preference store, and external-app
 * playback.
 */
public final class PlayerSwitch {

    /**
     * Extra carrying the video payload as a JSON string.
     */
    static final String EXTRA_DATA = "data";
    /**
     * Extra carrying the start position in ms; it is absent when the caller passes a negative
     * value.
     */
    static final String EXTRA_START = "startPosition";

    private static final String VLC_PREFIX = "vlc_";

    /**
     * null means not yet checked. After the first check the result is cached for the process, and
     * markVlcBroken can force it to false.
     */
    private static Boolean vlcAvailable;

    private PlayerSwitch() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PlayerManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the same normalization as position keys, so one stream shares its flag across changing
     * query tokens.
     */
    private static String key(String url) {
        return VLC_PREFIX + PlayerManager.positionKeyFor(url).hashCode();
    }

    /**
     * Whether the VLC switcher can work on this device. True only when BOTH
     * native libs ship inside the APK.
     */
    public static synchronized boolean vlcAvailable(Context c) {
        if (vlcAvailable == null) {
            boolean ok = false;
            try {
                String dir = c.getApplicationInfo().nativeLibraryDir;
                // Both libraries must exist in nativeLibraryDir; any exception leaves the result
                // false.
                ok = dir != null
                        && new File(dir, "libvlc.so").exists()
                        && new File(dir, "libvlcjni.so").exists();
            } catch (Exception ignored) {}
            vlcAvailable = ok;
        }
        return vlcAvailable;
    }

    /** Remember that libvlc turned out to be unusable; locks the switch off. */
    static synchronized void markVlcBroken() {
        // Overwrites the cache so later vlcAvailable calls return false for the rest of the
        // process.
        vlcAvailable = false;
    }

    /**
     * True when VLC was remembered for this exact stream URL.
     */
    public static boolean prefersVlc(Context c, String videoUrl) {
        // A null or empty URL never matches, and a missing key reads as false.
        return videoUrl != null && !videoUrl.isEmpty()
                && prefs(c).getBoolean(key(videoUrl), false);
    }

    /**
     * Store or clear the VLC preference for this stream URL.
     */
    public static void rememberVlc(Context c, String videoUrl, boolean remember) {
        // Null or empty URLs are ignored. Clearing removes the key instead of storing false.
        if (videoUrl == null || videoUrl.isEmpty()) return;
        SharedPreferences.Editor ed = prefs(c).edit();
        if (remember) {
            ed.putBoolean(key(videoUrl), true);
        } else {
            ed.remove(key(videoUrl));
        }
        ed.apply();
    }

    /**
     * Start the target player with the payload and optional start position,
     * without a transition animation.
     */
    public static void launch(Activity from, Class<?> target, String payloadJson,
                              long startPositionMs) {
        Intent i = new Intent(from, target);
        i.putExtra(EXTRA_DATA, payloadJson);
        // Only a non-negative start position is added to the intent.
        if (startPositionMs >= 0) i.putExtra(EXTRA_START, startPositionMs);
        from.startActivity(i);
        // Passing 0 for both animations makes the switch appear instant.
        from.overridePendingTransition(0, 0);
    }

    /**
     * Hand a video to an external app (VLC, MX Player, ...). A bare
     * file:// URI throws FileUriExposedException on API 24+, so local files
     * are resolved through the app's FileProvider instead.
     */
    public static void openExternal(Activity from, String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(from, "آدرس فایل پیدا نشد", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri data = Uri.parse(videoUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String scheme = data.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File f = new File(
                        scheme == null ? videoUrl : data.getPath());
                // The authority must match the app's FileProvider declaration. A file outside its
                // configured paths makes getUriForFile throw, which ends in the generic catch
                // below.
                data = FileProvider.getUriForFile(from,
                        from.getPackageName() + ".fileprovider", f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if ("content".equals(scheme)) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(data, "video/*");
            // Wrapping the intent in a chooser lets the user pick the target app each time.
            from.startActivity(Intent.createChooser(intent, "پخش با ..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(from, "پخش‌کننده دیگری روی گوشی نصب نیست (مثلاً VLC یا MX Player)",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(from, "باز کردن با اپ دیگر ممکن نشد", Toast.LENGTH_SHORT).show();
        }
    }
}
