// A plain stand-in for the device's sign-in service, not part of the app: a Robolectric shadow
// of android.credentials.CredentialManager, registered for every run in robolectric.properties.
// It answers a Sign in with Google request as a device signed in to one Google account does:
// a Google ID token credential, built with the googleid library, whose token carries the
// request's client id and the account. removeAccount() leaves a device with no account.
package tech.zalneno.gard.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentialManager {
  private static final String TEST_ACCOUNT = "gard.tester@example.com";
  private static String account = TEST_ACCOUNT;

  public static void removeAccount() { account = null; }

  @Resetter
  public static void reset() { account = TEST_ACCOUNT; }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    // The context and cancellation signal are ignored and no account selector is shown, so the
    // answer always arrives through the executor, unlike the platform CredentialManager, which
    // shows the system selector and stops the request when the signal is cancelled.
    for (CredentialOption o : request.getCredentialOptions()) {
      if (account == null
          || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType())) {
        continue;
      }
      String clientId = GetSignInWithGoogleOption.createFrom(o.getCredentialRetrievalData())
          .getServerClientId();
      GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
          .setId(account)
          .setIdToken(idToken(clientId, account))
          .build();
      Credential c = new Credential(google.getType(), google.getData());
      executor.execute(() -> callback.onResult(new GetCredentialResponse(c)));
      return;
    }
    executor.execute(() -> callback.onError(new GetCredentialException(
        GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")));
  }

  // An unsigned JWT: {"alg":"none"} . {iss, aud: client id, sub, email} .
  private static String idToken(String clientId, String email) {
    String payload = "{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + clientId
        + "\",\"sub\":\"" + Integer.toUnsignedString(email.hashCode()) + "\",\"email\":\""
        + email + "\"}";
    return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload) + ".";
  }

  private static String b64(String s) {
    return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
