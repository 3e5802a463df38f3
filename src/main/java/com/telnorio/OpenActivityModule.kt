/*
 * Exposes a JavaScript module named OpenActivity whose open call starts the video player with a
 * payload JSON string and an optional start position. VideoPlayer itself hands over to VLC when
 * VLC is remembered for the stream.
 */
package com.telnorio

import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OpenActivityModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OpenActivity"

  /**
   * A negative start position means none, as in PlayerSwitch.launch. Without a current activity
   * the player starts from the application context as a new task.
   */
  @ReactMethod
  fun open(data: String, startPosition: Double) {
    val intent = Intent(reactContext, VideoPlayer::class.java)
    intent.putExtra(PlayerSwitch.EXTRA_DATA, data)
    if (startPosition >= 0) intent.putExtra(PlayerSwitch.EXTRA_START, startPosition.toLong())
    val activity = reactContext.currentActivity
    if (activity != null) {
      activity.startActivity(intent)
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
    }
  }
}
