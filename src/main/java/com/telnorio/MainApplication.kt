/*
 * Sets up the React Native application host. reactNativeHost holds the package list, the entry
 * module and the runtime flags. reactHost builds on that host. onCreate loads the native libraries
 * through SoLoader before starting the new-architecture entry point.
 */
package com.telnorio

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here, for example:
              add(OpenActivityPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the JavaScript bundle is loaded from the app rather than
        // from a development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * This is a getter, so getDefaultReactHost is called with reactNativeHost on every access.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be initialised before load(), because load() depends on native libraries
    // being available.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
  }
}
