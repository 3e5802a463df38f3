/*
 * The app's launcher: a React Native root activity for the JavaScript app's main component, on
 * the new architecture. It also receives the telnorio://downloader deep link that the download
 * notices open; React Native hands that link on to the JavaScript side.
 */
package com.telnorio

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "telnorio"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
