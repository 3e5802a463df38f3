/*
 * Plays React Native's host for tests: a BridgeReactContext on the Robolectric application, with
 * an optional current activity and an active JavaScript side whose device events land in a mock.
 * Arguments' native maps are answered with JavaOnlyMap and JavaOnlyArray while it is open.
 */
package com.telnorio;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;

final class ReactTestSupport implements AutoCloseable {
  final MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);
  final RCTDeviceEventEmitter events = mock(RCTDeviceEventEmitter.class);
  final BridgeReactContext context = spy(new BridgeReactContext(RuntimeEnvironment.getApplication()));

  ReactTestSupport(Activity current) {
    arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
    arguments.when(Arguments::createArray).thenAnswer(i -> new JavaOnlyArray());
    doReturn(true).when(context).hasActiveReactInstance();
    doReturn(events).when(context).getJSModule(RCTDeviceEventEmitter.class);
    if (current != null) context.onHostResume(current);
  }

  /** Forgets the download store's static state, as a new process would; stored data stays. */
  static void restartProcess() throws Exception {
    synchronized (DownloadModule.downloads) {
      DownloadModule.downloads.clear();
    }
    java.lang.reflect.Field loaded = DownloadModule.class.getDeclaredField("itemsLoaded");
    loaded.setAccessible(true);
    loaded.setBoolean(null, false);
    DownloadModule.connectionsPerFile = 1;
    DownloadModule.sequential = false;
    DownloadModule.downloadPath = null;
    DownloadModule.notifyOnComplete = true;
    DownloadModule.saveToGallery = false;
  }

  @Override
  public void close() {
    arguments.close();
  }
}
