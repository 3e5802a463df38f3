/*
 * Exposes a JavaScript module named PasswordSaver with two promise-based calls that save and read
 * a username and password through CredentialManager. Both calls need a current activity, because
 * the system shows its dialog on top of it. Both deliver their callbacks through the shared,
 * lazily created main-thread executor. Neither call ever rejects: save resolves a boolean, and get
 * resolves a map whose status is ok, none, cancelled or error.
 */
package com.telnorio

import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import android.view.autofill.AutofillManager

import androidx.core.content.ContextCompat
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

// Bridges into Android's CredentialManager to *create* (save) and *read*
// username+password credentials programmatically.
//
// DEBUGGING: failures are logged under the "PasswordSaver" tag with the
// provider's error type/message. Watch it with:  adb logcat -s PasswordSaver
class PasswordSaverModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Created on the first save or get and then shared by both, so building the module does not
   * touch the credential service.
   */
  private val credentialManager by lazy {
    CredentialManager.create(reactContext)
  }

  /**
   * Provider callbacks run on the main thread, so the promises are resolved there.
   */
  private val executor by lazy {
    ContextCompat.getMainExecutor(reactContext)
  }

  override fun getName(): String = "PasswordSaver"

  /**
   * Resolves true only when the provider reports the credential as created. Every refusal,
   * provider error, cancellation or thrown exception resolves false instead of rejecting, so the
   * JavaScript side needs no catch.
   */
  @ReactMethod
  fun save(id: String?, password: String?, promise: Promise) {
    val activity = reactContext.currentActivity
    // A blank id or an empty password resolves false at once. A password made only of spaces still
    // passes, while the id is trimmed before saving, so " bob " is stored as "bob".
    if (activity == null || id.isNullOrBlank() || password.isNullOrEmpty()) {
      promise.resolve(false)
      return
    }

    // Cancel any pending Android Autofill session before saving.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // Any exception from cancel is swallowed so that the save still goes ahead.
        activity.getSystemService(AutofillManager::class.java)?.cancel()
      } catch (_: Exception) {
      }
    }

    // Wrapped in try/catch so a synchronous CredentialManager failure can't escape
    // into a crash.
    try {
      // A new CancellationSignal is created and not kept, so nothing here can cancel a save once
      // it has started.
      credentialManager.createCredentialAsync(
          activity,
          CreatePasswordRequest(id = id.trim(), password = password),
          CancellationSignal(),
          executor,
          object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
            override fun onResult(result: CreateCredentialResponse) {
              promise.resolve(true) // credential saved
            }

            override fun onError(e: CreateCredentialException) {
              // User dismissing the save dialog is normal — only log other errors.
              if (e !is CreateCredentialCancellationException) {
                Log.w(TAG, "save failed: ${e.type} ${e.message}")
              }
              promise.resolve(false)
            }
          },
      )
    } catch (e: Exception) {
      Log.w(TAG, "save crashed", e)
      promise.resolve(false)
    }
  }

  /**
   * Resolves status ok with id and password when a password is chosen. It resolves none when
   * nothing is stored, cancelled when the picker is dismissed, and error when there is no
   * activity, another provider error or a thrown exception.
   */
  @ReactMethod
  fun get(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.resolve(status("error"))
      return
    }

    try {
      // Only password credentials are requested, through a single GetPasswordOption.
      val request = GetCredentialRequest.Builder()
          .addCredentialOption(GetPasswordOption())
          .build()

      credentialManager.getCredentialAsync(
          activity,
          request,
          CancellationSignal(),
          executor,
          object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
            override fun onResult(result: GetCredentialResponse) {
              val credential = result.credential
              // Any credential that is not a password is reported as none, the same as having no
              // match.
              if (credential is PasswordCredential) {
                promise.resolve(status("ok").apply {
                  putString("id", credential.id)
                  putString("password", credential.password)
                })
              } else {
                promise.resolve(status("none"))
              }
            }

            override fun onError(e: GetCredentialException) {
              // Only unexpected errors are logged, because none and cancelled are normal outcomes.
              val s = when (e) {
                is NoCredentialException -> "none"
                is GetCredentialCancellationException -> "cancelled"
                else -> {
                  Log.w(TAG, "get failed: ${e.type} ${e.message}")
                  "error"
                }
              }
              promise.resolve(status(s))
            }
          },
      )
    } catch (e: Exception) {
      Log.w(TAG, "get crashed", e)
      promise.resolve(status("error"))
    }
  }

  /**
   * Builds a new map for each call holding just the status key; the ok branch adds id and password
   * to it.
   */
  private fun status(s: String): WritableMap =
      Arguments.createMap().apply { putString("status", s) }

  companion object {
    private const val TAG = "PasswordSaver"
  }
}
