/*
 * The package list that React Native's Gradle plugin generates from the app's autolinked npm
 * dependencies. None are linked in this build, so it holds React Native's own MainReactPackage.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;

public class PackageList {
  /** The generated list reads its host's settings; this one has nothing to read them for. */
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage());
    return packages;
  }
}
