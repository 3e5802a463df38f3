/*
 * Stand-in for the device's credential service and its provider (a password manager), for tests
 * and the example only. Robolectric's android.credentials.CredentialManager never answers, so this
 * shadow takes its place where androidx.credentials hands a request on. Only password requests come
 * here: a create request keeps its id and password in memory (the last one saved), and a get request
 * gives back the one kept, or a no-credential error when none is kept. One store per framework
 * CredentialManager instance, which Robolectric makes afresh with each test's application.
 */
package com.telnorio;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import androidx.credentials.PasswordCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  // The password credential last saved, as the data bundle androidx's PasswordCredential reads.
  private Bundle stored;

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    Bundle data = request.getCredentialData();
    Bundle credential = new Bundle();
    credential.putString(PasswordCredential.BUNDLE_KEY_ID,
        data.getString(PasswordCredential.BUNDLE_KEY_ID));
    credential.putString(PasswordCredential.BUNDLE_KEY_PASSWORD,
        data.getString(PasswordCredential.BUNDLE_KEY_PASSWORD));
    stored = credential;
    executor.execute(() -> callback.onResult(new CreateCredentialResponse(new Bundle())));
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    Bundle found = stored;
    if (found == null) {
      executor.execute(() -> callback.onError(new GetCredentialException(
          GetCredentialException.TYPE_NO_CREDENTIAL, "no password saved")));
      return;
    }
    executor.execute(() -> callback.onResult(new GetCredentialResponse(
        new Credential(Credential.TYPE_PASSWORD_CREDENTIAL, new Bundle(found)))));
  }
}
