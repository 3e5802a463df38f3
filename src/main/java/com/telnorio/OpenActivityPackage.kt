/*
 * Registers the app's native modules with React Native: the download manager, the password saver
 * and the module that opens the video player. It has no view managers.
 */
package com.telnorio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class OpenActivityPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          DownloadModule(reactContext),
          PasswordSaverModule(reactContext),
          OpenActivityModule(reactContext),
      )

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
