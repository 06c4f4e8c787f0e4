/*
 * Robolectric tests for Google sign-in and the biometric calls. Sign-in runs against a stub
 * credential manager whose account can be removed to force failures. Biometric prompts are
 * resolved through Robolectric's prompt and biometric-manager shadows after the page call is
 * posted.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import tech.zalneno.gard.stubs.DeviceCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class SignInBiometricTest {
  @Before
  public void start() {
    Page.start(new Intent(Intent.ACTION_MAIN));
  }

  @Test
  public void googleSignInResolvesTheTokenForTheClientId() throws Exception {
    // Records the threads that exist beforehand, so any thread started by the call can be singled
    // out afterward.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    JSONObject r = Page.call("googleSignIn", "{\"clientId\":\"123-web.apps.googleusercontent.com\"}");
    // The thread that ran the sign-in callback ends with it.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (before.contains(t)) continue;
      // Each new thread gets 2 s to end. One that is still alive fails the test, and its name is
      // given in the message.
      t.join(2000);
      assertFalse(t.getName(), t.isAlive());
    }
    String token = r.getJSONObject("data").getString("idToken");
    // The token's second dot-separated part is base64url JSON, as in a JWT. Its aud claim must
    // equal the client id that was passed.
    JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
    assertEquals("123-web.apps.googleusercontent.com", claims.getString("aud"));
  }

  @Test
  public void googleSignInRejectsNoClientIdAndSignInErrors() throws Exception {
    assertEquals("no_client_id", Page.call("googleSignIn", "{}").getJSONObject("error").getString("message"));
    // An empty client id is treated the same as a missing one.
    assertEquals("no_client_id",
        Page.call("googleSignIn", "{\"clientId\":\"\"}").getJSONObject("error").getString("message"));
    // With no account left on the stub, the sign-in fails and the error reaches the page with code
    // google_failed. Its message is the exception type and text joined by a colon.
    DeviceCredentialManager.removeAccount();
    JSONObject e = Page.call("googleSignIn", "{\"clientId\":\"x\"}").getJSONObject("error");
    assertEquals("google_failed", e.getString("code"));
    assertEquals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL: "
        + "No Google account on this device", e.getString("message"));
  }

  @Test
  public void biometricAvailableFollowsTheDevice() throws Exception {
    ShadowBiometricManager bm = Shadow.extract(Page.activity.getSystemService(BiometricManager.class));
    bm.setCanAuthenticate(false);
    // biometricAvailable follows whatever the biometric manager says the device can do.
    assertEquals(false, Page.data("biometricAvailable", "{}").getBoolean("ok"));
    bm.setCanAuthenticate(true);
    assertTrue(Page.data("biometricAvailable", "{}").getBoolean("ok"));
  }

  @Test
  public void biometricResolvesOkOrTheErrorCode() throws Exception {
    ShadowBiometricManager bm = Shadow.extract(Page.activity.getSystemService(BiometricManager.class));
    bm.setCanAuthenticate(true);
    String ok = Page.post("biometric", "{\"title\":\"Gard\"}");
    // Idling lets the plugin show the prompt, so a current session exists for the shadow to
    // resolve.
    Page.idle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(Page.reply(ok).getJSONObject("data").getBoolean("ok"));

    String no = Page.post("biometric", "{}");
    Page.idle();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
    // A cancelled prompt resolves rather than rejects: ok is false and the prompt's error code is
    // passed along.
    JSONObject d = Page.reply(no).getJSONObject("data");
    assertEquals(false, d.getBoolean("ok"));
    assertEquals(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, d.getInt("code"));
  }
}
