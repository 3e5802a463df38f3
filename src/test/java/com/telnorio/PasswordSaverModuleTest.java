/*
 * The password saver as the JavaScript app calls it: a save and a following get through
 * androidx.credentials and the credential service stand-in, get with nothing saved, and the saves
 * that resolve false without asking the service.
 */
package com.telnorio;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordSaverModuleTest {
  /**
   * Built and set up when the test object is created, so each test has a resumed activity to hand
   * to ReactTestSupport as the current one.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Runs one module call against a fresh mock promise and idles the main looper so work posted
   * there completes. It then returns the value of the single resolve; a reject, a second resolve
   * or no resolve at all fails the verify.
   */
  private static Object resolved(Consumer<Promise> call) {
    Promise promise = mock(Promise.class);
    call.accept(promise);
    shadowOf(Looper.getMainLooper()).idle();
    ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
    verify(promise).resolve(value.capture());
    return value.getValue();
  }

  @Test
  public void aSavedPasswordIsReadBackWithTheTrimmedId() {
    // Each try block closes its own ReactTestSupport, because the static mock of Arguments may be
    // open only once per thread.
    try (ReactTestSupport rn = new ReactTestSupport(activity)) {
      PasswordSaverModule module = new PasswordSaverModule(rn.context);
      // Reading before any save gives the none status; the save of " bob " then resolves true, and
      // the read-back holds the id as bob.
      assertEquals(JavaOnlyMap.of("status", "none"), resolved(module::get));
      assertEquals(true, resolved(p -> module.save(" bob ", "pw", p)));
      assertEquals(JavaOnlyMap.of("status", "ok", "id", "bob", "password", "pw"),
          resolved(module::get));
    }
  }

  @Test
  public void saveResolvesFalseForABlankIdOrWithoutAnActivity() {
    try (ReactTestSupport rn = new ReactTestSupport(activity)) {
      assertEquals(false, resolved(p -> new PasswordSaverModule(rn.context).save("  ", "pw", p)));
    }
    // A null activity leaves the context without a current one.
    try (ReactTestSupport rn = new ReactTestSupport(null)) {
      assertEquals(false, resolved(p -> new PasswordSaverModule(rn.context).save("bob", "pw", p)));
    }
  }
}
