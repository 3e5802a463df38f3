/*
 * Opens the ExoPlayer screen the way OpenActivityModule does, with a payload JSON for a serial
 * episode that has a next episode, and clicks its controls: play/pause, -10/+10 s, a speed, lock
 * and unlock, the settings panel, the subtitle rows and the next-episode overlay. The episode is a
 * small Matroska file with a WebVTT file beside it, both written by the test, so that ExoPlayer
 * reports real tracks and plays.
 */
package com.telnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerScreenTest {

    /**
     * Set by each test right after the screen is built; view, click, text and image all read it,
     * so none of them may run before that.
     */
    private VideoPlayer activity;

    @Test
    public void controlsDriveThePlayerAndTheViews() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File video = mkv(new File(dir, "e1.mkv"));
        // The WebVTT file holds one cue over the first 20 s and is written fresh on each run, like
        // the episode.
        File vtt = new File(dir, "e1.vtt");
        Files.write(vtt.toPath(), "WEBVTT\n\n00:00.000 --> 00:20.000\nسلام\n".getBytes(StandardCharsets.UTF_8));
        // The next episode's path is never written, since the test only checks that the player's
        // item switches to it.
        String next = new File(dir, "e2.mkv").getPath();
        JSONObject data = new JSONObject().put("videoUrl", video.getPath()).put("subtitle", vtt.getPath())
                .put("postTitle", "T").put("postType", "serial").put("episodeName", "E1")
                .put("nextEpisodeUrl", next).put("nextEpisodeName", "E2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(PlayerSwitch.EXTRA_DATA, data.toString());
        ActivityController<VideoPlayer> screen = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        activity = screen.get();
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        LinearLayout tracks = view(R.id.subtitle_track_container);
        // Waits until playback has begun and the subtitle list has all three of its rows.
        waitFor(() -> player.isPlaying() && tracks.getChildCount() == 3);
        assertEquals("T  ·  E1", text(R.id.tv_episode_info));
        assertEquals("E2", text(R.id.tv_next_ep_name));
        // The file carries only a text track, and the audio button is expected to be hidden.
        assertEquals(View.GONE, view(R.id.btn_audio).getVisibility());
        assertEquals(R.drawable.motion_paused_34, image(R.id.custom_play_pause));

        // Play/pause, then -10/+10 s while paused, where the position holds still.
        click(R.id.custom_play_pause);
        assertFalse(player.getPlayWhenReady());
        waitFor(() -> image(R.id.custom_play_pause) == R.drawable.motion_play_34);
        // With the player paused and its position following the test's clock, the jumps below are
        // exact: a position of 3200 goes to 13200 and back to 3200.
        long at = player.getCurrentPosition();
        click(R.id.btn_ffwd);
        assertEquals(at + 10_000, player.getCurrentPosition());
        click(R.id.btn_rew);
        assertEquals(at, player.getCurrentPosition());
        click(R.id.custom_play_pause);
        assertTrue(player.getPlayWhenReady());

        click(R.id.tv_speed);
        assertEquals(View.VISIBLE, view(R.id.speedWrapper).getVisibility());
        click(R.id.speed_1_5);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        assertEquals("1.5×", text(R.id.tv_speed));
        assertEquals(View.GONE, view(R.id.speedWrapper).getVisibility());

        click(R.id.btn_lock);
        // The 300 ms idle advances the looper past any delayed view change before the checks.
        idle(300);
        assertEquals(View.VISIBLE, view(R.id.btn_unlock_overlay).getVisibility());
        assertEquals(View.GONE, view(R.id.controls_container).getVisibility());
        assertEquals(R.drawable.ic_lock, image(R.id.btn_lock));
        click(R.id.btn_unlock_overlay);
        assertEquals(View.GONE, view(R.id.btn_unlock_overlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.controls_container).getVisibility());
        assertEquals(R.drawable.ic_lock_open, image(R.id.btn_lock));

        click(R.id.settingsButton);
        assertEquals(View.VISIBLE, view(R.id.settingsWrapper).getVisibility());
        click(R.id.settingsButton);
        idle(300);
        assertEquals(View.GONE, view(R.id.settingsWrapper).getVisibility());

        // Row 0 is "Off", row 1 the file's own track, row 2 the WebVTT file.
        tracks.getChildAt(0).performClick();
        assertEquals(View.GONE, view(R.id.exo_subtitles).getVisibility());
        assertEquals(R.drawable.baseline_closed_caption_disabled_24, image(R.id.subtitle_show_hide));
        tracks.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, view(R.id.exo_subtitles).getVisibility());
        // The chosen row is marked by its text colour, and the non-empty overrides show that the
        // choice reached the player's track parameters.
        assertEquals(Color.parseColor("#fd6060"), ((TextView) tracks.getChildAt(2)).getCurrentTextColor());
        assertFalse(player.getTrackSelectionParameters().overrides.isEmpty());

        // Ten seconds or less before the end the overlay counts down from 10.
        click(R.id.btn_ffwd);
        click(R.id.btn_ffwd);
        View overlay = view(R.id.next_episode_overlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.tv_next_countdown).contains("10"));
        // Leaving holds the countdown; nothing switches until the screen is back.
        screen.pause();
        // Twelve seconds of looper time is longer than the ten-second countdown, so a countdown
        // that kept running while paused would have switched the item.
        idle(12_000);
        assertEquals(video.getPath(), player.getCurrentMediaItem().localConfiguration.uri.toString());
        screen.resume();
        click(R.id.btn_cancel_next);
        assertEquals(View.GONE, overlay.getVisibility());
        // After the cancel, Play next must still switch to the next path and show E2 as the
        // episode info.
        click(R.id.btn_play_next);
        assertEquals(next, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("E2", text(R.id.tv_episode_info));
        screen.destroy();
    }

    /** A pause stores the position; once the video has played to its end, none stays stored. */
    @Test
    public void endOfVideoLeavesNoResumePoint() throws Exception {
        File video = mkv(new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.mkv"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra(PlayerSwitch.EXTRA_DATA, new JSONObject().put("videoUrl", video.getPath()).toString());
        ActivityController<VideoPlayer> screen = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        activity = screen.get();
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        // Built from the same PlayerManager pieces, the prefix and the hash of positionKeyFor's
        // value, so it names the entry the screen is expected to write.
        SharedPreferences prefs = activity.getSharedPreferences(PlayerManager.PREFS_NAME, 0);
        String key = PlayerManager.POSITION_PREFIX + PlayerManager.positionKeyFor(video.getPath()).hashCode();
        waitFor(player::isPlaying);
        // One jump puts the position at 10 s or more; the second wait lets playback run again
        // after the seek before the pause stores it.
        click(R.id.btn_ffwd);
        waitFor(player::isPlaying);
        screen.pause();
        assertTrue(prefs.getLong(key, 0) >= 10_000);
        screen.resume();
        // Two more jumps reach at least 30 s, the file's whole length, so playback reaches the
        // ended state.
        click(R.id.btn_ffwd);
        click(R.id.btn_ffwd);
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        screen.pause().stop().destroy();
        assertFalse(prefs.contains(key));
    }

    /**
     * Writes a Matroska file whose one track is a 30 s SubRip cue. With no audio or video track,
     * the player's position follows the test's clock, so every position below is exact.
     */
    private static File mkv(File f) throws Exception {
        // num always gives 4 big-endian bytes, so num(1) is 00 00 00 01, and the float 30_000f
        // goes in as its raw bits.
        byte[] info = el(0x1549A966, el(0x2AD7B1, num(1_000_000)),
                el(0x4489, num(Float.floatToIntBits(30_000f))));
        byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, num(1)), el(0x73C5, num(1)),
                el(0x83, num(17)), el(0x86, "S_TEXT/UTF8".getBytes())));
        // cues(0) is built only for its length: el writes every size in 8 bytes and num every
        // value in 4, so cues has the same length whatever offset it holds. The second call then
        // stores info + tracks + cues, the cluster's offset from the start of the segment body.
        byte[] cues = cues(0);
        cues = cues(info.length + tracks.length + cues.length);
        // The block is the 4 bytes shown followed by the text hello, 9 bytes in all.
        byte[] block = concat(new byte[] {(byte) 0x81, 0, 0, 0}, "hello".getBytes());
        byte[] cluster = el(0x1F43B675, el(0xE7, num(0)),
                el(0xA0, el(0xA1, block), el(0x9B, num(30_000))));
        // The segment holds info, tracks, cues and the cluster in that order, which is the order
        // the offset above counts in.
        Files.write(f.toPath(), concat(el(0x1A45DFA3, el(0x4282, "matroska".getBytes())),
                el(0x18538067, info, tracks, cues, cluster)));
        return f;
    }

    private static byte[] cues(int clusterPosition) throws Exception {
        return el(0x1C53BB6B, el(0xBB, el(0xB3, num(0)),
                el(0xB7, el(0xF7, num(1)), el(0xF1, num(clusterPosition)))));
    }

    /** An EBML element: its id, its size as an 8-byte number, then its parts. */
    private static byte[] el(int id, byte[]... parts) throws Exception {
        byte[] body = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the id's bytes from the highest, skipping leading zero bytes: 0xAE gives one
        // byte, 0x4489 gives 44 89, 0x1A45DFA3 four. A zero byte inside an id is still written,
        // since the check is on the whole shifted value.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) out.write(id >>> shift);
        }
        // Setting bit 56 makes the first of the 8 size bytes 01, with the length in the rest; a
        // 9-byte body gives 01 00 00 00 00 00 00 09.
        out.write(ByteBuffer.allocate(8).putLong(body.length | 1L << 56).array());
        out.write(body);
        return out.toByteArray();
    }

    private static byte[] num(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    /** Runs the main looper, in steps of the player's 500 ms poll, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each sleeping 50 ms of real time for the player's threads and then
        // advancing the looper 500 ms; the final assert fails the test if the condition never
        // held, after about 50 s of looper time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(500);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Compares drawables by the resource id that Robolectric's shadow records they were created
     * from, so results are checked against R.drawable constants.
     */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }
}
