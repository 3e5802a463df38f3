/*
 * Runs a full-screen landscape video activity around a PlayerManager and hands playback to a
 * VLC-based activity whenever the built-in player cannot decode the file. onCreate parses the JSON
 * "data" extra and may forward it to VLC at once. Otherwise it builds the UI, creates the
 * PlayerManager and wires player, gesture, subtitle, speed, lock and next-episode listeners. Track
 * changes and playback errors feed checkUnsupportedTracks and handlePlaybackError, which call
 * autoSwitchToVlc. That path rebuilds the JSON through currentData, so VLC resumes the episode
 * that is actually playing at the same position. Lifecycle callbacks pause and resume playback and
 * release the player, handlers and countdown when the activity is destroyed.
 */
package com.telnorio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends AppCompatActivity implements PlayerManager.GestureCallback {

    private PlayerView playerView;
    private PlayerManager playerManager;
    private ImageView playPauseButton;
    private ImageButton btnBack, btnRew, btnFfwd, btnLock, btnUnlockOverlay;
    private TextView btnAudio, tvAudioUnavailable, tvSpeed, tvEpisodeInfo;
    private ScrollView settingsWrapper;
    private LinearLayout speedWrapper;

    // Next episode overlay
    private LinearLayout nextEpisodeOverlay;
    private TextView tvNextCountdown, tvNextEpName;
    private Button btnPlayNext, btnCancelNext;

    private ImageButton subtitleButton;
    private ImageButton settingsButton;
    private Spinner subtitleColorSpinner, subtitleBgColorSpinner, subtitleSizeSpinner;
    private LinearLayout subtitleTrackContainer;
    private SubtitleView subtitleView;
    private CaptionStyleCompat subtitleStyle;

    // Gesture overlay
    private View gestureOverlay;
    private ImageView gestureIcon;
    private TextView gestureValueText;
    private AudioManager audioManager;

    private boolean isLocked = false;
    private final Handler gestureHideHandler = new Handler(Looper.getMainLooper());
    private Runnable gestureHideRunnable;
    /**
     * Set once a handoff to VLC or the "cannot play" dialog has started; every track and error
     * path checks it first, so a burst of callbacks triggers only one switch or one dialog.
     */
    private boolean switchingPlayer = false;
    private JSONObject videoData;
    /**
     * The unparsed intent JSON, kept so currentData can rebuild an up-to-date copy for VLC without
     * changing videoData.
     */
    private String rawData;
    /**
     * True only while a next episode URL exists and has not been played yet; playNextEpisodeNow
     * clears it so the overlay cannot appear a second time.
     */
    private boolean hasNextEpisode = false;
    private String nextEpisodeUrl;
    private String nextEpisodeSubtitle;
    private String nextEpisodeName;
    private boolean wasPlayingBeforeBackground = false;

    // Auto-play countdown
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;
    /**
     * Seconds left on the auto-play countdown, reset to 10 each time the overlay is shown and
     * decremented once per tick.
     */
    private int countdownSeconds = 10;

    /**
     * Last chosen playback speed, compared exactly against the literals in updateSpeedHighlight to
     * pick the highlighted row.
     */
    private float currentSpeed = 1f;
    /**
     * Subtitle height as a fraction of the view, for example 0.06 from a size entry of "6"; onCues
     * reapplies it.
     */
    private float currentSubtitleSize = 0.06f;

    @SuppressLint({"ClickableViewAccessibility", "SourceLockedOrientationActivity"})
    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android);
        setupFullScreen();

        // Everything the player needs comes from this JSON string, so the activity closes with a
        // toast when it is missing or unparsable.
        String data = getIntent().getStringExtra(PlayerSwitch.EXTRA_DATA);
        if (data == null) {
            Toast.makeText(this, "فایلی برای پخش یافت نشد!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        rawData = data;

        try {
            videoData = new JSONObject(data);
            nextEpisodeUrl = videoData.optString("nextEpisodeUrl", "");
            nextEpisodeSubtitle = videoData.optString("nextEpisodeSubtitle", "");
            nextEpisodeName = videoData.optString("nextEpisodeName", "");
            // An empty nextEpisodeUrl (the optString default) means there is no next episode, so
            // the overlay and countdown never start.
            hasNextEpisode = !nextEpisodeUrl.isEmpty();
        } catch (JSONException e) {
            Toast.makeText(this, "خطا در پردازش داده‌ها!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Hand off to VLC right away when it is preferred for this file and available.
        if (PlayerSwitch.prefersVlc(this, videoData.optString("videoUrl", ""))
                && PlayerSwitch.vlcAvailable(this)) {
            // finish() comes before the launch so this activity does not stay on the back stack
            // under the VLC one. The original data string and start position are forwarded
            // unchanged.
            finish();
            PlayerSwitch.launch(this, VlcPlayerActivity.class, data,
                    getIntent().getLongExtra(PlayerSwitch.EXTRA_START, -1));
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initUI();
        setupSubtitleStyle();

        playerView = findViewById(R.id.playerView);
        playerManager = new PlayerManager(this, playerView, videoData);

        // Seek to last watched position if provided
        long startPos = getIntent().getLongExtra(PlayerSwitch.EXTRA_START, -1);
        // The default of -1 and a position of 0 both skip the seek, so playback starts from the
        // beginning.
        if (startPos > 0) playerManager.getPlayer().seekTo(startPos);

        // Listeners are attached after the PlayerManager exists because each setup method reads
        // from or registers on it.
        setupPlayerListeners();
        setupEpisodeInfo();
        setupNextEpisodeOverlay();
        setupSpinners();
        setupListeners();

        // Register gesture callback
        playerManager.setGestureCallback(this);
    }

    private void setupFullScreen() {
        // Hides the status bar, keeps the screen on during playback and forces landscape. The
        // system UI flags also hide the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void initUI() {
        playPauseButton      = findViewById(R.id.custom_play_pause);
        subtitleButton       = findViewById(R.id.subtitle_show_hide);
        settingsButton       = findViewById(R.id.settingsButton);
        btnBack              = findViewById(R.id.btn_back);
        btnRew               = findViewById(R.id.btn_rew);
        btnFfwd              = findViewById(R.id.btn_ffwd);
        btnAudio             = findViewById(R.id.btn_audio);
        tvAudioUnavailable   = findViewById(R.id.tv_audio_unavailable);
        tvSpeed              = findViewById(R.id.tv_speed);
        tvEpisodeInfo        = findViewById(R.id.tv_episode_info);
        subtitleView         = findViewById(R.id.exo_subtitles);
        settingsWrapper      = findViewById(R.id.settingsWrapper);
        speedWrapper         = findViewById(R.id.speedWrapper);
        nextEpisodeOverlay   = findViewById(R.id.next_episode_overlay);
        tvNextCountdown      = findViewById(R.id.tv_next_countdown);
        tvNextEpName         = findViewById(R.id.tv_next_ep_name);
        btnPlayNext          = findViewById(R.id.btn_play_next);
        btnCancelNext        = findViewById(R.id.btn_cancel_next);
        btnLock              = findViewById(R.id.btn_lock);
        btnUnlockOverlay     = findViewById(R.id.btn_unlock_overlay);
        subtitleColorSpinner = findViewById(R.id.subtitle_color_spinner);
        subtitleBgColorSpinner = findViewById(R.id.subtitle_bg_color_spinner);
        subtitleSizeSpinner  = findViewById(R.id.subtitle_size_spinner);
        subtitleTrackContainer = findViewById(R.id.subtitle_track_container);
        gestureOverlay       = findViewById(R.id.gesture_overlay);
        gestureIcon          = findViewById(R.id.gesture_icon);
        gestureValueText     = findViewById(R.id.gesture_value);
    }

    private void setupSubtitleStyle() {
        // Default subtitle look: white text, no background or window colour, black outline and the
        // app font. The spinner listeners replace single fields of this object later.
        subtitleStyle = new CaptionStyleCompat(
                Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                ResourcesCompat.getFont(this, R.font.iranyekan)
        );
    }

    private void setupPlayerListeners() {
        playerManager.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Keeps the custom play/pause icon in step with the real player state, including
                // pauses that come from the lifecycle or from other code.
                playPauseButton.setImageResource(isPlaying
                        ? R.drawable.motion_paused_34
                        : R.drawable.motion_play_34);
            }

            @Override
            public void onCues(@NonNull CueGroup cueGroup) {
                if (subtitleView != null && subtitleStyle != null) {
                    // Reapplies the current style and size on every cue change, so the latest
                    // spinner choices also apply to cues rendered after a track switch.
                    subtitleView.setStyle(subtitleStyle);
                    subtitleView.setFractionalTextSize(currentSubtitleSize);
                }
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // Each track change refreshes the audio button and the subtitle list and may start
                // the switch to VLC.
                checkAndShowAudioButton();
                updateSubtitleSelector();
                checkUnsupportedTracks(tracks);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                handlePlaybackError(error);
            }
        });

        playerManager.setNextEpisodeListener(remainingMs -> {
            // Called by PlayerManager when the next-episode point is reached. The overlay is
            // posted to the UI thread and shown only while a next episode is still pending.
            if (hasNextEpisode) {
                runOnUiThread(this::showNextEpisodeOverlay);
            }
        });
    }

    /**
     * Switches to VLC as soon as the known tracks contain video or audio
     * that no available decoder supports.
     */
    private void checkUnsupportedTracks(@NonNull Tracks tracks) {
        // An empty Tracks object carries no information yet, so the check waits for a later track
        // change.
        if (switchingPlayer || tracks.isEmpty()) return;

        boolean hasVideo = false;
        boolean hasAudio = false;
        for (Tracks.Group group : tracks.getGroups()) {
            hasVideo |= group.getType() == C.TRACK_TYPE_VIDEO;
            hasAudio |= group.getType() == C.TRACK_TYPE_AUDIO;
        }

        // isTypeSupported with allowExceedsCapabilities true is false only when no track of that
        // type can be played at all. Combined with hasVideo or hasAudio, a file with no audio
        // group never counts as audio-unsupported.
        boolean videoUnsupported = hasVideo
                && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true);
        boolean audioUnsupported = hasAudio
                && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true);

        if (videoUnsupported || audioUnsupported) {
            Log.w("VideoPlayer", "unsupported tracks video=" + videoUnsupported
                    + " audio=" + audioUnsupported);
            // When both video and audio are unsupported, the video label is passed.
            autoSwitchToVlc(videoUnsupported ? "تصویر" : "صدای");
        }
    }

    private void handlePlaybackError(@NonNull PlaybackException error) {
        if (switchingPlayer) return;

        int code = error.errorCode;
        Log.w("VideoPlayer", "playback error " + code + " " + error.getErrorCodeName(), error);
        // Media3 decoder errors (4xxx), audio-track errors (5xxx) and container parsing errors
        // mean this player cannot handle the file, so they go to VLC. IO errors (2xxx) only show a
        // connection toast and leave the activity open.
        if ((code >= 4000 && code < 5000) || (code >= 5000 && code < 6000)
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) {
            autoSwitchToVlc("");
        } else if (code >= 2000 && code < 3000) {
            Toast.makeText(this, "خطا در اتصال؛ اینترنت را بررسی کنید و دوباره پخش کنید", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "پخش انجام نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show();
        }
    }

    private void autoSwitchToVlc(String failedTrackType) {
        if (switchingPlayer) return;
        // The URL is read before the dialog so the external-app button opens the episode that
        // failed, even if it is the next episode.
        String url = playerManager.getCurrentVideoUrl();
        if (!PlayerSwitch.vlcAvailable(this)) {
            // Setting the flag here stops later errors or track changes from stacking more dialogs
            // on top of this one.
            switchingPlayer = true;
            playerManager.getPlayer().pause();
            new AlertDialog.Builder(this)
                    .setTitle("پخش این فایل ممکن نیست")
                    .setMessage("پخش‌کننده داخلی این فایل را روی گوشی شما پشتیبانی نمی‌کند. می‌توانید با یک اپ پخش‌کننده دیگر بازش کنید.")
                    .setPositiveButton("پخش با اپ دیگر",
                            (d, w) -> PlayerSwitch.openExternal(this, url))
                    .setNegativeButton("بستن", null)
                    .show();
            return;
        }

        // Remember VLC for this file and switch to it.
        PlayerSwitch.rememberVlc(this, url, true);
        switchToVlc();
    }

    private void switchToVlc() {
        // A second call after finish() has begun would launch VLC twice, so it returns early.
        if (isFinishing()) return;
        switchingPlayer = true;
        // Clamped so the position handed to VLC is never negative.
        long position = Math.max(0, playerManager.getPlayer().getCurrentPosition());
        // The data is built before pause and finish, while the PlayerManager still reports the
        // current URL.
        String data = currentData();
        playerManager.getPlayer().pause();
        finish();
        PlayerSwitch.launch(this, VlcPlayerActivity.class, data, position);
    }

    private String currentData() {
        // Starts from a fresh parse of rawData so the stored videoData is left unchanged. It
        // returns rawData unchanged if that JSON cannot be parsed.
        try {
            JSONObject data = new JSONObject(rawData);
            String current = playerManager.getCurrentVideoUrl();
            // A current URL that differs from the original videoUrl means the next episode is
            // playing. For example, original A with current B rewrites videoUrl to B and clears
            // nextEpisodeUrl, so VLC does not offer B's successor as A's next episode.
            if (current != null && !current.equals(data.optString("videoUrl"))) {
                data.put("videoUrl", current);
                // The next episode is playing: drop the original episode's subtitle
                // tracks and use the next episode's subtitle instead.
                data.put("subtitles", new JSONArray());
                data.put("subtitle", nextEpisodeSubtitle);
                data.put("nextEpisodeUrl", "");
                if (!nextEpisodeName.isEmpty()) {
                    data.put("episodeName", nextEpisodeName);
                }
            }
            return data.toString();
        } catch (JSONException ignored) {
            return rawData;
        }
    }

    private void setupEpisodeInfo() {
        try {
            String postType   = videoData.optString("postType", "movie");
            String postTitle  = videoData.optString("postTitle", "");
            String epName     = videoData.optString("episodeName", "");
            int epIndex       = videoData.optInt("episodeIndex", 0);
            int totalEpisodes = videoData.optInt("totalEpisodes", 0);

            // Movies show only the title. For a serial with title T, episode name E, index 3 and
            // 10 episodes, the text is "T  ·  E  ·  3/10". With totalEpisodes 0 the counter is
            // dropped, and an empty episode name falls back to the title alone.
            String displayText = postTitle;
            if ("serial".equals(postType) && !epName.isEmpty()) {
                displayText = totalEpisodes > 0
                        ? postTitle + "  ·  " + epName + "  ·  " + epIndex + "/" + totalEpisodes
                        : postTitle + "  ·  " + epName;
            }
            if (tvEpisodeInfo != null) tvEpisodeInfo.setText(displayText);
        } catch (Exception e) {
            Log.e("VideoPlayer", "Error setting episode info", e);
        }
    }

    private void setupNextEpisodeOverlay() {
        // Without a next episode the buttons get no listeners, and showNextEpisodeOverlay refuses
        // to show the overlay.
        if (!hasNextEpisode || nextEpisodeOverlay == null) return;

        if (tvNextEpName != null) {
            tvNextEpName.setText(nextEpisodeName.isEmpty() ? "قسمت بعدی" : nextEpisodeName);
        }

        if (btnPlayNext != null) {
            btnPlayNext.setOnClickListener(v -> playNextEpisodeNow());
        }

        if (btnCancelNext != null) {
            btnCancelNext.setOnClickListener(v -> dismissNextEpisodeOverlay());
        }
    }

    private void showNextEpisodeOverlay() {
        if (nextEpisodeOverlay == null || !hasNextEpisode) return;
        nextEpisodeOverlay.setVisibility(View.VISIBLE);
        // The reset allows a fresh 10-second run each time the overlay appears.
        countdownSeconds = 10;
        startCountdown();
    }

    private void startCountdown() {
        // Any previous chain is removed first; otherwise two runnables would decrement the same
        // counter and the countdown would run twice as fast.
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (tvNextCountdown != null) {
                    tvNextCountdown.setText("پخش قسمت بعدی در " + countdownSeconds + " ثانیه");
                }
                // The first tick is posted immediately, so the text shows 10, 9 … 0 and playback
                // starts at the tick that shows 0, about ten seconds after the overlay appears.
                if (countdownSeconds <= 0) {
                    playNextEpisodeNow();
                } else {
                    countdownSeconds--;
                    countdownHandler.postDelayed(this, 1000);
                }
            }
        };
        // post rather than postDelayed, so the countdown text is filled in at once.
        countdownHandler.post(countdownRunnable);
    }

    private void playNextEpisodeNow() {
        // Dismissing first cancels the countdown, so a manual tap on the play-next button cannot
        // be followed by a second automatic start.
        dismissNextEpisodeOverlay();
        // The player keeps running in this activity; only the URL and subtitle change. currentData
        // later detects this from the URL difference.
        playerManager.playNextEpisode(nextEpisodeUrl, nextEpisodeSubtitle);
        if (tvEpisodeInfo != null && !nextEpisodeName.isEmpty()) {
            tvEpisodeInfo.setText(nextEpisodeName);
        }
        hasNextEpisode = false; // Only one next episode
    }

    private void dismissNextEpisodeOverlay() {
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        if (nextEpisodeOverlay != null) nextEpisodeOverlay.setVisibility(View.GONE);
    }

    private void checkAndShowAudioButton() {
        if (btnAudio == null) return;
        // The names are read on the calling thread and only the visibility change is posted to the
        // UI thread. A single audio track hides the button and shows the "unavailable" label
        // instead.
        List<String> audioTracks = playerManager.getAudioTrackNames();
        runOnUiThread(() -> {
            if (audioTracks.size() > 1) {
                btnAudio.setVisibility(View.VISIBLE);
                if (tvAudioUnavailable != null) tvAudioUnavailable.setVisibility(View.GONE);
            } else {
                btnAudio.setVisibility(View.GONE);
                if (tvAudioUnavailable != null) tvAudioUnavailable.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAudioTrackDialog() {
        List<String> audioTracks = playerManager.getAudioTrackNames();
        // An empty list shows a toast instead of an empty dialog.
        if (audioTracks.isEmpty()) {
            Toast.makeText(this, "صدای دوزبانه موجود نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] tracks = audioTracks.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("انتخاب زبان صدا")
                .setItems(tracks, (dialog, which) -> {
                    List<Tracks.Group> groups = playerManager.getAudioTrackGroups();
                    // The dialog position counts only supported tracks, group by group. For
                    // example, groups [2 supported] and [1 supported] map which=2 to group 1,
                    // track 0. getAudioTrackNames must list tracks in this same order for the
                    // choice to land on the intended track.
                    int trackIndex = 0;
                    for (int g = 0; g < groups.size(); g++) {
                        Tracks.Group group = groups.get(g);
                        for (int t = 0; t < group.length; t++) {
                            if (group.isTrackSupported(t)) {
                                if (trackIndex == which) {
                                    playerManager.selectAudioTrack(g, t);
                                    return;
                                }
                                trackIndex++;
                            }
                        }
                    }
                })
                .show();
    }

    private void updateSubtitleSelector() {
        if (subtitleTrackContainer == null) return;
        runOnUiThread(() -> {
            // The list is rebuilt from scratch on every track change, so child 0 is always the Off
            // row and the track rows follow in group-then-track order.
            subtitleTrackContainer.removeAllViews();

            // "Off" option
            addSubtitleOption("خاموش", -1, -1, false);

            List<Tracks.Group> textGroups = playerManager.getTextTrackGroups();
            int count = 0;
            for (int g = 0; g < textGroups.size(); g++) {
                Tracks.Group group = textGroups.get(g);
                for (int t = 0; t < group.length; t++) {
                    if (!group.isTrackSupported(t)) continue;
                    Format fmt = group.getTrackFormat(t);
                    // The label falls back from the format label to the language code and then to
                    // a numbered name. For example, the third unlabeled track with no language
                    // shows number 3.
                    String label = (fmt.label != null && !fmt.label.isEmpty()) ? fmt.label
                            : (fmt.language != null) ? fmt.language
                            : "زیرنویس " + (count + 1);
                    boolean isSelected = group.isTrackSelected(t);
                    addSubtitleOption(label, g, t, isSelected);
                    count++;
                }
            }
            // When no supported text track exists, a grey note is added under the Off row instead.
            if (count == 0) {
                TextView noSub = new TextView(this);
                noSub.setText("زیرنویسی موجود نیست");
                noSub.setTextColor(Color.parseColor("#888888"));
                noSub.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
                noSub.setTextSize(12f);
                noSub.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                noSub.setPadding(0, 8, 0, 8);
                subtitleTrackContainer.addView(noSub);
            }
        });
    }

    private void addSubtitleOption(String label, int groupIdx, int trackIdx, boolean isSelected) {
        TextView tv = new TextView(this);
        tv.setText(label);
        // Only a real selected track is highlighted when the list is built; the Off row always
        // starts in the normal colour.
        tv.setTextColor(isSelected && groupIdx >= 0
                ? Color.parseColor("#fd6060")
                : Color.parseColor("#CCCCCC"));
        tv.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
        // The row's group and track, so the highlight can find the row of the chosen track.
        tv.setTag(groupIdx + ":" + trackIdx);
        tv.setTextSize(13f);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setPadding(0, 14, 0, 14);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setOnClickListener(v -> {
            // A negative group index means Off. Off only hides the subtitle view and changes the
            // icon; the selected text track stays as it is.
            if (groupIdx < 0) {
                if (subtitleView != null) subtitleView.setVisibility(View.GONE);
                if (subtitleButton != null) subtitleButton.setImageResource(R.drawable.baseline_closed_caption_disabled_24);
            } else {
                if (subtitleView != null) subtitleView.setVisibility(View.VISIBLE);
                if (subtitleButton != null) subtitleButton.setImageResource(R.drawable.baseline_closed_caption_24);
                // A chosen track also makes the subtitle view visible again, in case Off or the
                // subtitle toggle had hidden it.
                playerManager.selectTextTrack(groupIdx, trackIdx);
            }
            refreshSubtitleHighlight(groupIdx, trackIdx);
        });
        subtitleTrackContainer.addView(tv);
    }

    private void refreshSubtitleHighlight(int selectedGroup, int selectedTrack) {
        if (subtitleTrackContainer == null) return;
        int count = subtitleTrackContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = subtitleTrackContainer.getChildAt(i);
            if (child instanceof TextView) {
                // The active row is the one built for the chosen group and track; Off is -1:-1.
                boolean active = (selectedGroup + ":" + selectedTrack).equals(child.getTag());
                ((TextView) child).setTextColor(active
                        ? Color.parseColor("#fd6060")
                        : Color.parseColor("#CCCCCC"));
            }
        }
    }

    // --- Gesture Callbacks ---

    @Override
    public void onVolumeGesture(int percent) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps the gesture percentage onto the stream's integer scale with integer division. For
        // example, a max of 15 at 40% gives 15*40/100 = 6. Flags of 0 keep the system volume panel
        // from appearing.
        int volume = max * percent / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        showGestureOverlay(R.drawable.ic_volume_up, percent);
    }

    @Override
    public void onBrightnessGesture(int percent) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Percent is scaled to the 0–1 window brightness range. 50 becomes 0.5, and 0 is clamped
        // to 0.01.
        lp.screenBrightness = Math.max(0.01f, percent / 100f);
        getWindow().setAttributes(lp);
        showGestureOverlay(R.drawable.ic_brightness, percent);
    }

    @Override
    public void onGestureEnd() {
        // A pending hide is cancelled and rescheduled, so the overlay disappears 1.2 seconds after
        // the last gesture ends, not the first.
        if (gestureHideRunnable != null) gestureHideHandler.removeCallbacks(gestureHideRunnable);
        gestureHideRunnable = () -> {
            if (gestureOverlay != null) gestureOverlay.setVisibility(View.GONE);
        };
        gestureHideHandler.postDelayed(gestureHideRunnable, 1200);
    }

    @Override
    public int getCurrentVolumePercent() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer percentage of the music stream. For example, 6 of 15 gives 40, matching the
        // value that produced it in onVolumeGesture.
        return (cur * 100) / max;
    }

    @Override
    public int getCurrentBrightnessPercent() {
        float brightness = getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the window follows the system setting. The system
        // value on its 0–255 scale is used instead, and 0.5 is used if that setting is missing.
        if (brightness < 0) {
            // Read system brightness
            try {
                brightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch (Settings.SettingNotFoundException e) {
                brightness = 0.5f;
            }
        }
        // Clamped to 0–100. For example, a system value of 128 gives 128/255 ≈ 0.502, which
        // becomes 50.
        return Math.min(100, Math.max(0, (int)(brightness * 100)));
    }

    private void showGestureOverlay(int iconRes, int percent) {
        // Cancelling the pending hide keeps the overlay visible while a gesture is still in
        // progress.
        if (gestureHideRunnable != null) gestureHideHandler.removeCallbacks(gestureHideRunnable);
        if (gestureOverlay != null) gestureOverlay.setVisibility(View.VISIBLE);
        if (gestureIcon != null)    gestureIcon.setImageResource(iconRes);
        if (gestureValueText != null) gestureValueText.setText(percent + "%");
    }

    // --- Settings Panel ---

    private void showSettings() {
        if (settingsWrapper == null) return;
        // The speed panel is closed so the two panels never show at the same time.
        speedWrapper.setVisibility(View.GONE);
        // The panel starts far off-screen to the right and slides in. Auto-hide is blocked only
        // once the slide has finished.
        settingsWrapper.setTranslationX(3000f);
        settingsWrapper.setVisibility(View.VISIBLE);
        settingsWrapper.animate()
                .translationX(0f)
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> playerManager.setPreventAutoHide(true))
                .start();
    }

    private void hideSettings() {
        if (settingsWrapper == null || settingsWrapper.getVisibility() != View.VISIBLE) return;
        // Auto-hide is allowed again at once, not after the animation. The panel slides out by its
        // own width, or by 3000 px if it has not been measured yet, and becomes GONE only when the
        // slide ends.
        playerManager.setPreventAutoHide(false);
        float w = settingsWrapper.getWidth() > 0 ? settingsWrapper.getWidth() : 3000f;
        settingsWrapper.animate()
                .translationX(w)
                .setDuration(220)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> settingsWrapper.setVisibility(View.GONE))
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Closes an open panel when a touch starts outside it. The event is still passed to super,
        // so the same tap also reaches the view under it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (settingsWrapper != null && settingsWrapper.getVisibility() == View.VISIBLE) {
                if (!isPointInsideView(event.getRawX(), event.getRawY(), settingsWrapper)) {
                    hideSettings();
                }
            }
            if (speedWrapper != null && speedWrapper.getVisibility() == View.VISIBLE) {
                // The speed button toggles the list itself.
                if (!isPointInsideView(event.getRawX(), event.getRawY(), speedWrapper)
                        && !isPointInsideView(event.getRawX(), event.getRawY(), tvSpeed)) {
                    speedWrapper.setVisibility(View.GONE);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isPointInsideView(float x, float y, View v) {
        int[] loc = new int[2];
        // Raw event coordinates are screen coordinates, so they are compared against the view's
        // on-screen position. The edges count as inside.
        v.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + v.getWidth()
                && y >= loc[1] && y <= loc[1] + v.getHeight();
    }

    // --- Listeners ---

    private void setupListeners() {
        // The back button only finishes the activity; onDestroy then releases the player.
        btnBack.setOnClickListener(v -> finish());

        playPauseButton.setOnClickListener(v -> {
            if (playerManager.getPlayer() == null) return;
            if (playerManager.getPlayer().isPlaying()) playerManager.getPlayer().pause();
            else playerManager.getPlayer().play();
        });

        btnRew.setOnClickListener(v -> {
            if (playerManager.getPlayer() != null) playerManager.getPlayer().seekBack();
        });

        btnFfwd.setOnClickListener(v -> {
            if (playerManager.getPlayer() != null) playerManager.getPlayer().seekForward();
        });

        subtitleButton.setOnClickListener(v -> toggleSubtitles());

        settingsButton.setOnClickListener(v -> {
            // The button toggles the settings panel based on whether it is currently visible.
            if (settingsWrapper.getVisibility() == View.VISIBLE) hideSettings();
            else showSettings();
        });

        tvSpeed.setOnClickListener(v -> {
            // Opening or closing the speed list always closes the settings panel first.
            hideSettings();
            boolean showing = speedWrapper.getVisibility() == View.VISIBLE;
            speedWrapper.setVisibility(showing ? View.GONE : View.VISIBLE);
        });

        btnAudio.setOnClickListener(v -> showAudioTrackDialog());

        // The lock button and the unlock overlay button are separate views; setLocked keeps only
        // one of them usable at a time.
        btnLock.setOnClickListener(v -> setLocked(true));
        btnUnlockOverlay.setOnClickListener(v -> setLocked(false));

        // Speed options
        setupSpeedOption(R.id.speed_0_5, 0.5f, "0.5×");
        setupSpeedOption(R.id.speed_0_75, 0.75f, "0.75×");
        setupSpeedOption(R.id.speed_1_0, 1.0f, "1×");
        setupSpeedOption(R.id.speed_1_25, 1.25f, "1.25×");
        setupSpeedOption(R.id.speed_1_5, 1.5f, "1.5×");
        setupSpeedOption(R.id.speed_2_0, 2.0f, "2×");
    }

    private void setupSpeedOption(int viewId, float speed, String label) {
        TextView tv = findViewById(viewId);
        if (tv == null) return;
        tv.setOnClickListener(v -> {
            // The speed is stored before updateSpeedHighlight runs, because that method reads
            // currentSpeed. The label on the speed button shows the same value.
            currentSpeed = speed;
            playerManager.setPlaybackSpeed(speed);
            tvSpeed.setText(label);
            updateSpeedHighlight();
            speedWrapper.setVisibility(View.GONE);
        });
    }

    private void updateSpeedHighlight() {
        int[] ids = {R.id.speed_0_5, R.id.speed_0_75, R.id.speed_1_0, R.id.speed_1_25, R.id.speed_1_5, R.id.speed_2_0};
        float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        for (int i = 0; i < ids.length; i++) {
            TextView tv = findViewById(ids[i]);
            // Exact float comparison works because both sides come from the same literal values.
            if (tv != null) tv.setTextColor(speeds[i] == currentSpeed
                    ? Color.parseColor("#fd6060") : Color.parseColor("#CCCCCC"));
        }
    }

    private void setLocked(boolean locked) {
        isLocked = locked;
        // While locked, the PlayerManager is told so and the controls hide at once; only the
        // unlock overlay stays visible. Unlocking hides that overlay and shows the controls with
        // their normal auto-hide.
        playerManager.setLocked(locked);
        if (locked) {
            playerManager.hideControlsImmediate();
            btnUnlockOverlay.setVisibility(View.VISIBLE);
        } else {
            btnUnlockOverlay.setVisibility(View.GONE);
            playerManager.showControlsWithAutoHide();
        }
        btnLock.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
    }

    private void toggleSubtitles() {
        if (subtitleView == null) return;
        // Only the subtitle view's visibility and the icon change; the selected text track is left
        // as it is.
        boolean isVisible = subtitleView.getVisibility() == View.VISIBLE;
        subtitleView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        subtitleButton.setImageResource(isVisible
                ? R.drawable.baseline_closed_caption_disabled_24
                : R.drawable.baseline_closed_caption_24);
    }

    private void setupSpinners() {
        String[] colors = getResources().getStringArray(R.array.subtitle_colors);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, colors);
        colorAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleColorSpinner.setAdapter(colorAdapter);
        subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // CaptionStyleCompat is rebuilt with one field replaced and the others copied from
                // the current style. The spinners therefore change text colour and background
                // independently, and onCues reapplies the latest style.
                subtitleStyle = new CaptionStyleCompat(
                        parseColor(colors[pos]),
                        subtitleStyle.backgroundColor,
                        subtitleStyle.windowColor,
                        subtitleStyle.edgeType,
                        subtitleStyle.edgeColor,
                        subtitleStyle.typeface);
                if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        String[] bgColors = getResources().getStringArray(R.array.subtitle_bg_colors);
        ArrayAdapter<String> bgAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, bgColors);
        bgAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleBgColorSpinner.setAdapter(bgAdapter);
        subtitleBgColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                subtitleStyle = new CaptionStyleCompat(
                        subtitleStyle.foregroundColor,
                        parseColor(bgColors[pos]),
                        subtitleStyle.windowColor,
                        subtitleStyle.edgeType,
                        subtitleStyle.edgeColor,
                        subtitleStyle.typeface);
                if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        String[] sizes = getResources().getStringArray(R.array.subtitle_sizes);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, sizes);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleSizeSpinner.setAdapter(sizeAdapter);
        subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Size entries are read as percentages of the view height, so "6" becomes
                    // 0.06. A non-numeric entry is ignored and the previous size stays.
                    float size = Float.parseFloat(sizes[pos]);
                    currentSubtitleSize = size / 100f;
                    if (subtitleView != null) subtitleView.setFractionalTextSize(currentSubtitleSize);
                } catch (NumberFormatException ignored) {}
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private int parseColor(String colorName) {
        // Maps the colour names used in the subtitle colour arrays to colour constants. Any name
        // not listed here falls back to white.
        switch (colorName) {
            case "زرد":     return Color.YELLOW;
            case "قرمز":    return Color.RED;
            case "آبی":     return Color.BLUE;
            case "خاکستری": return Color.GRAY;
            case "مشکی":    return Color.BLACK;
            case "شفاف":    return Color.TRANSPARENT;
            default:        return Color.WHITE;
        }
    }

    // --- Lifecycle ---

    @Override
    protected void onPause() {
        super.onPause();
        if (playerManager != null && playerManager.getPlayer() != null) {
            // The playing state is recorded before pausing, so onResume resumes only playback that
            // the user had running, not playback the user had paused.
            wasPlayingBeforeBackground = playerManager.getPlayer().isPlaying();
            playerManager.pauseForBackground();
        }
        // The next-episode countdown waits with the player, so no episode starts in the
        // background; onResume goes on with it.
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playerManager is null when onCreate finished early (missing data or a VLC handoff), so
        // every lifecycle method checks it.
        if (playerManager != null && playerManager.getPlayer() != null && wasPlayingBeforeBackground) {
            playerManager.getPlayer().play();
        }
        if (countdownRunnable != null && nextEpisodeOverlay != null
                && nextEpisodeOverlay.getVisibility() == View.VISIBLE) {
            countdownHandler.post(countdownRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown and gesture-hide runnables are removed so none of them runs against
        // this activity after it is destroyed, before the player is released.
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        if (gestureHideRunnable != null) gestureHideHandler.removeCallbacks(gestureHideRunnable);
        if (playerManager != null) playerManager.releasePlayer();
    }
}
