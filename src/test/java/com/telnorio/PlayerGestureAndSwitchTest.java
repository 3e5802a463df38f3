/*
 * What both player screens share: vertical swipes set the volume (right half) and the brightness
 * (left half) with the gesture overlay, and a file that can't play here, with VLC missing, is
 * offered to another app through PlayerSwitch: a local file as a FileProvider content URI, a
 * stream as it is.
 */
package com.telnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerGestureAndSwitchTest {
  private final File files = RuntimeEnvironment.getApplication().getFilesDir();

  @Before
  public void setUp() throws Exception {
    ReflectionHelpers.setStaticField(PlayerSwitch.class, "vlcAvailable", null);
    // FileProvider keeps the folders of the first app it served; each test has its own.
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    File lib = new File(files, "lib");
    lib.mkdirs();
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
  }

  private static <T extends Activity> T open(Class<T> screen, String videoUrl) throws Exception {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(
        PlayerSwitch.EXTRA_DATA, new JSONObject().put("videoUrl", videoUrl).toString());
    return Robolectric.buildActivity(screen, i).setup().get();
  }

  private static void swipe(View v, float x, float fromY, float toY) {
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1},
        {MotionEvent.ACTION_UP, 1}}) {
      v.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], x, step[1] == 0 ? fromY : toY, 0));
    }
  }

  private static void assertSwipes(Activity screen, View surface) {
    AudioManager audio = screen.getSystemService(AudioManager.class);
    int w = surface.getWidth(), h = surface.getHeight();
    assertTrue(w > 0 && h > 0);
    // Half the height upward on the right half: full volume.
    swipe(surface, w * 0.75f, h * 0.75f, h * 0.25f);
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
        audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.gesture_overlay).getVisibility());
    assertEquals("100%", ((TextView) screen.findViewById(R.id.gesture_value)).getText().toString());
    // Half the height downward on the left half: the lowest brightness.
    swipe(surface, w * 0.25f, h * 0.25f, h * 0.75f);
    assertEquals(0.01f, screen.getWindow().getAttributes().screenBrightness, 0f);
    assertEquals("0%", ((TextView) screen.findViewById(R.id.gesture_value)).getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, screen.findViewById(R.id.gesture_overlay).getVisibility());
  }

  @Test
  public void swipesSetVolumeAndBrightnessOnBothScreens() throws Exception {
    VideoPlayer exo = open(VideoPlayer.class, "http://localhost/a.mp4");
    assertSwipes(exo, exo.findViewById(R.id.playerView));
    VlcPlayerActivity vlc = open(VlcPlayerActivity.class, "http://localhost/a.mp4");
    assertSwipes(vlc, vlc.findViewById(R.id.vlc_root));
  }

  @Test
  public void withoutVlcAFileThatCannotPlayIsOfferedToAnotherApp() throws Exception {
    File bad = new File(files, "bad.mp4");
    Files.write(bad.toPath(), new byte[4096]);
    VideoPlayer exo = open(VideoPlayer.class, bad.getPath());
    AlertDialog dialog = null;
    for (int n = 0; n < 500 && dialog == null; n++) {
      // ExoPlayer reads the file on its own threads, which wait on the test's clock.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(exo).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("content://com.telnorio.fileprovider/files/bad.mp4", view.getDataString());
    assertEquals("video/*", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // The VLC screen's error panel offers a stream to another app as it is.
    VlcPlayerActivity vlc = open(VlcPlayerActivity.class, "http://localhost/a.mp4");
    assertEquals(View.VISIBLE, vlc.findViewById(R.id.vlc_error_panel).getVisibility());
    vlc.findViewById(R.id.vlc_btn_external).performClick();
    chooser = shadowOf(vlc).getNextStartedActivity();
    assertEquals("http://localhost/a.mp4",
        chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());
  }
}
