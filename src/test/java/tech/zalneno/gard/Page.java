/*
 * Test host for the Capacitor page. Start builds MainActivity under Robolectric. post sends bridge
 * messages the way the page's JavaScript does. A WebView shadow records every script the native
 * side evaluates, and messages, reply and events pick out the JSON by callback id. idle drives all
 * loopers so the queued work on the native side runs between a call and its check.
 */
package tech.zalneno.gard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// The host's part, for the tests and the example (Start): the device's WebView (Robolectric's,
// its package set) and the page, which posts calls through Capacitor's androidBridge and reads
// every reply and event that the native side runs in the WebView.
final class Page {
  // Keeps every script the app runs in the WebView (window.Capacitor.fromNative(...)).
  @Implements(WebView.class)
  public static class View extends ShadowWebView {
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recorded before the default handling, so even a script that fails still counts as a
      // delivered message.
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * Copy-on-write, so messages iterates over a snapshot while evaluations on another thread keep
   * adding scripts.
   */
  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  static ActivityController<MainActivity> app;
  static MainActivity activity;
  /**
   * Never reset between tests, so callback ids stay unique for the whole run. Each start clears
   * SCRIPTS anyway.
   */
  private static int ids = 0;

  static MainActivity start(Intent intent) {
    // Drops the scripts of an earlier activity, so old replies cannot match new ids.
    SCRIPTS.clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    // Gives Robolectric's WebView a current package, so code that asks for one during setup gets
    // it. The version string only needs to be present.
    ShadowWebView.setCurrentWebViewPackage(webView);
    app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = app.get();
    return activity;
  }

  // Posts a page call; its reply and, for addListener, its events carry the returned id.
  static String post(String method, String options) {
    // The method name and options are spliced into the message text unescaped. So options must
    // already be valid JSON text, and method must hold no quote.
    String id = String.valueOf(++ids);
    MessageHandler bridge = (MessageHandler)
        shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
        + "\",\"pluginId\":\"GardNative\",\"methodName\":\"" + method + "\",\"options\":"
        + options + "}");
    return id;
  }

  // The reply to a call: {success:true, data} or {success:false, error}.
  static JSONObject call(String method, String options) {
    return reply(post(method, options));
  }

  // The data a call resolved with.
  static JSONObject data(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data");
  }

  /**
   * Polls up to 2000 times, idling and then sleeping 5 ms each time, which gives at least 10 s
   * before it returns null. It also returns null if the thread is interrupted. For a listener id
   * it returns the first event.
   */
  static JSONObject reply(String id) {
    for (int i = 0; i < 2000; i++) {
      idle();
      List<JSONObject> got = messages(id);
      if (!got.isEmpty()) return got.get(0);
      try { Thread.sleep(5); } catch (InterruptedException e) { break; }
    }
    return null;
  }

  // Adds the page's listener for eventName, as the page awaits addListener.
  static String listen(String eventName) {
    String id = post("addListener", "{\"eventName\":\"" + eventName + "\"}");
    // Lets the addListener call finish registering before the test triggers anything.
    idle();
    return id;
  }

  // The data of each event that reached that listener.
  static List<JSONObject> events(String listener) {
    idle();
    List<JSONObject> data = new ArrayList<>();
    for (JSONObject m : messages(listener)) data.add(m.optJSONObject("data"));
    return data;
  }

  static List<JSONObject> messages(String id) {
    List<JSONObject> got = new ArrayList<>();
    for (String s : SCRIPTS) {
      // For a script such as window.Capacitor.fromNative({...}), the text between the first '('
      // and the last ')' is the JSON message. A script that does not parse is skipped.
      String json = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'));
      try {
        JSONObject m = new JSONObject(json);
        if (id.equals(m.optString("callbackId"))) got.add(m);
      } catch (Exception notAReply) {}
    }
    return got;
  }

  // Installs an app on the device, under its label.
  static void install(String pkg, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // The package manager returns nonLocalizedLabel as the app's label, which is where the
    // plugin's lists get their names.
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  static void idle() {
    // Five passes, because idling one looper can post work to another, for example from a
    // background reply back to the main thread.
    for (int i = 0; i < 5; i++) {
      for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }
  }
}
