/*
 * Runs a full-screen landscape video player on LibVLC. It reads a JSON payload from the launching
 * intent and plays the given URL, file path or content URI, restoring the playback position from
 * shared preferences and saving it periodically. Player events arrive in onEvent and drive the
 * buffering spinner, play icon, error panel, track lists and the next-episode countdown. Buttons,
 * the time bar and drag gestures on the root view act back on the player through togglePlay,
 * seekTo, selectSubtitle and setRate. Call order matters: onCreate builds LibVLC and the player
 * once, onStart attaches the views and starts the media, onStop stops it and records where and
 * whether it was playing, and onDestroy releases everything.
 */
package com.telnorio;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.util.Util;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Implements the LibVLC event listener so that createVlc can register this activity with
 * setEventListener and receive every playback event in onEvent.
 */
public class VlcPlayerActivity extends AppCompatActivity implements MediaPlayer.EventListener {

    private static final String TAG = "VlcPlayer";
    // Accent colour for the selected option and default colour for the others.
    private static final int COLOR_ACCENT = Color.parseColor("#fd6060");
    private static final int COLOR_IDLE = Color.parseColor("#CCCCCC");

    /**
     * Minimum wall-clock gap between the position writes that onTime makes, so shared preferences
     * are written at most once every 5 s during playback.
     */
    private static final long SAVE_INTERVAL_MS = 5000L;
    /**
     * Step used by the rewind and fast-forward buttons through seekBy; the result is clamped at 0
     * there and one second before the end in seekTo.
     */
    private static final long SEEK_STEP_MS = 10_000L;

    // ---- Media -----------------------------------------------------------
    private LibVLC libVLC;
    /**
     * Null when createVlc failed or after onDestroy; nearly every method checks it first and does
     * nothing when it is null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Surface container that attachViews hands to the player in onStart and that detachViews
     * releases in onStop.
     */
    private VLCVideoLayout videoLayout;
    /**
     * Parsed once in onCreate; later reads use opt getters, so missing keys fall back to defaults
     * instead of throwing.
     */
    private JSONObject videoData;
    /**
     * Kept verbatim so currentData can rebuild the payload from the original JSON.
     */
    private String rawData;
    /**
     * Source currently loaded; playNextEpisodeNow replaces it, and it is also the basis of the
     * resume-position key.
     */
    private String currentUrl;
    private ParcelFileDescriptor contentFd;
    /**
     * Main-looper handler for the delayed control hide, the gesture overlay hide and the
     * next-episode countdown; onDestroy removes all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- Views ------------------------------------------------------------
    private View root;
    private View controls;
    private View buffering;
    private View errorPanel;
    private TextView errorTitle;
    private TextView errorText;
    private View btnRetry;
    private ImageView playPauseButton;
    private DefaultTimeBar timeBar;
    private TextView tvPosition;
    private TextView tvDuration;
    private ImageButton subtitleButton;
    private ImageButton btnLock;
    private ImageButton btnUnlockOverlay;
    private TextView btnAudio;
    private TextView tvAudioUnavailable;
    private TextView tvSpeed;
    private TextView tvEpisodeInfo;
    private View gestureOverlay;
    private ImageView gestureIcon;
    private TextView gestureValueText;
    private LinearLayout nextEpisodeOverlay;
    private TextView tvNextCountdown;
    private ScrollView settingsWrapper;
    private LinearLayout speedWrapper;
    private LinearLayout subtitleTrackContainer;
    /**
     * Guards attachViews and detachViews so each runs only once per attach/detach cycle.
     */
    private boolean viewsAttached = false;

    // ---- State ------------------------------------------------------------
    private SharedPreferences prefs;
    private AudioManager audioManager;
    /**
     * Each entry is {url, label}, filled by readSubtitles and turned into player slaves by
     * addSubtitleSlaves.
     */
    private final List<String[]> subtitleList = new ArrayList<>();
    private String nextEpisodeUrl = "";
    private String nextEpisodeSubtitle = "";
    private String nextEpisodeName = "";
    /**
     * True only while a non-empty next URL is pending; playNextEpisodeNow clears it, so at most
     * one episode hop happens per launch.
     */
    private boolean hasNextEpisode = false;
    /**
     * Millisecond position that the next startPlayback begins at; buildMedia turns it into a
     * start-time option only when it is above one second.
     */
    private long resumeAt = 0;
    /**
     * Last playback time in ms reported by TimeChanged or set by seekTo; it is the base for seekBy
     * and the value that is saved.
     */
    private long lastTime = 0;
    /**
     * Media length in ms; 0 until LengthChanged arrives, and reset to 0 when switching episodes so
     * the old duration is not reused.
     */
    private long length = 0;
    /**
     * Wall-clock time of the last throttled save in onTime.
     */
    private long lastSaveAt = 0;
    /**
     * True from a successful startPlayback until onStop or a player error. onStart and togglePlay
     * reload the media when it is false.
     */
    private boolean started = false;
    /**
     * Set on EndReached. It blocks position saves and makes togglePlay and seekTo reload the
     * media.
     */
    private boolean ended = false;
    /**
     * While set, onStart will not restart playback on its own and fadeOutControlsDelayed will not
     * schedule a hide.
     */
    private boolean errorShown = false;
    /**
     * Ensures external subtitles are added once per loaded media; startPlayback resets it.
     */
    private boolean slavesAdded = false;
    /**
     * One-shot flag: the next Playing event pauses the player at once instead of letting it run,
     * which restores a paused state after the player is rebuilt.
     */
    private boolean pauseWhenPlaying = false;
    /**
     * Captured in onStop and turned into pauseWhenPlaying in onStart.
     */
    private boolean wasPlayingBeforeStop = true;
    // True when the user's intent is to be playing (vs paused).
    private boolean wantsPlay = true;
    /**
     * Makes the near-end check in onTime fire once; seekTo re-arms it when the user seeks back
     * more than 10 s before the end.
     */
    private boolean nearEndFired = false;
    /**
     * While true, onTime leaves the position text and time bar to the scrub listener and
     * fadeOutControls does nothing.
     */
    private boolean scrubbing = false;
    /**
     * Reapplied in startPlayback because a freshly set media otherwise plays at normal rate.
     */
    private float currentSpeed = 1.0f;
    /**
     * Controls whether the first external subtitle slave is selected when it is added.
     */
    private boolean subtitlesOn = true;
    // Last non-OFF subtitle track id, used to restore the user's choice when the
    // CC button toggles subtitles back on.
    private int lastSpuId = -1;
    // Names for externally-added subtitle slaves, FIFO: the nth new SPU track id
    // is matched with the nth pending label. Embedded SPU tracks are snapshotted
    // before addSlave() and never get a label.
    private final Map<Integer, String> spuLabels = new HashMap<>();
    private final ArrayDeque<String> pendingSubLabels = new ArrayDeque<>();
    private final Set<Integer> embeddedSpuIds = new HashSet<>();

    // ---- Controls UI -------------------------------------------------------
    private final StringBuilder timeSb = new StringBuilder();
    /**
     * Writes into timeSb so that formatTime reuses one builder instead of allocating a formatter
     * per call.
     */
    private final Formatter timeFmt = new Formatter(timeSb, Locale.US);
    /**
     * While true, onRootTouch swallows every touch and only the unlock overlay button responds.
     */
    private boolean locked = false;
    /**
     * Set once the settings panel has finished sliding in, so that controls stay visible until
     * hideSettings clears it.
     */
    private boolean preventAutoHide = false;

    // ---- Gesture (volume / brightness) --------------------------------------
    private static final int GESTURE_MIN_DIST = 12;
    /**
     * Two releases closer together than this count as a double tap.
     */
    private static final long DOUBLE_TAP_MS = 300L;
    private long lastTapTime = 0;
    private float gestureStartY;
    private boolean gestureActive = false;
    private boolean gestureIsVolume = false;
    /**
     * Percent value captured at ACTION_DOWN. Every move is applied relative to it, so the result
     * depends only on the total drag distance and small errors do not add up.
     */
    private int gestureBaseValue = 0;
    /**
     * A single runnable instance lets every caller cancel a pending hide with removeCallbacks
     * before scheduling a new one.
     */
    private final Runnable hideControlsRunnable = this::fadeOutControls;
    /**
     * Posted 1.2 s after a gesture ends. showGestureOverlay cancels it while a drag continues.
     */
    private final Runnable hideGestureRunnable = () -> {
        if (gestureOverlay != null) gestureOverlay.setVisibility(View.GONE);
    };

    // ---- Countdown -----------------------------------------------------------
    private Runnable countdownRunnable;
    /**
     * Seconds left on the next-episode overlay; reset to 10 each time the overlay is shown.
     */
    private int countdownSeconds = 10;

    // ========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupFullScreen and initUI, because both look up views and
        // window decor.
        setContentView(R.layout.activity_vlc_player);
        setupFullScreen();

        // The JSON payload is required; without it the activity shows a toast and closes before
        // any player is created.
        rawData = getIntent().getStringExtra(PlayerSwitch.EXTRA_DATA);
        if (rawData == null) {
            Toast.makeText(this, "فایلی برای پخش یافت نشد!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            videoData = new JSONObject(rawData);
            // getString throws when videoUrl is missing, so a payload without a URL also ends up
            // in the catch and closes the activity.
            currentUrl = videoData.getString("videoUrl");
        } catch (JSONException e) {
            Toast.makeText(this, "خطا در پردازش داده‌ها!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        nextEpisodeUrl = videoData.optString("nextEpisodeUrl", "");
        nextEpisodeSubtitle = videoData.optString("nextEpisodeSubtitle", "");
        nextEpisodeName = videoData.optString("nextEpisodeName", "");
        // Defaults of "" make a payload with no next episode leave hasNextEpisode false, which
        // disables the overlay and countdown.
        hasNextEpisode = !nextEpisodeUrl.isEmpty();

        // A non-empty subtitles array wins over the single subtitle field.
        readSubtitles(videoData.optJSONArray("subtitles"), videoData.optString("subtitle", ""));

        prefs = getSharedPreferences(PlayerManager.PREFS_NAME, MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // An explicit startPosition of 0 or more overrides the saved position, so 0 forces a start
        // from the beginning; the default of -1 means none was given and the saved value is used.
        long requested = getIntent().getLongExtra(PlayerSwitch.EXTRA_START, -1L);
        resumeAt = requested >= 0 ? requested : prefs.getLong(positionKey(), 0L);

        // Views are looked up before listeners are attached; setupListeners dereferences several
        // of them without null checks.
        initUI();
        setupEpisodeInfo();
        setupListeners();

        // On failure mediaPlayer stays null, so onStart returns early and the error panel is shown
        // without a retry button.
        if (!createVlc()) {
            showError("پخش این فایل ممکن نشد",
                    "می‌توانید فایل را با یک اپ پخش‌کننده دیگر (مثل VLC یا MX Player) باز کنید.", false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a player there is nothing to attach or start; the error panel from onCreate
        // stays up.
        if (mediaPlayer == null) return;
        attachViews();
        // started is false both on first launch and after onStop, so this covers the initial start
        // and returning from the background. After an error, playback waits for the Retry button.
        if (!started && !errorShown) {
            // If we were paused when the screen turned off, stay paused on return.
            pauseWhenPlaying = !wasPlayingBeforeStop;
            startPlayback();
        }
        // A next-episode countdown that onStop held goes on while its overlay still shows.
        if (countdownRunnable != null && nextEpisodeOverlay != null
                && nextEpisodeOverlay.getVisibility() == View.VISIBLE) {
            handler.post(countdownRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown waits while the screen is away, so no episode starts in the background.
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        if (mediaPlayer == null) return;
        if (started) {
            // Reaching the end counts as not playing, so after returning the media reloads and the
            // next Playing event pauses it.
            wasPlayingBeforeStop = wantsPlay && !ended;
            if (!ended) {
                saveCurrentPosition();
                // Playback restarts from scratch in onStart, so the last reported time becomes the
                // start point of the rebuilt media.
                resumeAt = lastTime;
            } else {
                // A finished item reloads from its beginning.
                resumeAt = 0;
            }
            started = false;
            // started is cleared before stop so that any later check treats the player as idle;
            // the next onStart builds a new Media.
            mediaPlayer.stop();
        }
        detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending control hide, gesture hide or countdown tick so none of them runs
        // against a released player.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            // Skips the save after EndReached, because the finished item's position was already
            // cleared.
            if (started && !ended) {
                saveCurrentPosition();
            }
            // The listener is removed first so events raised by stop and release no longer reach
            // this activity.
            mediaPlayer.setEventListener(null);
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            detachViews();
            // The player is released only after its views are detached.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (libVLC != null) {
            // LibVLC is released after the MediaPlayer that was built from it.
            libVLC.release();
            libVLC = null;
        }
        closeContentFd();
    }

    /**
     * Requests full screen, keeps the screen on, locks landscape and hides the navigation and
     * status bars in sticky immersive mode.
     */
    private void setupFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // ============================== LibVLC ================================

    private boolean createVlc() {
        // Returns false at once when PlayerSwitch.vlcAvailable(this) is false, leaving libVLC and
        // mediaPlayer null.
        if (!PlayerSwitch.vlcAvailable(this)) return false;
        ArrayList<String> options = new ArrayList<>();
        // Timestretch audio so that when the speed is changed, the audio pitch does not change.
        options.add("--audio-time-stretch");
        // Skip the loop filter on non-reference frames.
        options.add("--avcodec-skiploopfilter"); options.add("1");
        // Don't skip frames.
        options.add("--avcodec-skip-frame"); options.add("0");
        // Don't skip IDCT.
        options.add("--avcodec-skip-idct"); options.add("0");
        // Decode text subtitles as Windows-1256 (Arabic/Persian).
        options.add("--subsdec-encoding"); options.add("Windows-1256");
        // Relative subtitle font size.
        options.add("--freetype-rel-fontsize=16");
        // Bold subtitle text.
        options.add("--freetype-bold");
        // Subtitle background: 0 = completely transparent.
        options.add("--freetype-background-opacity=0");
        // Reconnect dropped HTTP streams.
        options.add("--http-reconnect");
        // Throwable is caught because native-library failures surface as Errors, not Exceptions.
        // On failure one retry is made with default options before giving up.
        try {
            libVLC = new LibVLC(this, options);
        } catch (Throwable t) {
            Log.w(TAG, "LibVLC with options failed, retrying with defaults", t);
            try {
                libVLC = new LibVLC(this);
            } catch (Throwable t2) {
                Log.e(TAG, "LibVLC unavailable", t2);
                // Mark VLC as unusable on this device.
                PlayerSwitch.markVlcBroken();
                return false;
            }
        }
        // The result is all or nothing: true means both libVLC and mediaPlayer are non-null, and
        // false leaves both null.
        try {
            mediaPlayer = new MediaPlayer(libVLC);
            mediaPlayer.setEventListener(this);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "MediaPlayer failed", t);
            // The LibVLC instance is freed so that a half-built pair never remains.
            libVLC.release();
            libVLC = null;
            mediaPlayer = null;
            return false;
        }
    }

    // Views are attached in onStart and detached in onStop.
    private void attachViews() {
        // Attaches with no display manager, subtitle rendering on and no texture view, then scales
        // the video to best fit the surface.
        if (!viewsAttached && mediaPlayer != null) {
            mediaPlayer.attachViews(videoLayout, null, true, false);
            mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            viewsAttached = true;
        }
    }

    private void detachViews() {
        if (viewsAttached && mediaPlayer != null) {
            try {
                mediaPlayer.detachViews();
            } catch (Exception ignored) {
            }
            viewsAttached = false;
        }
    }

    /**
     * Percent-encodes characters that are not valid in a URL (such as spaces),
     * leaving reserved characters and existing %-escapes intact.
     */
    private static String encodeUrl(String url) {
        // Uri.encode keeps letters, digits and the listed characters, and percent-encodes
        // everything else as UTF-8. For example "a b/c%20d" becomes "a%20b/c%20d": the space is
        // escaped and the existing escape is kept.
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%;$[]");
    }

    /**
     * Chooses how VLC opens the source from the URI scheme and applies the resume point. It may
     * open a descriptor, and it throws when a content URI cannot be opened.
     */
    private Media buildMedia(String url) throws Exception {
        Media media;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only one media is active at a time, so any descriptor from a previous source is closed
        // before a new one may be opened.
        closeContentFd();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            // Raw paths and file:// URIs: give VLC a plain path.
            String path = scheme != null ? uri.getPath() : url;
            media = new Media(libVLC, path);
            media.addOption(":file-caching=1500");
        } else if ("content".equalsIgnoreCase(scheme)) {
            // Opened read-only, and the Media reads from the descriptor, so contentFd must outlive
            // that media.
            contentFd = getContentResolver().openFileDescriptor(uri, "r");
            if (contentFd == null) throw new IllegalStateException("no fd");
            media = new Media(libVLC, contentFd.getFileDescriptor());
            media.addOption(":file-caching=1500");
        } else {
            // Network sources get their URL escaped first and a larger cache (4000 ms) than local
            // files (1500 ms).
            media = new Media(libVLC, Uri.parse(encodeUrl(url)));
            media.addOption(":network-caching=4000");
        }
        // Hardware decoding enabled, but not forced.
        media.setHWDecoderEnabled(true, false);
        // Positions of one second or less start from the beginning. For example, resumeAt 83250
        // becomes ":start-time=83.250"; Locale.US keeps a dot as the decimal separator.
        if (resumeAt > 1000L) {
            media.addOption(String.format(Locale.US, ":start-time=%.3f", resumeAt / 1000.0));
        }
        return media;
    }

    /**
     * Loads currentUrl from resumeAt and plays it, first resetting per-media state so subtitle
     * labels, track snapshots and the near-end flag do not carry over from the previous media.
     */
    private void startPlayback() {
        if (mediaPlayer == null) return;
        hideError();
        setBuffering(true);
        ended = false;
        nearEndFired = false;
        slavesAdded = false;
        spuLabels.clear();
        pendingSubLabels.clear();
        embeddedSpuIds.clear();
        // Until the first TimeChanged arrives, seekBy and the saves use the start point.
        lastTime = resumeAt;
        try {
            Media media = buildMedia(currentUrl);
            mediaPlayer.setMedia(media);
            // setMedia keeps its own reference, so the local reference is released right away.
            media.release();
            if (currentSpeed != 1.0f) mediaPlayer.setRate(currentSpeed);
            mediaPlayer.play();
            started = true;
            // When a pause is pending, the player still starts but the intent is recorded as
            // paused so onStop remembers it that way.
            wantsPlay = !pauseWhenPlaying;
        } catch (Throwable t) {
            Log.e(TAG, "start failed", t);
            started = false;
            showError("پخش این فایل ممکن نشد", "فایل باز نشد. دوباره تلاش کنید یا با اپ دیگری باز کنید.", true);
        }
    }

    private void closeContentFd() {
        if (contentFd != null) {
            try {
                contentFd.close();
            } catch (Exception ignored) {
            }
            contentFd = null;
        }
    }

    // ============================ Player events ============================

    @Override
    public void onEvent(MediaPlayer.Event e) {
        // Events that arrive after onDestroy cleared the player are ignored.
        if (mediaPlayer == null) return;
        switch (e.type) {
            case MediaPlayer.Event.Opening:
                setBuffering(true);
                break;
            case MediaPlayer.Event.Buffering:
                // The spinner stays visible until the buffer reports 100 percent.
                setBuffering(e.getBuffering() < 100.0f);
                break;
            case MediaPlayer.Event.Playing:
                setBuffering(false);
                setPlayIcon(true);
                // Slaves can only be added once the media is playing, and tracks are listed
                // afterwards so the new subtitle rows appear.
                addSubtitleSlaves();
                refreshTracks();
                // The pending pause is consumed here so that later Playing events behave normally.
                if (pauseWhenPlaying) {
                    pauseWhenPlaying = false;
                    mediaPlayer.pause();
                } else {
                    fadeOutControlsDelayed();
                }
                break;
            case MediaPlayer.Event.Paused:
                setPlayIcon(false);
                // Every pause writes the position immediately instead of waiting for the throttle
                // in onTime.
                saveCurrentPosition();
                showControlsNoHide();
                break;
            case MediaPlayer.Event.Stopped:
                setPlayIcon(false);
                setBuffering(false);
                break;
            case MediaPlayer.Event.EncounteredError:
                setBuffering(false);
                // The last time becomes the resume point and started is cleared, so Retry,
                // togglePlay or the next onStart reload from where playback failed.
                if (started) saveCurrentPosition();
                resumeAt = lastTime;
                started = false;
                showError("پخش این فایل ممکن نشد",
                        "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید، یا فایل را با اپ دیگری باز کنید.", true);
                break;
            case MediaPlayer.Event.TimeChanged:
                onTime(e.getTimeChanged());
                break;
            case MediaPlayer.Event.LengthChanged:
                // Negative lengths are shown as 0 on the time bar; formatTime clamps the text the
                // same way.
                length = e.getLengthChanged();
                if (timeBar != null) timeBar.setDuration(Math.max(0, length));
                if (tvDuration != null) tvDuration.setText(formatTime(length));
                break;
            case MediaPlayer.Event.EndReached:
                // The saved position is removed so the item opens from the start next time;
                // controls stay up with the play icon, and togglePlay restarts from 0.
                ended = true;
                wantsPlay = false;
                setPlayIcon(false);
                setBuffering(false);
                clearSavedPosition();
                showControlsNoHide();
                break;
            // A text track gets a label only after slaves were added, only if it was not in the
            // embedded snapshot, only if it has no label yet, and only while labels remain. For
            // example, with labels A and B queued, new tracks 3 then 4 get A and B.
            case MediaPlayer.Event.ESAdded:
                // addSlave() has no callback; a newly added text track that is not
                // embedded gets the next pending slave label.
                if (e.getEsChangedType() == IMedia.Track.Type.Text) {
                    int trackId = e.getEsChangedID();
                    if (slavesAdded
                            && !embeddedSpuIds.contains(trackId)
                            && !spuLabels.containsKey(trackId)
                            && !pendingSubLabels.isEmpty()) {
                        spuLabels.put(trackId, pendingSubLabels.poll());
                    }
                }
                // fall through
            case MediaPlayer.Event.ESDeleted:
            case MediaPlayer.Event.ESSelected:
                refreshTracks();
                break;
            default:
                break;
        }
    }

    /**
     * Records the time, updates the position UI unless the user is scrubbing, saves at most every
     * SAVE_INTERVAL_MS, and opens the next-episode overlay once near the end.
     */
    private void onTime(long current) {
        lastTime = current;
        if (!scrubbing) {
            if (timeBar != null) {
                timeBar.setPosition(current);
                // The buffered position is set equal to the playback position, so no
                // buffered-ahead segment is drawn.
                timeBar.setBufferedPosition(current);
            }
            if (tvPosition != null) tvPosition.setText(formatTime(current));
        }

        long now = System.currentTimeMillis();
        if (now - lastSaveAt >= SAVE_INTERVAL_MS) {
            lastSaveAt = now;
            saveCurrentPosition();
        }

        // Fires once per media when 0 < remaining <= 10000 ms and the length is known. For
        // example, length 2700000 and current 2691000 leave 9000 ms, which shows the overlay.
        long timeRemaining = length - current;
        if (hasNextEpisode && !nearEndFired && length > 0 && timeRemaining > 0
                && timeRemaining <= 10_000L) {
            nearEndFired = true;
            showNextEpisodeOverlay();
        }
    }

    // ============================ Subtitles ================================

    private void readSubtitles(JSONArray subtitles, String singleSubtitle) {
        // Array entries without a url are skipped. The default label uses the array index, so if
        // the first entry is skipped the next one is still numbered 2.
        subtitleList.clear();
        if (subtitles != null && subtitles.length() > 0) {
            for (int i = 0; i < subtitles.length(); i++) {
                JSONObject item = subtitles.optJSONObject(i);
                if (item == null) continue;
                String url = item.optString("url", "");
                if (url.isEmpty()) continue;
                String label = item.optString("label", "زیرنویس " + (i + 1));
                subtitleList.add(new String[]{url, label});
            }
        } else if (singleSubtitle != null && !singleSubtitle.isEmpty()) {
            // The single subtitle field is used only when the array is missing or empty, and it
            // always gets this fixed label.
            subtitleList.add(new String[]{singleSubtitle, "فارسی"});
        }
    }

    /** Called once media is playing; external subs are added as slaves. */
    private void addSubtitleSlaves() {
        // Runs once per media, on the first Playing event.
        if (slavesAdded || mediaPlayer == null) return;
        slavesAdded = true;
        // Track ids present before any slave is added are treated as embedded, so ESAdded never
        // gives them an external label.
        MediaPlayer.TrackDescription[] beforeSpu = mediaPlayer.getSpuTracks();
        if (beforeSpu != null) {
            for (MediaPlayer.TrackDescription t : beforeSpu) {
                embeddedSpuIds.add(t.id);
            }
        }
        for (int i = 0; i < subtitleList.size(); i++) {
            String[] sub = subtitleList.get(i);
            // Absolute paths become file URIs; everything else is escaped with encodeUrl and
            // parsed.
            Uri uri = sub[0].startsWith("/") ? Uri.fromFile(new File(sub[0])) : Uri.parse(encodeUrl(sub[0]));
            // The label is queued before addSlave so the queue order matches the order in which
            // slaves are requested.
            pendingSubLabels.add(sub[1]);
            try {
                // Only the first subtitle slave is selected, and only
                // while subtitles are switched on.
                mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, uri, i == 0 && subtitlesOn);
            } catch (Exception e) {
                // The failed slave's label is removed from the tail so later labels do not shift
                // onto the wrong tracks.
                pendingSubLabels.pollLast();
                Log.w(TAG, "subtitle slave failed: " + sub[0], e);
            }
        }
    }

    // --------------------------- Track helpers -------------------------------

    /** Subtitle tracks, with the VLC "Disable" pseudo-track (id -1) removed. */
    private List<MediaPlayer.TrackDescription> spuTracks() {
        List<MediaPlayer.TrackDescription> out = new ArrayList<>();
        if (mediaPlayer == null) return out;
        MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();
        if (tracks == null) return out;
        for (MediaPlayer.TrackDescription t : tracks) {
            if (t.id >= 0) out.add(t);
        }
        return out;
    }

    /**
     * Same filtering as spuTracks: only real audio tracks with id 0 or above.
     */
    private List<MediaPlayer.TrackDescription> audioTracks() {
        List<MediaPlayer.TrackDescription> out = new ArrayList<>();
        if (mediaPlayer == null) return out;
        MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();
        if (tracks == null) return out;
        for (MediaPlayer.TrackDescription t : tracks) {
            if (t.id >= 0) out.add(t);
        }
        return out;
    }

    /**
     * Name priority is the queued external label, then VLC's own non-blank name, then a number
     * based on the position in the filtered list.
     */
    private String spuName(MediaPlayer.TrackDescription t, int index) {
        String label = spuLabels.get(t.id);
        if (label != null) return label;
        if (t.name != null && !t.name.trim().isEmpty()) return t.name;
        return "زیرنویس " + (index + 1);
    }

    private void refreshTracks() {
        updateSubtitleSelector();
        // The audio button appears only when there is a real choice, meaning two or more tracks;
        // otherwise the unavailable note is shown.
        boolean hasMultiAudio = audioTracks().size() > 1;
        if (btnAudio != null) {
            btnAudio.setVisibility(hasMultiAudio ? View.VISIBLE : View.GONE);
        }
        if (tvAudioUnavailable != null) {
            tvAudioUnavailable.setVisibility(hasMultiAudio ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rebuilds the subtitle rows from scratch on each call, highlighting the active track, and
     * updates the CC icon. A negative active id means subtitles are off.
     */
    private void updateSubtitleSelector() {
        if (subtitleTrackContainer == null) return;
        subtitleTrackContainer.removeAllViews();

        // Before a player exists, as when initUI runs, this yields -1, so only the off row and the
        // empty note are shown.
        int activeSpu = mediaPlayer != null ? mediaPlayer.getSpuTrack() : -1;

        // "Off" row.
        addSubtitleOption("خاموش", -1, activeSpu < 0);

        List<MediaPlayer.TrackDescription> tracks = spuTracks();
        for (int i = 0; i < tracks.size(); i++) {
            MediaPlayer.TrackDescription t = tracks.get(i);
            addSubtitleOption(spuName(t, i), t.id, t.id == activeSpu);
        }

        // Shown under the off row when no real subtitle track exists.
        if (tracks.isEmpty()) {
            TextView msg = new TextView(this);
            msg.setText("زیرنویسی موجود نیست");
            msg.setTextColor(Color.parseColor("#888888"));
            msg.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
            msg.setTextSize(12);
            msg.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            msg.setPadding(0, 8, 0, 8);
            subtitleTrackContainer.addView(msg);
        }

        if (subtitleButton != null) {
            subtitleButton.setImageResource(activeSpu >= 0
                    ? R.drawable.baseline_closed_caption_24
                    : R.drawable.baseline_closed_caption_disabled_24);
        }
    }

    /**
     * Each row captures its track id; -1 is the off row.
     */
    private void addSubtitleOption(String label, int trackId, boolean selected) {
        TextView option = new TextView(this);
        option.setText(label);
        option.setTextColor(selected ? COLOR_ACCENT : COLOR_IDLE);
        option.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
        option.setTextSize(13);
        option.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        option.setPadding(0, 14, 0, 14);
        option.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        option.setOnClickListener(v -> selectSubtitle(trackId));
        subtitleTrackContainer.addView(option);
    }

    private void selectSubtitle(int trackId) {
        if (mediaPlayer == null) return;
        // Only real tracks are remembered, so choosing off keeps the last track for the CC toggle.
        if (trackId >= 0) lastSpuId = trackId;
        subtitlesOn = trackId >= 0;
        mediaPlayer.setSpuTrack(trackId);
        // Rebuilding moves the highlight and updates the CC icon immediately.
        updateSubtitleSelector();
    }

    /** CC button: turn subtitles off, or back on with the last-used track. */
    private void toggleSubtitles() {
        if (mediaPlayer == null) return;
        int active = mediaPlayer.getSpuTrack();
        // When a track is on, it is remembered and subtitles are turned off.
        if (active >= 0) {
            lastSpuId = active;
            selectSubtitle(-1);
            return;
        }
        List<MediaPlayer.TrackDescription> tracks = spuTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, "زیرنویسی موجود نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        // Defaults to the first track and switches to lastSpuId only if that id still exists; for
        // example, a remembered id 5 that is gone falls back to the first track.
        int target = tracks.get(0).id;
        for (MediaPlayer.TrackDescription t : tracks) {
            if (t.id == lastSpuId) target = lastSpuId;
        }
        selectSubtitle(target);
    }

    private void showAudioTrackDialog() {
        List<MediaPlayer.TrackDescription> tracks = audioTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, "صدای دوزبانه موجود نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        // mediaPlayer is non-null here, because audioTracks() returns an empty list when it is
        // null.
        int active = mediaPlayer.getAudioTrack();
        String[] names = new String[tracks.size()];
        int checked = -1;
        for (int i = 0; i < tracks.size(); i++) {
            MediaPlayer.TrackDescription t = tracks.get(i);
            names[i] = (t.name != null && !t.name.trim().isEmpty()) ? t.name : "صدا " + (i + 1);
            // If no listed track matches the active one, checked stays -1 and no option is
            // preselected.
            if (t.id == active) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("انتخاب زبان صدا")
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // The list captured when the dialog opened is indexed by the chosen row.
                    if (mediaPlayer != null) mediaPlayer.setAudioTrack(tracks.get(which).id);
                    dialog.dismiss();
                })
                .show();
    }

    // ============================ Resume ===================================

    private String positionKey() {
        // Must match the key format used by saveCurrentPosition and clearSavedPosition:
        // POSITION_PREFIX plus the hash of PlayerManager.positionKeyFor(currentUrl).
        return PlayerManager.POSITION_PREFIX + PlayerManager.positionKeyFor(currentUrl).hashCode();
    }

    private void saveCurrentPosition() {
        // Nothing is written after the end or before a real time is known, so a finished or
        // unstarted item never stores a position.
        if (prefs == null || currentUrl == null || ended || lastTime <= 0) return;
        int h = PlayerManager.positionKeyFor(currentUrl).hashCode();
        SharedPreferences.Editor e = prefs.edit().putLong(PlayerManager.POSITION_PREFIX + h, lastTime);
        // The duration is stored next to the position only once the length is known.
        if (length > 0) e.putLong(PlayerManager.DURATION_PREFIX + h, length);
        e.apply();
    }

    private void clearSavedPosition() {
        if (prefs == null || currentUrl == null) return;
        int h = PlayerManager.positionKeyFor(currentUrl).hashCode();
        // Removes both the position and the duration entries for the current URL.
        prefs.edit().remove(PlayerManager.POSITION_PREFIX + h).remove(PlayerManager.DURATION_PREFIX + h).apply();
    }

    // ============================ UI setup =================================

    private void initUI() {
        root = findViewById(R.id.vlc_root);
        videoLayout = findViewById(R.id.vlc_video_layout);

        controls = findViewById(R.id.controls_container);
        playPauseButton = findViewById(R.id.custom_play_pause);
        subtitleButton = findViewById(R.id.subtitle_show_hide);
        btnLock = findViewById(R.id.btn_lock);
        btnUnlockOverlay = findViewById(R.id.btn_unlock_overlay);
        btnAudio = findViewById(R.id.btn_audio);
        tvAudioUnavailable = findViewById(R.id.tv_audio_unavailable);
        tvSpeed = findViewById(R.id.tv_speed);
        tvEpisodeInfo = findViewById(R.id.tv_episode_info);

        // The time texts and bar use ids from the media3 UI library, which the layout reuses.
        tvPosition = findViewById(androidx.media3.ui.R.id.exo_position);
        tvDuration = findViewById(androidx.media3.ui.R.id.exo_duration);
        timeBar = findViewById(androidx.media3.ui.R.id.exo_progress);

        buffering = findViewById(R.id.exo_buffering);

        settingsWrapper = findViewById(R.id.settingsWrapper);
        speedWrapper = findViewById(R.id.speedWrapper);
        subtitleTrackContainer = findViewById(R.id.subtitle_track_container);

        nextEpisodeOverlay = findViewById(R.id.next_episode_overlay);
        tvNextCountdown = findViewById(R.id.tv_next_countdown);

        gestureOverlay = findViewById(R.id.gesture_overlay);
        gestureIcon = findViewById(R.id.gesture_icon);
        gestureValueText = findViewById(R.id.gesture_value);

        errorPanel = findViewById(R.id.vlc_error_panel);
        errorTitle = findViewById(R.id.vlc_error_title);
        errorText = findViewById(R.id.vlc_error_text);
        btnRetry = findViewById(R.id.vlc_btn_retry);

        // VLC draws subtitles itself, so hide the ExoPlayer subtitle view and the
        // subtitle style section.
        View exoSubtitles = findViewById(R.id.exo_subtitles);
        if (exoSubtitles != null) exoSubtitles.setVisibility(View.GONE);
        View subtitleStyleSection = findViewById(R.id.subtitle_style_section);
        if (subtitleStyleSection != null) subtitleStyleSection.setVisibility(View.GONE);

        // Shows the resume point before playback starts, and the duration as zero until
        // LengthChanged arrives.
        if (tvPosition != null) tvPosition.setText(formatTime(resumeAt));
        if (tvDuration != null) tvDuration.setText(formatTime(0));
        if (timeBar != null) timeBar.setPosition(resumeAt);
        setPlayIcon(false);
        updateSubtitleSelector();
    }

    private void setupEpisodeInfo() {
        // Builds the header text. For example, a serial with postTitle "Show", episodeName "E3",
        // index 3 and total 10 reads "Show  ·  E3  ·  3/10"; a movie shows the title only.
        String postType = videoData.optString("postType", "movie");
        String title = videoData.optString("postTitle", "");
        String episodeName = videoData.optString("episodeName", "");
        int episodeIndex = videoData.optInt("episodeIndex", 0);
        int totalEpisodes = videoData.optInt("totalEpisodes", 0);
        String info = title;
        if ("serial".equals(postType) && !episodeName.isEmpty()) {
            info += totalEpisodes > 0
                    ? "  ·  " + episodeName + "  ·  " + episodeIndex + "/" + totalEpisodes
                    : "  ·  " + episodeName;
        }
        if (tvEpisodeInfo != null) tvEpisodeInfo.setText(info);
    }

    private void setupListeners() {
        // playPauseButton, subtitleButton, tvSpeed, btnAudio, btnLock, btnUnlockOverlay, btnRetry
        // and root are used without null checks, so the layout must provide them.
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        playPauseButton.setOnClickListener(v -> togglePlay());
        findViewById(R.id.btn_rew).setOnClickListener(v -> seekBy(-SEEK_STEP_MS));
        findViewById(R.id.btn_ffwd).setOnClickListener(v -> seekBy(SEEK_STEP_MS));

        subtitleButton.setOnClickListener(v -> toggleSubtitles());

        findViewById(R.id.settingsButton).setOnClickListener(v -> {
            if (settingsWrapper.getVisibility() == View.VISIBLE) {
                hideSettings();
            } else {
                showSettings();
            }
        });

        // Opening the speed list closes the settings panel first, so only one panel is visible at
        // a time.
        tvSpeed.setOnClickListener(v -> {
            hideSettings();
            speedWrapper.setVisibility(speedWrapper.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
        });

        btnAudio.setOnClickListener(v -> showAudioTrackDialog());

        btnLock.setOnClickListener(v -> setLocked(true));
        btnUnlockOverlay.setOnClickListener(v -> setLocked(false));

        // Retry always resumes playing from resumeAt, which the error path set to the last known
        // time.
        btnRetry.setOnClickListener(v -> {
            hideError();
            if (mediaPlayer == null) return;
            pauseWhenPlaying = false;
            startPlayback();
        });
        findViewById(R.id.vlc_btn_external).setOnClickListener(v -> openExternal());
        findViewById(R.id.vlc_btn_close).setOnClickListener(v -> finish());

        // Next episode overlay.
        Button btnPlayNext = findViewById(R.id.btn_play_next);
        Button btnCancelNext = findViewById(R.id.btn_cancel_next);
        TextView tvNextEpName = findViewById(R.id.tv_next_ep_name);
        if (tvNextEpName != null) {
            // Falls back to a generic label when the payload has no next episode name.
            tvNextEpName.setText(nextEpisodeName.isEmpty() ? "قسمت بعدی" : nextEpisodeName);
        }
        if (btnPlayNext != null) btnPlayNext.setOnClickListener(v -> playNextEpisodeNow());
        if (btnCancelNext != null) btnCancelNext.setOnClickListener(v -> dismissNextEpisodeOverlay());

        // Speed presets.
        setupSpeedOption(R.id.speed_0_5, 0.5f, "0.5×");
        setupSpeedOption(R.id.speed_0_75, 0.75f, "0.75×");
        setupSpeedOption(R.id.speed_1_0, 1.0f, "1×");
        setupSpeedOption(R.id.speed_1_25, 1.25f, "1.25×");
        setupSpeedOption(R.id.speed_1_5, 1.5f, "1.5×");
        setupSpeedOption(R.id.speed_2_0, 2.0f, "2×");

        if (timeBar != null) {
            timeBar.addListener(new TimeBar.OnScrubListener() {
                @Override
                public void onScrubStart(TimeBar timeBar, long position) {
                    // Cancels the pending hide so controls stay up while the user drags.
                    scrubbing = true;
                    handler.removeCallbacks(hideControlsRunnable);
                    if (tvPosition != null) tvPosition.setText(formatTime(position));
                }

                @Override
                public void onScrubMove(TimeBar timeBar, long position) {
                    if (tvPosition != null) tvPosition.setText(formatTime(position));
                }

                @Override
                public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                    scrubbing = false;
                    // A cancelled scrub leaves the position untouched; after the next TimeChanged
                    // the UI shows the real time again.
                    if (!canceled) seekTo(position);
                    fadeOutControlsDelayed();
                }
            });
        }

        // Touches on the root view drive the volume and brightness drags and the tap handling in
        // onRootTouch.
        root.setOnTouchListener(this::onRootTouch);
    }

    private void setupSpeedOption(int id, float speed, String label) {
        TextView option = findViewById(id);
        if (option == null) return;
        // Applies the rate at once and stores it so startPlayback reapplies it for later media.
        option.setOnClickListener(v -> {
            currentSpeed = speed;
            if (mediaPlayer != null) mediaPlayer.setRate(speed);
            tvSpeed.setText(label);
            int[] ids = {R.id.speed_0_5, R.id.speed_0_75, R.id.speed_1_0, R.id.speed_1_25, R.id.speed_1_5, R.id.speed_2_0};
            float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
            for (int i = 0; i < ids.length; i++) {
                TextView tv = findViewById(ids[i]);
                // Exact float comparison works because currentSpeed is always one of these same
                // literals.
                if (tv != null) tv.setTextColor(speeds[i] == currentSpeed ? COLOR_ACCENT : COLOR_IDLE);
            }
            speedWrapper.setVisibility(View.GONE);
        });
    }

    // ========================== Playback controls ==========================

    private void togglePlay() {
        // Handles four cases: after the end it restarts from 0, when idle it reloads from
        // resumeAt, and otherwise it pauses or resumes, recording the user's intent in wantsPlay.
        if (mediaPlayer == null) return;
        if (ended) {
            resumeAt = 0;
            pauseWhenPlaying = false;
            startPlayback();
        } else if (!started) {
            pauseWhenPlaying = false;
            startPlayback();
        } else if (mediaPlayer.isPlaying()) {
            wantsPlay = false;
            mediaPlayer.pause();
        } else {
            wantsPlay = true;
            mediaPlayer.play();
        }
    }

    private void seekBy(long delta) {
        // For example, lastTime 4000 with a -10000 step clamps to 0.
        seekTo(Math.max(0, lastTime + delta));
    }

    /**
     * Seeks within loaded media, or reloads the media at the target when it has ended or was
     * stopped.
     */
    private void seekTo(long position) {
        if (mediaPlayer == null) return;
        // Keeps seeks at least one second before a known end. For example, length 60000 and a
        // request of 65000 give 59000.
        if (length > 0) position = Math.min(position, Math.max(0, length - 1000));
        // When nothing is loaded, the target becomes the start point of a fresh load.
        if (ended || !started) {
            resumeAt = position;
            pauseWhenPlaying = false;
            startPlayback();
            return;
        }
        // Precise (non-fast) seek; the UI is updated right away.
        mediaPlayer.setTime(position, false);
        // Calling onTime directly updates the UI, may save, and may trigger the near-end overlay
        // without waiting for the player.
        onTime(position);
        // Seeking back more than 10 s from the end re-arms the overlay check and closes an overlay
        // that was already showing.
        if (nearEndFired && length - position > 10_000) {
            nearEndFired = false;
            dismissNextEpisodeOverlay();
        }
    }

    private void setPlayIcon(boolean playing) {
        if (playPauseButton != null) {
            playPauseButton.setImageResource(
                    playing ? R.drawable.motion_paused_34 : R.drawable.motion_play_34);
        }
    }

    private void setBuffering(boolean show) {
        if (buffering != null) buffering.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String formatTime(long ms) {
        // Negative values are shown as zero.
        return Util.getStringForTime(timeSb, timeFmt, Math.max(0, ms));
    }

    // ============================== Errors =================================

    private void showError(String title, String message, boolean retry) {
        // Besides showing the panel, this keeps the controls up and blocks auto-hide and the
        // automatic restart in onStart until hideError. retry false hides the retry button.
        errorShown = true;
        setBuffering(false);
        if (errorTitle != null) errorTitle.setText(title);
        if (errorText != null) errorText.setText(message);
        if (btnRetry != null) btnRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        if (errorPanel != null) errorPanel.setVisibility(View.VISIBLE);
        showControlsNoHide();
    }

    private void hideError() {
        errorShown = false;
        if (errorPanel != null) errorPanel.setVisibility(View.GONE);
    }

    // ============================ Open external ============================

    /** Rebuilds the intent payload for the current episode (after an in-player switch). */
    private String currentData() {
        // When the episode has changed, the URL is swapped, the subtitles array is emptied so the
        // single next-episode subtitle is used, and nextEpisodeUrl is cleared so no further hop
        // follows. If parsing fails, the original payload is returned.
        try {
            JSONObject d = new JSONObject(rawData);
            if (!currentUrl.equals(d.optString("videoUrl"))) {
                d.put("videoUrl", currentUrl);
                d.put("subtitles", new JSONArray());
                d.put("subtitle", nextEpisodeSubtitle);
                d.put("nextEpisodeUrl", "");
                if (!nextEpisodeName.isEmpty()) d.put("episodeName", nextEpisodeName);
            }
            return d.toString();
        } catch (JSONException e) {
            return rawData;
        }
    }

    private void openExternal() {
        // Pausing with wantsPlay false makes the following onStop record the state as paused, so
        // returning does not resume on its own.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            wantsPlay = false;
            mediaPlayer.pause();
        }
        PlayerSwitch.openExternal(this, currentUrl);
    }

    // ========================= Next-episode overlay ========================

    private void showNextEpisodeOverlay() {
        // The countdown shows 10 at once, then counts down once per second, and when it reaches 0
        // it starts the next episode, about ten seconds in total.
        if (nextEpisodeOverlay == null || !hasNextEpisode) return;
        nextEpisodeOverlay.setVisibility(View.VISIBLE);
        countdownSeconds = 10;
        // A previous countdown is removed first so two chains never tick at the same time.
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (tvNextCountdown != null) {
                    tvNextCountdown.setText("پخش قسمت بعدی در " + countdownSeconds + " ثانیه");
                }
                if (countdownSeconds <= 0) {
                    playNextEpisodeNow();
                } else {
                    countdownSeconds--;
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(countdownRunnable);
    }

    private void dismissNextEpisodeOverlay() {
        // Stops the countdown chain and hides the overlay; playback of the current episode is not
        // affected.
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        if (nextEpisodeOverlay != null) nextEpisodeOverlay.setVisibility(View.GONE);
    }

    private void playNextEpisodeNow() {
        dismissNextEpisodeOverlay();
        if (!hasNextEpisode) return;
        // The current episode's position is saved before currentUrl changes, because the key
        // depends on it.
        if (started && !ended) saveCurrentPosition();
        hasNextEpisode = false;
        currentUrl = nextEpisodeUrl;
        // The next episode only supports the single subtitle field.
        readSubtitles(null, nextEpisodeSubtitle);
        if (tvEpisodeInfo != null && !nextEpisodeName.isEmpty()) {
            tvEpisodeInfo.setText(nextEpisodeName);
        }
        length = 0;
        // The next episode resumes from its own saved position, or 0 if there is none.
        resumeAt = prefs.getLong(positionKey(), 0);
        pauseWhenPlaying = false;
        startPlayback();
    }

    // ===================== Touch gestures (volume / brightness) ============

    private boolean onRootTouch(View v, MotionEvent event) {
        if (locked) return true; // locked: the unlock button on the overlay handles taps

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestureStartY = event.getY();
                gestureActive = false;
                // The right half of the view controls volume and the left half brightness.
                gestureIsVolume = event.getX() > v.getWidth() / 2f;
                gestureBaseValue = gestureIsVolume ? currentVolumePercent() : currentBrightnessPercent();
                // Any touch cancels a pending hide and fades the controls in.
                handler.removeCallbacks(hideControlsRunnable);
                fadeInControls();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = gestureStartY - event.getY();
                if (!gestureActive && Math.abs(dy) > GESTURE_MIN_DIST) gestureActive = true;
                if (gestureActive) {
                    // Dragging half the view height changes the value by 100 points. For example,
                    // with a height of 1080, a 270 px drag upward adds 50.
                    float range = v.getHeight() * 0.5f;
                    int delta = (int) ((dy / range) * 100f);
                    int value = Math.max(0, Math.min(100, gestureBaseValue + delta));
                    if (gestureIsVolume) setVolumePercent(value);
                    else setBrightnessPercent(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The end of a drag schedules the overlay to hide after 1.2 s and is not treated
                // as a tap.
                if (gestureActive) {
                    gestureActive = false;
                    handler.removeCallbacks(hideGestureRunnable);
                    handler.postDelayed(hideGestureRunnable, 1200);
                    return true;
                }
                // Single vs double tap.
                long now = System.currentTimeMillis();
                boolean isDouble = now - lastTapTime < DOUBLE_TAP_MS;
                lastTapTime = now;
                // A double tap hides visible controls; a single tap, since the controls were
                // already shown on ACTION_DOWN, only schedules their hide while playing.
                if (isDouble && areControlsVisible()) {
                    fadeOutControls();
                } else {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) fadeOutControlsDelayed();
                }
                return true;
        }
        // Every action is consumed, so the root view keeps receiving the whole gesture.
        return true;
    }

    private int currentVolumePercent() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer percent of the music stream. For example, volume 7 of a maximum of 15 gives 46.
        return max > 0 ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max : 0;
    }

    private void setVolumePercent(int percent) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Rounds down to a device step. For example, 50 percent of a maximum of 15 sets step 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * percent / 100, 0);
        showGestureOverlay(R.drawable.ic_volume_up, percent);
    }

    private int currentBrightnessPercent() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness;
        // A negative window brightness means the window follows the system setting, which is read
        // on a 0 to 255 scale; if it cannot be read, 50 percent is assumed.
        if (brightness < 0) {
            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch (Settings.SettingNotFoundException e) {
                brightness = 0.5f;
            }
        }
        return Math.min(100, Math.max(0, (int) (brightness * 100)));
    }

    private void setBrightnessPercent(int percent) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A floor of 0.01 means a drag to 0 percent never sets a window brightness of zero.
        lp.screenBrightness = Math.max(0.01f, percent / 100f);
        getWindow().setAttributes(lp);
        showGestureOverlay(R.drawable.ic_brightness, percent);
    }

    private void showGestureOverlay(int iconRes, int percent) {
        // Cancels a pending hide so the overlay stays up during a continuous drag.
        handler.removeCallbacks(hideGestureRunnable);
        if (gestureOverlay != null) gestureOverlay.setVisibility(View.VISIBLE);
        if (gestureIcon != null) gestureIcon.setImageResource(iconRes);
        if (gestureValueText != null) gestureValueText.setText(percent + "%");
    }

    // ============================ Controls visibility =======================

    private void fadeOutControls() {
        // Does nothing while the user is scrubbing. After the fade the controls become GONE, so
        // they no longer take touches.
        if (controls == null || scrubbing) return;
        controls.animate().alpha(0f).setDuration(400L).withEndAction(() -> controls.setVisibility(View.GONE));
    }

    private void fadeInControls() {
        if (controls == null) return;
        // Cancelling first prevents a running fade-out's end action from hiding the controls after
        // they were shown.
        controls.animate().cancel();
        controls.setVisibility(View.VISIBLE);
        controls.animate().alpha(1f).setDuration(300L);
    }

    private boolean areControlsVisible() {
        // Controls in the middle of a fade count as visible only while their alpha is above one
        // half.
        return controls != null && controls.getVisibility() == View.VISIBLE && controls.getAlpha() > 0.5f;
    }

    private void fadeOutControlsDelayed() {
        // Any pending hide is always cancelled, then a new one is scheduled for 4 s unless the
        // settings panel is open or an error is shown.
        handler.removeCallbacks(hideControlsRunnable);
        if (preventAutoHide || errorShown) return;
        handler.postDelayed(hideControlsRunnable, 4000);
    }

    private void showControlsNoHide() {
        handler.removeCallbacks(hideControlsRunnable);
        fadeInControls();
    }

    // ============================== Lock ===================================

    private void setLocked(boolean locked) {
        // When locked, the controls fade out and only the unlock button remains; onRootTouch
        // ignores touches until setLocked(false).
        this.locked = locked;
        if (locked) {
            handler.removeCallbacks(hideControlsRunnable);
            if (controls != null) {
                controls.animate().alpha(0f).setDuration(200L)
                        .withEndAction(() -> controls.setVisibility(View.GONE));
            }
            btnUnlockOverlay.setVisibility(View.VISIBLE);
        } else {
            btnUnlockOverlay.setVisibility(View.GONE);
            fadeInControls();
            // When unlocking, the controls auto-hide again only if media is playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) fadeOutControlsDelayed();
        }
        btnLock.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
    }

    // =========================== Side panels ================================

    private void showSettings() {
        // Refreshes the subtitle list, then slides the panel in from 3000 px off-screen. Auto-hide
        // is blocked only once the slide has finished.
        if (settingsWrapper == null) return;
        speedWrapper.setVisibility(View.GONE);
        updateSubtitleSelector();
        settingsWrapper.setTranslationX(3000f);
        settingsWrapper.setVisibility(View.VISIBLE);
        settingsWrapper.animate()
                .translationX(0f)
                .setDuration(280L)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    preventAutoHide = true;
                    showControlsNoHide();
                })
                .start();
    }

    private void hideSettings() {
        // Slides the panel out by its own width, or by 3000 px if it has not been measured, and
        // lets auto-hide resume while playing.
        if (settingsWrapper == null || settingsWrapper.getVisibility() != View.VISIBLE) return;
        preventAutoHide = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) fadeOutControlsDelayed();
        float targetX = settingsWrapper.getWidth() > 0 ? settingsWrapper.getWidth() : 3000f;
        settingsWrapper.animate()
                .translationX(targetX)
                .setDuration(220L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> settingsWrapper.setVisibility(View.GONE))
                .start();
    }

    // Intercept touches so the panels close on outside-click.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checks happen before child views see the touch, and the event is still delivered
        // afterwards, so a tap outside both closes a panel and acts on what lies under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (settingsWrapper != null && settingsWrapper.getVisibility() == View.VISIBLE) {
                if (!isInside(ev.getRawX(), ev.getRawY(), settingsWrapper)) {
                    hideSettings();
                }
            }
            if (speedWrapper != null && speedWrapper.getVisibility() == View.VISIBLE) {
                // The speed button toggles the list itself.
                if (!isInside(ev.getRawX(), ev.getRawY(), speedWrapper)
                        && !isInside(ev.getRawX(), ev.getRawY(), tvSpeed)) {
                    speedWrapper.setVisibility(View.GONE);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, edges included.
     */
    private static boolean isInside(float x, float y, View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + v.getWidth()
                && y >= loc[1] && y <= loc[1] + v.getHeight();
    }
}
