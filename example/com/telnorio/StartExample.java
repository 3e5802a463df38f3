/*
 * Starts the app the way it runs here, under Robolectric: Android's part creates the manifest's
 * MainApplication (its onCreate runs) and a current activity, and starts what the app asks for;
 * this class plays the React Native host's part and no more. It takes the native modules from the
 * application's package list and calls them as the JavaScript side would: it opens the player on
 * a media file or URL (-Dmedia), adds a download of a URL (-Ddownload) and lists the downloads,
 * printing what comes back. Without those properties it serves a generated file from the media
 * server stand-in. Run: mvn -B -q test -Dtest=StartExample [-Dmedia=...] [-Ddownload=...]
 */
package com.telnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.telnorio.stubs.MediaFileServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // The installer puts VLC's native libraries into the app's library folder.
    File libs = Files.createTempDirectory("lib").toFile();
    app.getApplicationInfo().nativeLibraryDir = libs.getPath();
    new File(libs, "libvlc.so").createNewFile();
    new File(libs, "libvlcjni.so").createNewFile();

    File served = Files.createTempDirectory("media").toFile();
    Files.write(new File(served, "sample.mp4").toPath(), new byte[256 * 1024]);
    try (MediaFileServer server = MediaFileServer.start(served)) {
      String media = System.getProperty("media", server.url("sample.mp4"));
      String download = System.getProperty("download", server.url("sample.mp4"));
      Activity current = Robolectric.buildActivity(Activity.class).setup().get();
      try (ReactTestSupport rn = new ReactTestSupport(current)) {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
          if (p instanceof OpenActivityPackage) {
            for (NativeModule m : p.createNativeModules(rn.context)) modules.put(m.getName(), m);
          }
        }
        System.out.println("native modules: " + modules.keySet());

        String payload = new JSONObject().put("videoUrl", media).put("postTitle", "Sample").toString();
        ((OpenActivityModule) modules.get("OpenActivity")).open(payload, -1);
        showScreens(shadowOf(current).getNextStartedActivity());

        DownloadModule downloads = (DownloadModule) modules.get(DownloadModule.MODULE_NAME);
        JavaOnlyMap item = JavaOnlyMap.of("id", "sample", "url", download, "fileName", "Sample",
            "postTitle", "Sample");
        System.out.println("addDownload -> " + call(p -> downloads.addDownload(item, p)));
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 600 && isActive(DownloadModule.downloads.get("sample").status); i++) {
          shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(50);
        }
        ReadableArray list = (ReadableArray) call(downloads::getDownloads);
        for (int i = 0; i < list.size(); i++) {
          ReadableMap d = list.getMap(i);
          System.out.println("download " + d.getString("id") + ": " + d.getString("status") + " "
              + (long) d.getDouble("bytesWritten") + " bytes -> " + d.getString("filePath")
              + (d.getString("error").isEmpty() ? "" : " (" + d.getString("error") + ")"));
        }
      }
    }
  }

  /** Starts each player screen that the app asks for, and prints what it plays. */
  private static void showScreens(Intent intent) throws Exception {
    while (intent != null) {
      Activity screen = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
      for (int i = 0; i < 40 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        Thread.sleep(25);
      }
      Intent next = shadowOf(screen).getNextStartedActivity();
      System.out.println(screen.getClass().getSimpleName() + ": " + (next != null
          ? "hands over to " + next.getComponent().getShortClassName()
          : "shows \"" + text(screen, R.id.tv_episode_info) + "\" at "
              + text(screen, androidx.media3.ui.R.id.exo_position) + " of "
              + text(screen, androidx.media3.ui.R.id.exo_duration)
              + (ShadowToast.getLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast())));
      intent = next != null && next.getComponent().getPackageName().equals(screen.getPackageName())
          ? next : null;
    }
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static boolean isActive(String status) {
    return "queued".equals(status) || "downloading".equals(status);
  }

  private static Object call(java.util.function.Consumer<Promise> method) {
    Promise p = Mockito.mock(Promise.class);
    Object[] result = new Object[1];
    Mockito.doAnswer(a -> result[0] = a.getArgument(0)).when(p).resolve(Mockito.any());
    Mockito.doAnswer(a -> result[0] = "rejected " + a.getArgument(0) + ": " + a.getArgument(1))
        .when(p).reject(Mockito.anyString(), Mockito.<String>any());
    method.accept(p);
    return result[0];
  }
}
