/*
 * Drives one ExoPlayer bound to a PlayerView. The constructor builds the player, loads a media
 * item with any WebVTT subtitles, seeks to a position saved in SharedPreferences and starts
 * playback. A player listener ties playback state to the custom controls overlay and to a 500 ms
 * polling loop. That loop fires a one-shot near-end callback and saves the position every five
 * seconds. A touch listener turns vertical swipes into volume or brightness percentages for a
 * GestureCallback, and turns taps into showing or hiding the controls. Public methods expose track
 * lists and overrides, speed, locking, and save-first pause, stop and release calls.
 */
package com.telnorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps ExoPlayer setup, touch controls, speed/audio/subtitle
 * controls, and position save/restore.
 */
public class PlayerManager {

    // Time between saves of the playback position while playing.
    private static final long POSITION_SAVE_INTERVAL_MS = 5_000;

    // How long after the last touch the controls stay visible while playing.
    private static final long CONTROLS_AUTOHIDE_DELAY_MS = 4_000;
    // Touch slop for swipe gestures so taps don't register as zero-length drags.
    private static final int GESTURE_MIN_DIST = 12;
    // Two taps within this window count as a double tap (hides the controls).
    private static final long DOUBLE_TAP_MS = 300;

    /**
     * Main-looper handler shared by the auto-hide runnable and the position poll, so both run on
     * the UI thread and can be cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerView playerView;
    private final ExoPlayer player;

    // Callback interface for the next episode feature.
    public interface NextEpisodeListener {
        void onNearEnd(long remainingMs);
    }

    /**
     * The preference file is shared with PlayerSwitch, which keeps its VLC flags in it. Position
     * and duration keys are a prefix plus the hashCode of positionKeyFor(url).
     */
    static final String PREFS_NAME = "VideoPlaybackPrefs";
    static final String POSITION_PREFIX = "position_";
    static final String DURATION_PREFIX = "duration_";
    private final SharedPreferences prefs;

    // Normalize a stream URL into a stable position-storage key: drop the query
    // string and fragment so per-session tokens don't produce a fresh key.
    static String positionKeyFor(String videoUrl) {
        // A null URL yields an empty key instead of an exception.
        if (videoUrl == null) return "";
        try {
            return Uri.parse(videoUrl).buildUpon().clearQuery().fragment(null).build().toString();
        } catch (Exception ignored) {
            // If parsing fails, the raw URL is used unchanged as the key.
            return videoUrl;
        }
    }
    /**
     * Every save and clear derives its preference key from this value, so it must be set before a
     * new item plays, as initializePlayer and playNextEpisode do.
     */
    private String currentVideoUrl;

    // State variables.
    private boolean nearEndFired = false;
    /**
     * Set when the item plays to its end and cleared once it buffers or plays again, so the saves
     * on pause, stop and release cannot store the end position that was just cleared.
     */
    private boolean playbackEnded = false;
    /**
     * Reset when polling starts, so the first periodic save comes five seconds after playback
     * starts or resumes.
     */
    private long lastPositionSaveTime = 0;
    /**
     * While true, the touch listener consumes every event and does nothing with it.
     */
    private boolean locked = false;
    /**
     * Time of the last tap-up that was not a swipe; used for double-tap detection.
     */
    private long lastTapTime = 0;

    // Gesture callback interface.
    public interface GestureCallback {
        void onVolumeGesture(int newVolumePercent);
        void onBrightnessGesture(int newBrightnessPercent);
        int getCurrentVolumePercent();
        int getCurrentBrightnessPercent();
        /** Fired once when a swipe-gesture finger lifts. */
        void onGestureEnd();
    }

    /**
     * May be null; the poll checks before calling it.
     */
    private NextEpisodeListener nextEpisodeListener;

    /**
     * May be null; every gesture call site checks, and swipes then change nothing.
     */
    private GestureCallback gestureCallback;

    // Gesture tracking.
    private float gestureStartX, gestureStartY;
    /**
     * Becomes true once vertical travel exceeds GESTURE_MIN_DIST; until then the touch counts as a
     * tap.
     */
    private boolean gestureActive = false;
    /**
     * Chosen at touch-down from which half of the view the finger landed in: right for volume,
     * left for brightness.
     */
    private boolean gestureIsVolume = false;
    /**
     * Percent read at touch-down. Each move applies its total offset to this base, not to the last
     * value sent, so the result depends only on the distance from the start point.
     */
    private int gestureBaseValue = 0;

    // Runnables.
    private Runnable positionCheckRunnable;
    /**
     * Holds the single pending auto-hide; it is replaced each time one is scheduled.
     */
    private Runnable hideControlsRunnable;

    public PlayerManager(Context context, PlayerView playerView, JSONObject video) {
        this.playerView = playerView;

        // Create the track selector used to pick subtitles and audio tracks.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        // Match ExoPlayer's seek step to our on-screen +10/-10 buttons.
        player = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build();
        // Set the view's player before touch handling is attached in initializePlayer.
        playerView.setPlayer(player);

        // Disable auto-hiding from PlayerView (we handle it via touch).
        playerView.setControllerHideOnTouch(false);
        // prefs must be assigned before initializePlayer, which reads the saved position from it.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Initialize the player with the video data.
        initializePlayer(video);
    }

    /**
     * Builds the media item. A non-empty subtitles array takes precedence over the single URL, and
     * only URLs ending in ".vtt" are attached, as WebVTT.
     */
    private MediaItem buildMediaItem(String videoUrl, JSONArray subtitles, String singleSubUrl) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(videoUrl));

        List<MediaItem.SubtitleConfiguration> subtitleConfigs = new ArrayList<>();

        if (subtitles != null && subtitles.length() > 0) {
            for (int i = 0; i < subtitles.length(); i++) {
                JSONObject subObj = subtitles.optJSONObject(i);
                if (subObj == null) continue;

                String subUrl = subObj.optString("url", "");
                // The fallback label is numbered from 1 by array position.
                String label = subObj.optString("label", "زیرنویس " + (i + 1));

                // Entries with no URL, or whose URL does not end in ".vtt" (case-sensitive, so a
                // query string after ".vtt" also fails), are skipped without notice.
                if (subUrl.isEmpty() || !subUrl.endsWith(".vtt")) continue;

                MediaItem.SubtitleConfiguration.Builder subBuilder =
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage(label)
                                .setLabel(label);
                // Only array index 0 gets the default flag. If that entry was skipped, no subtitle
                // is marked default.
                if (i == 0) {
                    subBuilder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);
                }

                subtitleConfigs.add(subBuilder.build());
            }
        } else if (singleSubUrl != null && !singleSubUrl.isEmpty() && singleSubUrl.endsWith(".vtt")) {
            subtitleConfigs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(singleSubUrl))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage("fa")
                    .setLabel("فارسی")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build());
        }

        // Subtitle configurations are set only when at least one passed the checks.
        if (!subtitleConfigs.isEmpty()) {
            builder.setSubtitleConfigurations(subtitleConfigs);
        }

        return builder.build();
    }

    /**
     * getString throws JSONException when "videoUrl" is missing. The catch below then swallows it,
     * so nothing is loaded and neither the player listener nor the touch listener is attached.
     */
    private void initializePlayer(JSONObject video) {
        try {
            String videoUrl = video.getString("videoUrl");
            JSONArray subtitles = video.optJSONArray("subtitles");
            String singleSubUrl = video.optString("subtitle", "");

            currentVideoUrl = videoUrl;
            MediaItem mediaItem = buildMediaItem(videoUrl, subtitles, singleSubUrl);

            player.setMediaItem(mediaItem);
            player.prepare();

            // Seek to the saved position if one exists.
            long savedPos = prefs.getLong(POSITION_PREFIX + positionKeyFor(currentVideoUrl).hashCode(), 0);
            // Only a positive saved position triggers a seek; otherwise playback starts from the
            // beginning.
            if (savedPos > 0) {
                player.seekTo(savedPos);
            }

            // Playback begins as soon as the prepared media is ready.
            player.setPlayWhenReady(true);

            // Add player event listener.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Reaching the end deletes the saved position and duration, so the next open
                    // starts from the beginning. Going idle saves the current position, unless the
                    // item had ended.
                    playbackEnded = state == Player.STATE_ENDED
                            || (state == Player.STATE_IDLE && playbackEnded);
                    if (state == Player.STATE_ENDED) {
                        clearSavedPosition();
                    } else if (state == Player.STATE_IDLE) {
                        // Save progress when the player goes idle.
                        saveCurrentPosition();
                    }

                    // Buffering brings the controls back. Becoming ready while playing starts the
                    // auto-hide countdown.
                    if (state == Player.STATE_BUFFERING) {
                        fadeInControls();
                    } else if (state == Player.STATE_READY && player.isPlaying()) {
                        fadeOutControlsDelayed();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // The poll loop runs only while the player reports it is playing.
                    if (isPlaying) {
                        startPositionChecking();
                    } else {
                        stopPositionChecking();
                    }
                }
            });

            // Touch controls: swipes adjust volume/brightness, taps show the
            // controls and schedule auto-hide, double taps hide them.
            playerView.setOnTouchListener((v, event) -> {
                // Returning true while locked swallows the touch, so the PlayerView controller
                // never sees it either.
                if (locked) return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        gestureStartX = event.getX();
                        gestureStartY = event.getY();
                        gestureActive = false;
                        gestureIsVolume = event.getX() > v.getWidth() / 2f;
                        // With no callback, gestureBaseValue keeps whatever it held from the
                        // previous touch.
                        if (gestureCallback != null) {
                            gestureBaseValue = gestureIsVolume
                                    ? gestureCallback.getCurrentVolumePercent()
                                    : gestureCallback.getCurrentBrightnessPercent();
                        }
                        // Any new touch cancels the auto-hide countdown; the
                        // controls stay fully on screen while the finger is down.
                        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
                        // Controls are shown on every touch-down; the release below decides
                        // whether they hide again.
                        fadeInControls();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Vertical swipe = volume (right half) / brightness (left half).
                        float dy = gestureStartY - event.getY();
                        // Once the threshold is crossed the gesture stays active until the finger
                        // lifts, even if it moves back.
                        if (!gestureActive && Math.abs(dy) > GESTURE_MIN_DIST) {
                            gestureActive = true;
                        }
                        if (gestureActive && gestureCallback != null) {
                            // A full swipe maps to the full 0-100% range over half the screen height.
                            int delta = (int) (dy / (v.getHeight() * 0.5f) * 100f);
                            int value = Math.max(0, Math.min(100, gestureBaseValue + delta));
                            if (gestureIsVolume) gestureCallback.onVolumeGesture(value);
                            else gestureCallback.onBrightnessGesture(value);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // A finished swipe ends here. It never counts as a tap and does not update
                        // lastTapTime.
                        if (gestureActive) {
                            if (gestureCallback != null) gestureCallback.onGestureEnd();
                            gestureActive = false;
                            break;
                        }
                        long now = System.currentTimeMillis();
                        // Example: taps released at 1000 ms and 1250 ms differ by 250, which is
                        // under 300, so the second is a double tap.
                        boolean doubleTap = (now - lastTapTime) < DOUBLE_TAP_MS;
                        lastTapTime = now;
                        // A double tap hides the controls only if they are visible. Any other tap
                        // restarts the auto-hide countdown while playing and auto-hide is allowed.
                        if (doubleTap && areControlsVisible()) {
                            fadeOutControls();
                        } else if (player != null && player.isPlaying() && !preventAutoHide) {
                            fadeOutControlsDelayed();
                        }
                        break;
                }
                return true;
            });

        } catch (JSONException e) {
            // A malformed payload is only logged; the player remains created but empty.
            e.printStackTrace();
        }
    }

    // ══════════════════════════════════════════════════════
    // Controls visibility
    // ══════════════════════════════════════════════════════

    private void fadeOutControls() {
        // Fades alpha to 0 over 400 ms and only then sets GONE. It does nothing if the layout has
        // no controls_container.
        final View controlsContainer = playerView.findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            controlsContainer.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .withEndAction(() -> controlsContainer.setVisibility(View.GONE));
        }
    }

    /**
     * Visibility is set before the animation so the fade-in is visible from its first frame.
     */
    private void fadeInControls() {
        final View controlsContainer = playerView.findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            controlsContainer.setVisibility(View.VISIBLE);
            controlsContainer.animate()
                    .alpha(1f)
                    .setDuration(300);
        }
    }

    private boolean areControlsVisible() {
        View c = playerView.findViewById(R.id.controls_container);
        // Alpha above 0.5 is required, so controls that are partway through fading out count as
        // hidden.
        return c != null && c.getVisibility() == View.VISIBLE && c.getAlpha() > 0.5f;
    }

    /**
     * Removing the previous runnable first keeps one pending hide, so repeated calls restart the
     * four-second countdown.
     */
    private void fadeOutControlsDelayed() {
        if (preventAutoHide) return; // don't auto-hide while auto-hide is prevented
        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
        hideControlsRunnable = this::fadeOutControls;
        handler.postDelayed(hideControlsRunnable, CONTROLS_AUTOHIDE_DELAY_MS);
    }

    // ══════════════════════════════════════════════════════
    // Locked mode
    // ══════════════════════════════════════════════════════

    public void setLocked(boolean isLocked) {
        // Only gates touch handling; the controls' visibility is left unchanged.
        this.locked = isLocked;
    }

    // ── Auto-hide prevention ──
    private boolean preventAutoHide = false;
    /**
     * Turning prevention on cancels any pending hide and shows the controls. Turning it off
     * restarts the countdown, but only while playing.
     */
    public void setPreventAutoHide(boolean prevent) {
        this.preventAutoHide = prevent;
        if (prevent) {
            if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
            fadeInControls(); // ensure controls visible
        } else {
            if (player != null && player.isPlaying()) fadeOutControlsDelayed();
        }
    }

    /** Cancel any pending auto-hide and fade the controls out immediately. */
    public void hideControlsImmediate() {
        // Uses a 200 ms fade, shorter than the 400 ms fade in fadeOutControls.
        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
        final View c = playerView.findViewById(R.id.controls_container);
        if (c != null) c.animate().alpha(0f).setDuration(200).withEndAction(() -> c.setVisibility(View.GONE));
    }

    /**
     * Show the custom controls and schedule auto-hide while playing.
     */
    public void showControlsWithAutoHide() {
        // Cancel any pending hide first, so a countdown that was already running cannot hide the
        // controls just shown.
        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
        fadeInControls();
        if (player != null && player.isPlaying() && !preventAutoHide) fadeOutControlsDelayed();
    }

    // ══════════════════════════════════════════════════════
    // Next episode logic
    // ══════════════════════════════════════════════════════

    private void startPositionChecking() {
        // Stop any earlier loop first so only one poll runs at a time.
        stopPositionChecking();
        lastPositionSaveTime = System.currentTimeMillis();
        positionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop keeps rescheduling itself even while not playing; only
                // stopPositionChecking ends it.
                if (player != null && player.isPlaying()) {
                    long duration = player.getDuration();
                    long position = player.getCurrentPosition();
                    long remaining = duration - position;

                    // Fire near-end callback once.
                    if (duration > 0 && remaining <= 10000 && remaining > 0 && !nearEndFired) {
                        // Set before calling the listener, and kept until resetNearEndFlag or
                        // playNextEpisode. Example: duration 600000 and position 591000 give
                        // remaining 9000, which fires. An unknown duration fails the duration > 0
                        // test.
                        nearEndFired = true;
                        if (nextEpisodeListener != null) {
                            nextEpisodeListener.onNearEnd(remaining);
                        }
                    }

                    // Periodically persist the position while playing.
                    long now = System.currentTimeMillis();
                    // Example: saved at 10000 ms wall time, a tick at 14500 is too early, and one
                    // at 15000 saves.
                    if (now - lastPositionSaveTime >= POSITION_SAVE_INTERVAL_MS) {
                        lastPositionSaveTime = now;
                        saveCurrentPosition();
                    }
                }
                // Polls every 500 ms, so the near-end check can fire up to half a second late.
                handler.postDelayed(this, 500);
            }
        };
        // The first check runs on the next handler turn rather than after a delay.
        handler.post(positionCheckRunnable);
    }

    private void stopPositionChecking() {
        if (positionCheckRunnable != null) {
            handler.removeCallbacks(positionCheckRunnable);
            positionCheckRunnable = null;
        }
    }

    public void setNextEpisodeListener(NextEpisodeListener listener) {
        this.nextEpisodeListener = listener;
    }

    public void setGestureCallback(GestureCallback callback) {
        this.gestureCallback = callback;
    }

    /**
     * Lets the near-end callback fire again for the same item.
     */
    public void resetNearEndFlag() {
        this.nearEndFired = false;
    }

    /**
     * Replaces the item without saving the old position or restoring a saved one for the new URL.
     * The existing listeners stay attached, and the subtitle goes through the single-URL path.
     */
    public void playNextEpisode(String videoUrl, String subtitleUrl) {
        currentVideoUrl = videoUrl;
        nearEndFired = false;

        // Build new media item with the subtitle.
        MediaItem newItem = buildMediaItem(videoUrl, null, subtitleUrl);
        player.setMediaItem(newItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    // ══════════════════════════════════════════════════════
    // Track selection
    // ══════════════════════════════════════════════════════

    public List<Tracks.Group> getTextTrackGroups() {
        List<Tracks.Group> result = new ArrayList<>();
        if (player == null) return result;

        // The current tracks are empty until the prepared media exposes them, so these lists can
        // be empty right after loading.
        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Names are flattened across all groups and skip unsupported tracks. A position in this list
     * is not itself a group and track index for selectTextTrack.
     */
    public List<String> getTextTrackNames() {
        List<String> names = new ArrayList<>();
        List<Tracks.Group> groups = getTextTrackGroups();
        for (Tracks.Group group : groups) {
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    Format format = group.getTrackFormat(i);
                    String name;
                    if (format.label != null && !format.label.isEmpty()) {
                        name = format.label;
                    } else if (format.language != null) {
                        name = format.language;
                    } else {
                        // The fallback number comes from the list position, counting across
                        // groups.
                        name = "زیرنویس " + (names.size() + 1);
                    }
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * setOverrideForType replaces any existing override for text tracks. trackIndex is not
     * range-checked here.
     */
    public void selectTextTrack(int groupIndex, int trackIndex) {
        List<Tracks.Group> groups = getTextTrackGroups();
        if (groupIndex >= 0 && groupIndex < groups.size()) {
            Tracks.Group group = groups.get(groupIndex);
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setOverrideForType(
                                    new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex)
                            ).build()
            );
        }
    }

    public void setPlaybackSpeed(float speed) {
        // Sets speed only; pitch keeps its default of 1.
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public List<Tracks.Group> getAudioTrackGroups() {
        List<Tracks.Group> result = new ArrayList<>();
        if (player == null) return result;

        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                result.add(group);
            }
        }
        return result;
    }

    public List<String> getAudioTrackNames() {
        List<String> names = new ArrayList<>();
        List<Tracks.Group> groups = getAudioTrackGroups();

        for (Tracks.Group group : groups) {
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    Format format = group.getTrackFormat(i);
                    String name;
                    if (format.label != null && !format.label.isEmpty()) {
                        name = format.label;
                    } else if (format.language != null) {
                        name = format.language;
                    } else {
                        // Unlike subtitles, the audio fallback number is the track index within
                        // its group.
                        name = "صدای " + (i + 1);
                    }
                    names.add(name);
                }
            }
        }

        // If no audio track is supported, placeholder names are produced, one per track in the
        // first group.
        if (names.isEmpty() && !groups.isEmpty()) {
            for (int i = 0; i < groups.get(0).length; i++) {
                names.add("صدا " + (i + 1));
            }
        }
        return names;
    }

    /**
     * Works like selectTextTrack, replacing any audio override with the given group and track.
     */
    public void selectAudioTrack(int groupIndex, int trackIndex) {
        List<Tracks.Group> groups = getAudioTrackGroups();
        if (groupIndex >= 0 && groupIndex < groups.size()) {
            Tracks.Group group = groups.get(groupIndex);
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setOverrideForType(
                                    new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex)
                            ).build()
            );
        }
    }

    // ══════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════

    private void saveCurrentPosition() {
        // A position of 0 is never saved, so a save at the very start cannot overwrite a stored
        // resume point, nor is any position after the end. Duration is stored only when known.
        if (player != null && currentVideoUrl != null && !playbackEnded) {
            long position = player.getCurrentPosition();
            long duration = player.getDuration();
            if (position > 0) {
                int key = positionKeyFor(currentVideoUrl).hashCode();
                SharedPreferences.Editor ed =
                        prefs.edit().putLong(POSITION_PREFIX + key, position);
                // Also record the total length.
                if (duration > 0) ed.putLong(DURATION_PREFIX + key, duration);
                // apply() writes asynchronously, so the calling thread is not blocked.
                ed.apply();
            }
        }
    }

    /**
     * Removes both the position and the duration entry for the current URL.
     */
    private void clearSavedPosition() {
        if (currentVideoUrl != null) {
            int key = positionKeyFor(currentVideoUrl).hashCode();
            prefs.edit().remove(POSITION_PREFIX + key).remove(DURATION_PREFIX + key).apply();
        }
    }

    /**
     * Save the position and pause, keeping the player prepared.
     */
    public void pauseForBackground() {
        // Saves before pausing so the stored position matches where playback stopped.
        saveCurrentPosition();
        if (player != null) player.pause();
    }

    public void stopPlayer() {
        // Saves before stop() while the current position is still available, then halts the poll.
        saveCurrentPosition();
        stopPositionChecking();
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Ends the player's life; later calls on it, or on methods that use it, must not follow.
     */
    public void releasePlayer() {
        saveCurrentPosition();
        stopPositionChecking();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
        }
    }

    public String getCurrentVideoUrl() {
        return currentVideoUrl;
    }

    public ExoPlayer getPlayer() {
        // The same instance this class controls; changes made through it bypass the state kept
        // here.
        return player;
    }
}
