/*
 * App start as the JavaScript app meets it: MainApplication's package list with the app's own
 * modules, the launcher and the downloads deep link, and the module that opens the player.
 */
package com.telnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.shell.MainReactPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks the app's start as the JavaScript side meets it, in three separate Robolectric tests. The
 * first reaches the host's package list through reflection and asks the app's own package for its
 * module names and view managers. The second resolves the downloads deep link and the launch
 * intent through the package manager, which reads them from the manifest. The third calls
 * OpenActivityModule.open with and without a current activity, and reads back the intent that each
 * start records.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  @SuppressWarnings("unchecked")
  public void mainApplicationRegistersTheAppsModules() throws Exception {
    // Reflection with setAccessible lets the test call getPackages on the app's own host whatever
    // its access level.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    List<ReactPackage> packages =
        (List<ReactPackage>) getPackages.invoke(((MainApplication) app).getReactNativeHost());
    // Exactly two packages, React Native's MainReactPackage first and then the app's own; any
    // further package breaks this count.
    assertEquals(2, packages.size());
    assertTrue(packages.get(0) instanceof MainReactPackage);
    ReactPackage own = packages.get(1);
    try (ReactTestSupport rn = new ReactTestSupport(null)) {
      List<String> names = new ArrayList<>();
      for (NativeModule m : own.createNativeModules(rn.context)) names.add(m.getName());
      // Names come back in the order the package lists its modules; the download module registers
      // itself as BartarDownloadManager.
      assertEquals(List.of("BartarDownloadManager", "PasswordSaver", "OpenActivity"), names);
      assertTrue(own.createViewManagers(rn.context).isEmpty());
    }
  }

  @Test
  public void theLauncherAndTheDownloadsDeepLinkOpenMainActivity() {
    // setPackage limits resolution to this app, so another app claiming the same scheme cannot
    // satisfy the check.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telnorio://downloader"))
        .setPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    assertEquals(MainActivity.class.getName(), app.getPackageManager()
        .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
  }

  @Test
  public void openStartsVideoPlayerWithThePayloadAndPosition() {
    Activity current = Robolectric.buildActivity(Activity.class).setup().get();
    try (ReactTestSupport rn = new ReactTestSupport(current)) {
      // The position goes in as a number and must come back as the long extra 1234.
      new OpenActivityModule(rn.context).open("{\"videoUrl\":\"a.mp4\"}", 1234);
      Intent started = shadowOf(current).getNextStartedActivity();
      assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
      assertEquals("{\"videoUrl\":\"a.mp4\"}", started.getStringExtra(PlayerSwitch.EXTRA_DATA));
      // The default of -1 makes a missing extra fail the comparison.
      assertEquals(1234L, started.getLongExtra(PlayerSwitch.EXTRA_START, -1));
    }
    // Without a current activity it starts from the application, as a new task.
    try (ReactTestSupport rn = new ReactTestSupport(null)) {
      // -1 means no start position, so EXTRA_START must be left out.
      new OpenActivityModule(rn.context).open("{}", -1);
      // With no current activity the start goes through the application, so the application's
      // shadow records it, not an activity's.
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
      assertFalse(started.hasExtra(PlayerSwitch.EXTRA_START));
    }
  }
}
