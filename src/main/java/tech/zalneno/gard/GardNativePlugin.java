/*
 * Bridges a Capacitor web page to native Android features: shared text and quick-voice hand-off,
 * two speech paths (the platform SpeechRecognizer and the GardVoice recorder), Google sign-in,
 * biometric prompts, the FCM token, permission and settings screens, and the set of apps whose
 * notifications the listener may read. Static methods called from other app code reach the page
 * through the static live instance, which load() sets and handleOnDestroy() clears. When no
 * instance is bound, share text and the quick flag wait in volatile statics until the page takes
 * them. Persistent state lives in private SharedPreferences: "apps" holds allowed packages, "seen"
 * holds recorded packages, and "queue" holds a JSON array of notices that pendingNotices() drains.
 */
package tech.zalneno.gard;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

// Native bridge: SMS-listener settings + pending notices + push token +
// in-app speech recognition.
@CapacitorPlugin(
  name = "GardNative",
  permissions = { @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class GardNativePlugin extends Plugin {
  // Name of the preferences file that prefs() opens in private mode; every preference read and
  // write in this class goes through that helper.
  static final String PREFS = "gard_native";

  // Shared text, held until JS asks (it may arrive before the webview is
  // listening), plus a live event if it already is.
  static volatile String pendingShare = null;
  // The most recently loaded instance. It is null before load() and after that instance is
  // destroyed, and the static entry points test it before sending events.
  static private GardNativePlugin live = null;
  // Created in load(), so the voice* plugin methods depend on load() having run.
  private GardVoice voice;
  // Set by quick(); the page reads + clears it via takeQuick().
  static volatile boolean pendingQuick = false;

  @Override
  public void load() {
    // Binding here lets share(), quick() and noticeQueued() reach this instance; a later load() on
    // another instance replaces the binding.
    live = this;
    voice = new GardVoice(this, getContext());
  }

  // GardVoice pushes its events through this.
  void emit(String eventName, JSObject payload) {
    // Events sent this way are not retained, so one fired while no JS listener is attached is
    // lost.
    notifyListeners(eventName, payload, false);
  }

  static void share(String text) {
    // With a bound instance, the text goes out only as a retained event and pendingShare stays
    // untouched. Without one, it is stored: share("hi") before load() makes the next takeShared()
    // return "hi" and the one after return "".
    if (live != null) {
      JSObject d = new JSObject();
      d.put("text", text);
      live.notifyListeners("shared", d, true);   // retain for late listeners
    } else {
      pendingShare = text;
    }
  }

  @PluginMethod
  public void takeShared(PluginCall call) {
    JSObject out = new JSObject();
    // Read-then-clear hands each stored text to one caller; null is returned as "".
    String s = pendingShare;
    pendingShare = null;
    out.put("text", s == null ? "" : s);
    call.resolve(out);
  }

  // Flags a quick-voice request for takeQuick() and tells an already-open page.
  static void quick() {
    // Set even when the event is sent, so a page that opens later still sees the request through
    // takeQuick().
    pendingQuick = true;
    GardNativePlugin a = live;
    if (a != null) {
      a.notifyListeners("quick", new JSObject(), false);
    }
  }

  @PluginMethod
  public void takeQuick(PluginCall call) {
    JSObject out = new JSObject();
    // One-shot: a second takeQuick() returns false until quick() runs again.
    out.put("pending", pendingQuick);
    pendingQuick = false;
    call.resolve(out);
  }

  @PluginMethod
  public void quickNotification(PluginCall call) {
    // getBoolean can yield null; Boolean.TRUE.equals turns a missing or null "on" into false.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    QuickVoice.setNotification(getContext(), on);
    JSObject out = new JSObject();
    // Reports the value QuickVoice.notifEnabled returns after the change, not the requested value.
    out.put("on", QuickVoice.notifEnabled(getContext()));
    call.resolve(out);
  }

  // Tells an open page that a new notice was queued.
  static void noticeQueued() {
    GardNativePlugin a = live;
    // A no-op when no page is bound; the notice itself stays in the "queue" preference for
    // pendingNotices().
    if (a != null) a.notifyListeners("notice", new JSObject(), false);
  }

  // ── Mic recorder ──
  // Mic permission check + request so the in-app mic works the first time.
  @PluginMethod
  public void listen(PluginCall call) {
    // The permission request continues in micPerm(), which starts recognition only once the grant
    // is confirmed.
    if (getPermissionState("mic") != PermissionState.GRANTED) {
      requestPermissionForAlias("mic", call, "micPerm");
    } else {
      doListen(call);
    }
  }

  @PermissionCallback
  private void micPerm(PluginCall call) {
    if (getPermissionState("mic") == PermissionState.GRANTED) {
      doListen(call);
    } else {
      // Unlike voiceMicAsked(), a denial here rejects, so JS sees an exception.
      call.reject("mic_denied");
    }
  }

  private SpeechRecognizer sr;
  private RecognitionListener srListener;

  private void doListen(PluginCall call) {
    // Falls back to the "ar-EG" language tag when the page passes no lang.
    String lang = call.getString("lang", "ar-EG");
    // SpeechRecognizer must be created and driven on the main thread, so all the work below is
    // posted there.
    getActivity().runOnUiThread(() -> {
      if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
        call.reject("no_recognizer");
        return;
      }
      // Only one recognizer is kept. A new listen settles the previous call with ERROR_CLIENT, if it
      // is still open, and destroys the previous recognizer before starting again.
      if (sr != null) { srListener.onError(SpeechRecognizer.ERROR_CLIENT); sr.destroy(); }
      sr = SpeechRecognizer.createSpeechRecognizer(getContext());
      sr.setRecognitionListener(srListener = new RecognitionListener() {
        // The done flag lets only the first of onResults/onError settle the call. It also turns
        // the forced ERROR_CLIENT from a later listen() into a no-op when this call is already
        // settled.
        boolean done = false;
        public void onResults(Bundle b) {
          if (done) return; done = true;
          ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          JSObject d = new JSObject();
          // Takes the first hypothesis only (EXTRA_MAX_RESULTS is 1); a null or empty list gives
          // "".
          d.put("text", (m != null && !m.isEmpty()) ? m.get(0) : "");
          call.resolve(d);
        }
        public void onError(int error) {
          if (done) return; done = true;
          // Errors resolve rather than reject: text is "" and error carries the SpeechRecognizer
          // code, such as ERROR_NO_MATCH.
          JSObject d = new JSObject(); d.put("text", ""); d.put("error", error);
          call.resolve(d);
        }
        // The remaining callbacks are required by the interface but unused; no partial results are
        // sent to the page.
        public void onReadyForSpeech(Bundle p) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float r) {}
        public void onBufferReceived(byte[] b) {}
        public void onEndOfSpeech() {}
        public void onPartialResults(Bundle b) {}
        public void onEvent(int t, Bundle p) {}
      });
      Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
      // Asks the engine for a single hypothesis, matching the m.get(0) read above.
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      sr.startListening(i);
    });
  }

  // ── Native recorder ──
  @PluginMethod
  public void voiceStart(PluginCall call) {
    // Checked through GardVoice.micGranted, while listen() uses the plugin permission state; both
    // paths request the same "mic" alias.
    if (!GardVoice.micGranted(getContext())) {
      requestPermissionForAlias("mic", call, "voiceMicAsked");
    } else {
      // The call is handed to GardVoice, which settles it.
      voice.start(call);
    }
  }

  @PermissionCallback
  private void voiceMicAsked(PluginCall call) {
    if (GardVoice.micGranted(getContext())) voice.start(call);
    else {
      JSObject d = new JSObject(); d.put("error", "mic_denied");
      // Denied without a rationale to show = "never ask again", so the page
      // can send them to Settings.
      boolean blocked = getActivity() != null
        && !ActivityCompat.shouldShowRequestPermissionRationale(
            getActivity(), Manifest.permission.RECORD_AUDIO);
      // blocked stays false when no activity is available, because the rationale cannot be read
      // then.
      d.put("blocked", blocked);
      call.resolve(d);                   // soft reject (not a JS exception)
    }
  }

  @PluginMethod
  public void voiceStop(PluginCall call) { voice.stop(); call.resolve(); }

  @PluginMethod
  public void voiceCancel(PluginCall call) { voice.cancel("page"); call.resolve(); }

  @PluginMethod
  public void voiceDiag(PluginCall call) { call.resolve(voice.diag()); }

  // Opens this app's notification settings.
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    // Targets this package's notification settings. A failed startActivity is swallowed, so the
    // call resolves either way.
    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { getContext().startActivity(i); } catch (Exception ignored) {}
    call.resolve();
  }

  // ── Sign in with Google ──
  // Credential Manager sheet; resolves with the Google ID token.
  @PluginMethod
  public void googleSignIn(PluginCall call) {
    String clientId = call.getString("clientId", "");
    // A missing or empty clientId rejects before any sheet is shown.
    if (clientId == null || clientId.isEmpty()) { call.reject("no_client_id"); return; }
    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
    // The callback runs on a new single-thread executor, not the main thread, and shuts that
    // executor down. getActivity() hosts the sign-in sheet.
    ExecutorService callbackThread = Executors.newSingleThreadExecutor();
    // getActivity() hosts the sheet. The CancellationSignal is not kept, so this method holds no
    // handle to cancel the request later.
    CredentialManager.create(getContext()).getCredentialAsync(getActivity(), request,
        new CancellationSignal(), callbackThread,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override public void onResult(GetCredentialResponse response) {
            callbackThread.shutdown();
            Credential credential = response.getCredential();
            // Only a custom credential of the Google ID token type is accepted; any other
            // credential rejects with "unexpected_credential".
            if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
              JSObject d = new JSObject();
              d.put("idToken", GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
              call.resolve(d);
            } else {
              call.reject("unexpected_credential");
            }
          }
          @Override public void onError(GetCredentialException e) {
            callbackThread.shutdown();
            // The message is the exception type, ": ", then its message, or the type and ": "
            // alone when the message is null; the error code is "google_failed".
            String msg = e.getType() + ": " + (e.getMessage() == null ? "" : e.getMessage());
            call.reject(msg, "google_failed", e);
          }
        });
  }

  @PluginMethod
  public void pendingNotices(PluginCall call) {
    // Drains the notice queue: the stored array is read, then replaced by an empty one.
    SharedPreferences p = prefs(getContext());
    String raw = p.getString("queue", "[]");
    // The queue is cleared before parsing, so a malformed queue is discarded rather than returned
    // again. apply() writes asynchronously.
    p.edit().putString("queue", "[]").apply();
    JSObject ret = new JSObject();
    // Round-tripping through JSONArray checks raw; text that fails to parse yields an empty items
    // array.
    try { ret.put("items", new JSArray(new JSONArray(raw).toString())); }
    catch (Exception e) { ret.put("items", new JSArray()); }
    call.resolve(ret);
  }

  // Resolves with the FCM token (null if unavailable).
  @PluginMethod
  public void pushToken(PluginCall call) {
    // Notification channels are created before the token is handed out.
    GardMessagingService.channels(getContext());   // channels exist before any push lands
    // Android 13+: POST_NOTIFICATIONS is a separate runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !granted(getContext(), Manifest.permission.POST_NOTIFICATIONS) && getActivity() != null) {
      // The permission dialog is not awaited; the token fetch below starts right away regardless
      // of the answer.
      ActivityCompat.requestPermissions(getActivity(),
          new String[] { Manifest.permission.POST_NOTIFICATIONS }, 27);
    }
    try {
      // Catching Throwable covers failures in getting the FirebaseMessaging instance or starting
      // the task, and resolves with a null token.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        JSObject ret = new JSObject();
        // A failed task resolves with a null token instead of rejecting.
        ret.put("token", task.isSuccessful() ? task.getResult() : null);
        call.resolve(ret);
      });
    } catch (Throwable e) {
      JSObject ret = new JSObject();
      ret.put("token", null);
      call.resolve(ret);
    }
  }

  // Releases the recognizer and the recorder and unbinds the static instance.
  @Override
  protected void handleOnDestroy() {
    // Both the platform recognizer and the GardVoice recorder are released here.
    if (sr != null) sr.destroy();
    if (voice != null) voice.destroy();
    // Cleared only when this instance is the bound one, so a newer instance's binding survives an
    // older instance's destroy.
    if (live == this) live = null;   // next load() rebinds
  }

  // ── Permissions ──
  // System switches the user must flip by hand:
  //   post  — the POST_NOTIFICATIONS runtime permission (13+)
  //   exact — "Alarms & reminders" special access (12+)
  @PluginMethod
  public void permState(PluginCall call) {
    Context ctx = getContext();
    JSObject d = new JSObject();
    // Below Android 13 this reports whether app notifications are enabled at all. From 13 it
    // reports the runtime permission, which does not cover a channel or app toggle switched off in
    // settings.
    d.put("post", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ? NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        : granted(ctx, Manifest.permission.POST_NOTIFICATIONS));
    // Before Android 12 exact alarms need no special access, so true is reported.
    boolean exact = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      exact = am != null && am.canScheduleExactAlarms();
    }
    d.put("exact", exact);
    // listener is true when this package holds notification-listener access.
    d.put("listener", NotificationManagerCompat.getEnabledListenerPackages(ctx)
        .contains(ctx.getPackageName()));
    d.put("mic", granted(ctx, Manifest.permission.RECORD_AUDIO));
    d.put("camera", granted(ctx, Manifest.permission.CAMERA));
    // Labels of all installed allowed packages, not only SMS apps.
    d.put("smsApps", selectedSmsApps(ctx));
    // Lets the page tailor its prompts to the API level.
    d.put("sdk", Build.VERSION.SDK_INT);
    call.resolve(d);
  }

  @PluginMethod
  public void requestMic(PluginCall call) {
    // When already granted, resolves with granted true and no blocked field, and shows no dialog.
    if (granted(getContext(), Manifest.permission.RECORD_AUDIO)) {
      JSObject d = new JSObject(); d.put("granted", true); call.resolve(d); return;
    }
    // Same alias the in-app recorder uses, so a grant flips both.
    requestPermissionForAlias("mic", call, "micAsked");
  }

  @PermissionCallback
  private void micAsked(PluginCall call) {
    // Always resolves, never rejects; the page reads granted and blocked.
    boolean ok = granted(getContext(), Manifest.permission.RECORD_AUDIO);
    JSObject d = new JSObject();
    d.put("granted", ok);
    // Same permanent-denial read voiceMicAsked uses.
    d.put("blocked", !ok && getActivity() != null
        && !ActivityCompat.shouldShowRequestPermissionRationale(
            getActivity(), Manifest.permission.RECORD_AUDIO));
    call.resolve(d);
  }

  static boolean granted(Context ctx, String permission) {
    // ContextCompat keeps the check working on every API level.
    return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
  }

  // "Never ask again" can only be undone in the app's system settings.
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    // Opens this package's app-details screen, where a permanently denied permission can be
    // re-enabled.
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { getContext().startActivity(i); } catch (Exception ignored) {}
    call.resolve();
  }

  // Adds the installed SMS apps to the listener's allowed set in one action.
  @PluginMethod
  public void autoSelectSms(PluginCall call) {
    Context ctx = getContext();
    // A mutable copy, so additions can be written back with putStringSet.
    Set<String> a = allowed(ctx);
    PackageManager pm = ctx.getPackageManager();
    JSArray names = new JSArray();
    // Two sources, unioned: the presets whose label contains "SMS" and the
    // device's default SMS app.
    Set<String> candidates = new HashSet<>();
    // Matches the five preset entries whose label contains "SMS".
    for (String[] p : PRESETS) if (p[1].contains("SMS")) candidates.add(p[0]);
    try {
      // May return null when no default SMS app is set; the catch covers devices where the lookup
      // fails.
      String dflt = Telephony.Sms.getDefaultSmsPackage(ctx);
      if (dflt != null) candidates.add(dflt);
    } catch (Throwable t) { /* unavailable: presets alone */ }
    int added = 0;
    for (String pkg : candidates) {
      try {
        // A candidate that is not installed throws NameNotFoundException and is skipped entirely:
        // it is neither added nor named.
        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
        if (a.add(pkg)) added++;   // count only what wasn't already allowed
        // names lists every installed candidate, including those already allowed. With three
        // installed candidates and one already allowed, names has 3 entries and added is 2.
        names.put(pm.getApplicationLabel(ai).toString());
      } catch (PackageManager.NameNotFoundException ignored) {}
    }
    // Written back even when nothing was added.
    prefs(ctx).edit().putStringSet("apps", a).apply();
    JSObject d = new JSObject();
    d.put("apps", names);
    d.put("added", added);
    call.resolve(d);
  }

  // Labels of the installed apps the listener is allowed to read.
  static JSArray selectedSmsApps(Context ctx) {
    // Allowed packages that are no longer installed are left out. Order follows HashSet iteration
    // and is unspecified.
    JSArray sms = new JSArray();
    Set<String> allowed = allowed(ctx);
    PackageManager pm = ctx.getPackageManager();
    for (String pkg : allowed) {
      try {
        sms.put(String.valueOf(pm.getApplicationLabel(
            pm.getApplicationInfo(pkg, 0))));
      } catch (Exception ignored) {}
    }
    return sms;
  }

  @PluginMethod
  public void requestPostNotifications(PluginCall call) {
    // On 13+ with the permission missing, the runtime dialog is shown. Otherwise, including 13+
    // with no activity, the settings screen opens only if notifications are disabled. The call
    // resolves without waiting for either.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !granted(getContext(), Manifest.permission.POST_NOTIFICATIONS) && getActivity() != null) {
      ActivityCompat.requestPermissions(getActivity(),
          new String[] { Manifest.permission.POST_NOTIFICATIONS }, 28);
    } else if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    }
    call.resolve();
  }

  @PluginMethod
  public void openExactAlarmSettings(PluginCall call) {
    // Below Android 12 no screen opens, but the call still resolves.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { getContext().startActivity(i); } catch (Exception ignored) {}
    }
    call.resolve();
  }

  // ── Which apps the listener is reading ──
  static final String[][] PRESETS = {
    { "com.ofss.digx.mobile.obdx.bnk.nbe",      "البنك الأهلي (الأهلي موبايل)" },
    { "com.banquemisr.mobilebanking",           "بنك مصر" },
    { "com.cibeg.mobile",                       "CIB" },
    { "com.emeint.android.myservices",          "أنا فودافون / فودافون كاش" },
    { "com.vodafone.vfcash",                    "فودافون كاش" },
    { "com.fawry.myfawry",                      "فوري (myfawry)" },
    { "com.egyptianbanks.instapay",             "إنستاباي" },
    { "com.google.android.apps.messaging",      "رسائل Google (SMS)" },
    { "com.samsung.android.messaging",          "رسائل سامسونج (SMS)" },
    { "com.android.mms",                        "الرسائل (SMS)" },
    { "com.android.messaging",                  "الرسائل (SMS)" },
    { "com.miui.mms",                           "رسائل شاومي (SMS)" },
  };

  // Opens the private "gard_native" preferences file named by PREFS.
  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static Set<String> allowed(Context ctx) {
    // Copied because the set returned by getStringSet must not be modified in place, and callers
    // add to or remove from the result before writing it back.
    return new HashSet<>(prefs(ctx).getStringSet("apps", new HashSet<>()));
  }

  // Presets (always shown) + every other package recorded as seen (except
  // this app), each with an on/off.
  @PluginMethod
  public void notifApps(PluginCall call) {
    Context ctx = getContext();
    Set<String> a = allowed(ctx);
    // Copied for the same reason as in allowed().
    Set<String> seen = new HashSet<>(prefs(ctx).getStringSet("seen", new HashSet<>()));
    PackageManager pm = ctx.getPackageManager();
    JSArray apps = new JSArray();
    Set<String> added = new HashSet<>();
    // Presets come first in their fixed order and are listed even when not installed; added
    // records them so seen entries do not repeat them.
    for (String[] p : PRESETS) { apps.put(app(pm, p[0], p[1], a)); added.add(p[0]); }
    for (String pkg : seen) {
      // This app's own package is never offered as a source.
      if (added.contains(pkg) || pkg.equals(ctx.getPackageName())) continue;
      apps.put(app(pm, pkg, null, a));
    }
    JSObject d = new JSObject();
    d.put("apps", apps);
    // granted tells the page whether listener access is on, since toggles have no effect without
    // it.
    d.put("granted", NotificationManagerCompat.getEnabledListenerPackages(ctx)
        .contains(ctx.getPackageName()));
    call.resolve(d);
  }

  private JSObject app(PackageManager pm, String pkg, String fallback, Set<String> a) {
    JSObject o = new JSObject();
    // Label choice: a preset fallback always wins. Without one, an installed app gets its system
    // label and an uninstalled one shows its package name.
    String label = fallback; boolean installed = false;
    try { ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
      label = (fallback != null) ? fallback : pm.getApplicationLabel(ai).toString();
      installed = true;
    } catch (PackageManager.NameNotFoundException e) { label = (fallback != null) ? fallback : pkg; }
    // on reflects membership in the allowed set, whether or not the app is installed.
    o.put("pkg", pkg); o.put("label", label); o.put("installed", installed); o.put("on", a.contains(pkg));
    return o;
  }

  @PluginMethod
  public void setNotifApp(PluginCall call) {
    String pkg = call.getString("pkg", "");
    Context ctx = getContext();
    Set<String> a = allowed(ctx);
    // Adding an existing package or removing an absent one leaves the set unchanged.
    if (Boolean.TRUE.equals(call.getBoolean("on", false))) a.add(pkg); else a.remove(pkg);
    prefs(ctx).edit().putStringSet("apps", a).apply();
    call.resolve();
  }

  // Open system "Notification access" — Android forbids granting it in-app.
  @PluginMethod
  public void openNotifSettings(PluginCall call) {
    // On Android 11+ it tries the detail screen for this listener component. Any throwable falls
    // through to the general list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
        i.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
            new ComponentName(getContext(), GardNotificationListener.class).flattenToString());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
        return;
      } catch (Throwable ignored) {}
    }
    // The general listener-access list, used below Android 11 or when the detail screen cannot be
    // opened.
    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  // ── Local presence: biometric gate ──
  private static final int BIO = BiometricManager.Authenticators.BIOMETRIC_WEAK;

  @PluginMethod
  public void biometricAvailable(PluginCall call) {
    JSObject d = new JSObject();
    // ok is true only for BIOMETRIC_SUCCESS with weak biometrics. Statuses such as no hardware or
    // nothing enrolled give false.
    d.put("ok", BiometricManager.from(getContext()).canAuthenticate(BIO) == BiometricManager.BIOMETRIC_SUCCESS);
    call.resolve(d);
  }

  @PluginMethod
  public void biometric(PluginCall call) {
    FragmentActivity act = getActivity();
    // With no activity the prompt cannot be shown, so the call resolves with ok false and no code.
    if (act == null) { JSObject d = new JSObject(); d.put("ok", false); call.resolve(d); return; }
    act.runOnUiThread(() -> {
      // Wrapped whole: PromptInfo.build() can throw, and the call must still
      // be resolved.
      try {
        // Because device credentials are not allowed, build() requires non-empty negative text. A
        // cancel of "" throws, and the catch resolves ok false.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(call.getString("title", "Gard"))
            .setSubtitle(call.getString("subtitle", ""))
            .setNegativeButtonText(call.getString("cancel", "PIN"))
            .setAllowedAuthenticators(BIO)
            .build();
        // Callbacks run on the main executor. onAuthenticationFailed is not overridden, so a
        // non-matching attempt leaves the prompt open and the call unsettled until success or an
        // error.
        new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                JSObject d = new JSObject(); d.put("ok", true); call.resolve(d);
              }
              @Override public void onAuthenticationError(int code, CharSequence s) {
                // Errors resolve with ok false and the code; pressing the negative button arrives
                // here as ERROR_NEGATIVE_BUTTON.
                JSObject d = new JSObject(); d.put("ok", false); d.put("code", code); call.resolve(d);
              }
            }).authenticate(info);
      } catch (Exception e) { JSObject d = new JSObject(); d.put("ok", false); call.resolve(d); }
    });
  }

  @PluginMethod
  public void exitApp(PluginCall call) {
    // Resolved first so the page gets its answer before the task goes away.
    call.resolve();
    Activity a = getActivity();
    if (a != null) {
      // finishAndRemoveTask also removes the task from the recents list.
      a.runOnUiThread(() -> a.finishAndRemoveTask());
    }
  }
}
