/*
 * Drives VlcPlayerActivity through Robolectric: each test opens it with a JSON "data" payload and
 * a "startPosition" extra, presses its controls, then reads back the player's state and the
 * on-screen time text. The MediaPlayer used here gives every media a ten-minute length and
 * advances time only in 250 ms ticks on the main looper, so idle(ms) is how a test moves playback
 * forward. setUp clears PlayerSwitch's cached check and points the native library folder at an
 * empty temporary folder, so a test that expects playback calls installVlc before opening the
 * screen. The last test starts from VideoPlayer and follows its hand-over to this screen.
 */
package com.telnorio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerScreenTest {

    private static final int POS = androidx.media3.ui.R.id.exo_position;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * An empty file is enough, since Media only checks that a local file exists and is readable.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        // PlayerSwitch caches its library check per process; each test starts unchecked.
        ReflectionHelpers.setStaticField(PlayerSwitch.class, "vlcAvailable", null);
        // LibVLC looks for libvlc.so and libvlcjni.so in this folder and throws
        // UnsatisfiedLinkError when they are missing, so a fresh empty folder means no player
        // until installVlc runs.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = tmp.newFolder("lib").getPath();
        video = tmp.newFile("a.mp4");
    }

    /** Puts LibVLC's libraries (empty files) where the installer would. */
    private static void installVlc() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        // createNewFile returns false when the file already exists, so this assert fails if
        // installVlc is called twice in one test.
        assertTrue(new File(dir, "libvlc.so").createNewFile() && new File(dir, "libvlcjni.so").createNewFile());
    }

    private static VlcPlayerActivity open(JSONObject data, long start) {
        return screen(data, start).get();
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so a
     * test can drive pause, stop and restart later.
     */
    private static ActivityController<VlcPlayerActivity> screen(JSONObject data, long start) {
        return Robolectric.buildActivity(VlcPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VlcPlayerActivity.class).putExtra("data", data.toString()).putExtra("startPosition", start)).setup();
    }

    private static MediaPlayer player(VlcPlayerActivity a) {
        // This field is null when LibVLC could not be created, as the error test relies on.
        return ReflectionHelpers.getField(a, "mediaPlayer");
    }

    private static String text(VlcPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(VlcPlayerActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void click(VlcPlayerActivity a, int id) {
        a.findViewById(id).performClick();
        // The player posts every event to the main handler, so idling for zero ms delivers them
        // before the next assert without firing a 250 ms tick.
        idle(0);
    }

    private static void idle(long ms) {
        // This runs every task due within ms, including the player's ticks; for example,
        // idle(1000) at rate 2 runs four ticks of 500 ms each.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPayloadAndButtonsActOnPlayer() throws Exception {
        installVlc();
        VlcPlayerActivity a = open(new JSONObject().put("videoUrl", video.getPath()), 60_000);
        MediaPlayer mp = player(a);
        assertTrue(mp.isPlaying());
        // A start of 60_000 ms becomes the media's start time, shown as "01:00"; the fixed 600_000
        // ms length is shown as "10:00".
        assertEquals("01:00", text(a, POS));
        assertEquals("10:00", text(a, androidx.media3.ui.R.id.exo_duration));
        assertEquals(View.GONE, shown(a, R.id.exo_buffering));

        click(a, R.id.custom_play_pause);
        // While paused the tick is removed, so five idle seconds leave the time at 01:00.
        idle(5000);
        assertFalse(mp.isPlaying());
        assertEquals("01:00", text(a, POS));
        // The pause saved the position; an open without a start position resumes there.
        assertEquals("01:00", text(open(new JSONObject().put("videoUrl", video.getPath()), -1), POS));
        click(a, R.id.custom_play_pause);
        assertTrue(mp.isPlaying());
        click(a, R.id.btn_ffwd);
        // Each forward or rewind press moves the time by ten seconds: 01:00 becomes 01:10, then
        // two rewinds give 00:50.
        assertEquals("01:10", text(a, POS));
        click(a, R.id.btn_rew);
        click(a, R.id.btn_rew);
        assertEquals("00:50", text(a, POS));

        click(a, R.id.tv_speed);
        assertEquals(View.VISIBLE, shown(a, R.id.speedWrapper));
        click(a, R.id.speed_2_0);
        assertEquals("2×", text(a, R.id.tv_speed));
        assertEquals(View.GONE, shown(a, R.id.speedWrapper));
        idle(1000);
        // At 2× each of the four ticks in one second adds 500 ms, so 00:50 becomes 00:52.
        assertEquals("00:52", text(a, POS));
    }

    @Test
    public void timeBarScrubSeeksAndEndRestartsFromZero() throws Exception {
        installVlc();
        VlcPlayerActivity a = open(new JSONObject().put("videoUrl", video.getPath()), 0);
        DefaultTimeBar bar = a.findViewById(androidx.media3.ui.R.id.exo_progress);
        // The increment exceeds the 600_000 ms length, so one DPAD_RIGHT press puts the scrub
        // position at the end.
        bar.setKeyTimeIncrement(700_000);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(750);
        // While scrubbing, the bar's position is shown, not the playing time.
        assertEquals("10:00", text(a, POS));
        // The scrub ends after a second; the seek stops one second before the end.
        idle(250);
        assertEquals("09:59", text(a, POS));
        idle(1000);
        // After the seek to 599_000, four ticks of one second pass the length, so EndReached fires
        // and playback stops.
        assertFalse(player(a).isPlaying());
        click(a, R.id.custom_play_pause);
        assertTrue(player(a).isPlaying());
        // Playing after the end starts over from zero rather than from the end.
        assertEquals("00:00", text(a, POS));
    }

    @Test
    public void subtitleRowsCcToggleAndAudioDialog() throws Exception {
        installVlc();
        JSONArray subs = new JSONArray().put(new JSONObject().put("url", tmp.newFile("a.vtt").getPath()).put("label", "Fa"));
        VlcPlayerActivity a = open(new JSONObject().put("videoUrl", video.getPath()).put("subtitles", subs), 0);
        MediaPlayer mp = player(a);
        ViewGroup rows = a.findViewById(R.id.subtitle_track_container);
        // Row 0 turns subtitles off, as its click below shows; row 1 is the payload's track under
        // its label.
        assertEquals(2, rows.getChildCount());
        assertEquals("Fa", ((TextView) rows.getChildAt(1)).getText().toString());
        int fa = mp.getSpuTrack();
        // The id is whatever the player gave the added subtitle track; it was selected when the
        // screen opened.
        assertTrue(fa >= 0);

        // The CC button turns subtitles off, then brings back the same track.
        click(a, R.id.subtitle_show_hide);
        assertEquals(-1, mp.getSpuTrack());
        click(a, R.id.subtitle_show_hide);
        assertEquals(fa, mp.getSpuTrack());
        rows.getChildAt(0).performClick();
        assertEquals(-1, mp.getSpuTrack());
        rows.getChildAt(1).performClick();
        assertEquals(fa, mp.getSpuTrack());

        // A second audio track, as a dual-audio file has.
        assertEquals(View.VISIBLE, shown(a, R.id.tv_audio_unavailable));
        // Type 1 adds an audio track once the file opens; idle(0) delivers its ESAdded event so
        // the screen can hide the unavailable label.
        mp.addSlave(1, Uri.fromFile(tmp.newFile("b.m4a")), false);
        idle(0);
        assertEquals(View.GONE, shown(a, R.id.tv_audio_unavailable));
        click(a, R.id.btn_audio);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the audio track currently selected; picking item 1 switches tracks and closes
        // the dialog.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        int first = mp.getAudioTrack();
        dialog.getListView().performItemClick(null, 1, 1);
        assertNotEquals(first, mp.getAudioTrack());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lockAndNextEpisodeButtons() throws Exception {
        installVlc();
        File second = tmp.newFile("b.mp4");
        // 585_000 ms is 09:45, fifteen seconds from the end, so the next-episode overlay stays
        // hidden at first.
        VlcPlayerActivity a = open(new JSONObject().put("videoUrl", video.getPath()).put("postTitle", "Show")
                .put("nextEpisodeUrl", second.getPath()).put("nextEpisodeName", "E2"), 585_000);
        // Pausing keeps the time fixed for the steps that follow.
        click(a, R.id.custom_play_pause);

        click(a, R.id.btn_lock);
        idle(500);
        assertEquals(View.VISIBLE, shown(a, R.id.btn_unlock_overlay));
        // While the screen is locked, a touch on the root does not bring the controls back.
        a.findViewById(R.id.vlc_root).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, shown(a, R.id.controls_container));
        click(a, R.id.btn_unlock_overlay);
        assertEquals(View.GONE, shown(a, R.id.btn_unlock_overlay));
        assertEquals(View.VISIBLE, shown(a, R.id.controls_container));

        // Within ten seconds of the end the overlay offers the next episode.
        click(a, R.id.btn_ffwd);
        // After one forward step the time is 09:55, five seconds from the end.
        assertEquals(View.VISIBLE, shown(a, R.id.next_episode_overlay));
        assertEquals("E2", text(a, R.id.tv_next_ep_name));
        click(a, R.id.btn_cancel_next);
        assertEquals(View.GONE, shown(a, R.id.next_episode_overlay));
        // Stepping back out of the last ten seconds and in again shows the overlay once more after
        // a cancel.
        click(a, R.id.btn_rew);
        click(a, R.id.btn_ffwd);
        assertEquals(View.VISIBLE, shown(a, R.id.next_episode_overlay));
        click(a, R.id.btn_play_next);
        assertEquals(View.GONE, shown(a, R.id.next_episode_overlay));
        assertEquals("E2", text(a, R.id.tv_episode_info));
        assertTrue(player(a).isPlaying());
        // The next episode loads from the start, and its name replaces the episode info.
        assertEquals("00:00", text(a, POS));
    }

    @Test
    public void leavingHoldsCountdownAndReturnAfterEndStartsOver() throws Exception {
        installVlc();
        File second = tmp.newFile("b.mp4");
        // 595_000 ms is already within ten seconds of the end, so the overlay appears on open.
        ActivityController<VlcPlayerActivity> c = screen(new JSONObject().put("videoUrl", video.getPath())
                .put("nextEpisodeUrl", second.getPath()).put("nextEpisodeName", "E2"), 595_000);
        VlcPlayerActivity a = c.get();
        assertEquals(View.VISIBLE, shown(a, R.id.next_episode_overlay));
        // Five seconds reach the end and playback stops, while the countdown keeps running.
        idle(6000);
        assertFalse(player(a).isPlaying());

        // Away from the screen the countdown holds, so nothing plays in the background.
        c.pause().stop();
        // After pause and stop, ten idle seconds neither resume playback nor start the next
        // episode.
        idle(10_000);
        assertFalse(player(a).isPlaying());
        assertNotEquals("E2", text(a, R.id.tv_episode_info));

        // Back after the end: the episode reloads from 0, paused, with no position stored; then
        // the countdown goes on and the next episode plays.
        c.restart().start().resume();
        idle(0);
        assertEquals("00:00", text(a, POS));
        assertFalse(player(a).isPlaying());
        // Positions are stored under "position_" plus the hash of the media's key; none remains
        // once the end was reached.
        assertFalse(a.getSharedPreferences(PlayerManager.PREFS_NAME, 0)
                .contains("position_" + PlayerManager.positionKeyFor(video.getPath()).hashCode()));
        // The countdown finishes and plays the next episode.
        idle(5000);
        assertEquals("E2", text(a, R.id.tv_episode_info));
        assertTrue(player(a).isPlaying());
    }

    @Test
    public void errorPanelWithoutVlcAndRetryAfterOpenFailure() throws Exception {
        // installVlc is not called here, so LibVLC fails, no player exists, and the panel offers
        // no retry.
        VlcPlayerActivity a = open(new JSONObject().put("videoUrl", video.getPath()), 0);
        assertNull(player(a));
        assertEquals(View.VISIBLE, shown(a, R.id.vlc_error_panel));
        assertEquals(View.GONE, shown(a, R.id.vlc_btn_retry));

        // The cleared cache makes the library check run again now that the files exist.
        ReflectionHelpers.setStaticField(PlayerSwitch.class, "vlcAvailable", null);
        installVlc();
        // This file does not exist yet, so opening it fails with EncounteredError and the panel
        // offers a retry.
        File later = new File(tmp.getRoot(), "later.mp4");
        a = open(new JSONObject().put("videoUrl", later.getPath()), 0);
        assertEquals(View.VISIBLE, shown(a, R.id.vlc_error_panel));
        assertEquals(View.VISIBLE, shown(a, R.id.vlc_btn_retry));
        assertTrue(later.createNewFile());
        click(a, R.id.vlc_btn_retry);
        assertEquals(View.GONE, shown(a, R.id.vlc_error_panel));
        assertTrue(player(a).isPlaying());
        click(a, R.id.vlc_btn_close);
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoPlayerHandsOverUndecodableFileWithPayloadAndPosition() throws Exception {
        installVlc();
        File bad = tmp.newFile("bad.mp4");
        // The file is readable, so the VLC screen can open it, but it holds no playable media for
        // ExoPlayer.
        Files.write(bad.toPath(), new byte[4096]);
        String data = new JSONObject().put("videoUrl", bad.getPath()).put("postTitle", "T").toString();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra("data", data).putExtra("startPosition", 42_000L);
        VideoPlayer vp = Robolectric.buildActivity(VideoPlayer.class, i).setup().get();
        // ExoPlayer reads the file on its own threads and reports the error on the main one.
        Intent next = null;
        // ExoPlayer's threads run in real time, so the loop sleeps and idles up to 500 times until
        // the hand-over is started.
        for (int n = 0; n < 500 && next == null; n++) {
            Thread.sleep(10);
            idle(10);
            next = shadowOf(vp).getNextStartedActivity();
        }
        assertTrue(vp.isFinishing());
        assertEquals(VlcPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Comparing parsed JSON checks that the payload arrives unchanged.
        assertEquals(new JSONObject(data).toString(), next.getStringExtra("data"));
        VlcPlayerActivity a = Robolectric.buildActivity(VlcPlayerActivity.class, next).setup().get();
        assertTrue(player(a).isPlaying());
        // The start position of 42_000 ms reaches the VLC screen and is shown as "00:42".
        assertEquals("00:42", text(a, POS));

        // The choice is remembered: the next open goes to VLC at once.
        vp = Robolectric.buildActivity(VideoPlayer.class, i).create().get();
        // create() alone is enough: VideoPlayer starts the VLC screen at once, without trying
        // ExoPlayer again.
        assertEquals(VlcPlayerActivity.class.getName(), shadowOf(vp).getNextStartedActivity().getComponent().getClassName());
    }
}
