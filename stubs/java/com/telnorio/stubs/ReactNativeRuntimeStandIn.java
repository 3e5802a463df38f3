/*
 * Stand-in for React Native's native runtime (its .so libraries and Hermes), which can't load on
 * the JVM. Before Robolectric creates the manifest's MainApplication, it puts SoLoader into its test
 * mode and sets React Native's feature flags to their defaults, so MainApplication.onCreate runs
 * unchanged: SoLoader.init and the new-architecture load() return without loading native code.
 */
package com.telnorio.stubs;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class ReactNativeRuntimeStandIn implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    SoLoader.setInTestMode();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }
}
