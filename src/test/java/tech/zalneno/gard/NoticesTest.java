/*
 * Robolectric tests for the notice flow. Notifications are fed to the listener service. The page
 * then calls setNotifApp, pendingNotices, notifApps, autoSelectSms and openNotifSettings through
 * Page and checks the replies. Each test starts a fresh page and listener, and the listener writes
 * to the same preferences that the plugin reads.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
  private GardNotificationListener listener;

  @Before
  public void start() {
    Page.start(new Intent(Intent.ACTION_MAIN));
    listener = Robolectric.setupService(GardNotificationListener.class);
  }

  // The system posts a notification of pkg to the listener.
  private void post(String pkg, String title, String text) {
    // The channel id only matters to the builder. The test reads the title and text back through
    // the listener's extras.
    Notification n = new Notification.Builder(Page.activity, "c")
        .setContentTitle(title).setContentText(text).build();
    ShadowNotificationListenerService s = Shadow.extract(listener);
    // Clears the earlier posts, so the active list holds only this notification and
    // onNotificationPosted runs once per post.
    listener.cancelAllNotifications();
    s.addActiveNotification(pkg, 1, n);
    for (StatusBarNotification sbn : listener.getActiveNotifications()) listener.onNotificationPosted(sbn);
  }

  /**
   * Linear search of a notifApps list by package. It returns null when the package is absent,
   * which the tests use to check whether a package is listed.
   */
  private static JSONObject app(JSONArray apps, String pkg) throws Exception {
    for (int i = 0; i < apps.length(); i++) {
      if (pkg.equals(apps.getJSONObject(i).getString("pkg"))) return apps.getJSONObject(i);
    }
    return null;
  }

  @Test
  public void allowedNoticesReachThePageOnceOthersAreOnlySeen() throws Exception {
    // Allows one package before anything is posted, so only that package's notice is queued.
    Page.call("setNotifApp", "{\"pkg\":\"com.cibeg.mobile\",\"on\":true}");
    String notice = Page.listen("notice");
    post("com.cibeg.mobile", "CIB", "Debit 120 EGP");
    post("com.chat.app", "Ali", "hi");
    // The other app's post raises no notice event, so the listener fired exactly once.
    assertEquals(1, Page.events(notice).size());

    JSONArray items = Page.data("pendingNotices", "{}").getJSONArray("items");
    assertEquals(1, items.length());
    JSONObject n = items.getJSONObject(0);
    assertEquals("com.cibeg.mobile", n.getString("pkg"));
    assertEquals("CIB", n.getString("title"));
    assertEquals("Debit 120 EGP", n.getString("text"));
    assertTrue(n.getLong("time") > 0);
    // The first pendingNotices call drained the queue, so a second call returns no items.
    assertEquals(0, Page.data("pendingNotices", "{}").getJSONArray("items").length());

    // The disallowed app still appears in notifApps, because every posting package is recorded as
    // seen.
    assertTrue(app(Page.data("notifApps", "{}").getJSONArray("apps"), "com.chat.app") != null);
    // commit writes synchronously, so the corrupt queue is in place before the next call.
    // pendingNotices is expected to answer with an empty list rather than fail.
    GardNativePlugin.prefs(Page.activity).edit().putString("queue", "not json").commit();
    assertEquals(0, Page.data("pendingNotices", "{}").getJSONArray("items").length());
  }

  @Test
  public void notifAppsListsPresetsThenSeenAppsWithTheirState() throws Exception {
    Page.install("com.cibeg.mobile", "CIB Egypt");
    Page.install("com.wallet.app", "Wallet");
    post("com.wallet.app", "Wallet", "+10");
    post("com.gone.app", "x", "y");
    post(Page.activity.getPackageName(), "Gard", "own");
    Page.call("setNotifApp", "{\"pkg\":\"com.wallet.app\",\"on\":true}");

    JSONArray apps = Page.data("notifApps", "{}").getJSONArray("apps");
    // The list holds the presets in order, followed by the two seen packages. The app's own
    // package is not listed, because the listener returns early for it.
    assertEquals(GardNativePlugin.PRESETS.length + 2, apps.length());
    for (int i = 0; i < GardNativePlugin.PRESETS.length; i++) {
      assertEquals(GardNativePlugin.PRESETS[i][0], apps.getJSONObject(i).getString("pkg"));
    }
    JSONObject cib = app(apps, "com.cibeg.mobile");
    // An installed preset keeps its preset label, not the label it was installed under.
    assertEquals("CIB", cib.getString("label"));
    assertTrue(cib.getBoolean("installed"));
    JSONObject wallet = app(apps, "com.wallet.app");
    assertEquals("Wallet", wallet.getString("label"));
    assertTrue(wallet.getBoolean("on"));
    JSONObject gone = app(apps, "com.gone.app");
    // A seen package that is not installed falls back to its package name as its label, and
    // reports installed and on as false.
    assertEquals("com.gone.app", gone.getString("label"));
    assertEquals(false, gone.getBoolean("installed"));
    assertEquals(false, gone.getBoolean("on"));

    // setNotifApp with no on field turns the app off.
    Page.call("setNotifApp", "{\"pkg\":\"com.wallet.app\"}");
    assertEquals(false, app(Page.data("notifApps", "{}").getJSONArray("apps"), "com.wallet.app").getBoolean("on"));
  }

  @Test
  public void autoSelectSmsAddsInstalledSmsAppsCountingOnlyNewOnes() throws Exception {
    Page.install("com.google.android.apps.messaging", "Messages");
    Page.install("com.textra", "Textra");
    Page.install("com.cibeg.mobile", "CIB");
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.textra");
    Page.call("setNotifApp", "{\"pkg\":\"com.textra\",\"on\":true}");

    JSONObject r = Page.data("autoSelectSms", "{}");
    // Two SMS apps are installed, and the default one was already on. So added counts only the
    // other one, while apps lists both.
    assertEquals(1, r.getInt("added"));
    assertEquals(2, r.getJSONArray("apps").length());
    JSONArray apps = Page.data("notifApps", "{}").getJSONArray("apps");
    assertTrue(app(apps, "com.google.android.apps.messaging").getBoolean("on"));
    assertEquals(false, app(apps, "com.cibeg.mobile").getBoolean("on"));
    // A listed SMS package that is not installed stays off.
    assertEquals(false, app(apps, "com.android.mms").getBoolean("on"));
    // Nothing new is left to add, so a repeat call adds 0.
    assertEquals(0, Page.data("autoSelectSms", "{}").getInt("added"));
  }

  @Test
  public void openNotifSettingsOpensThisListenersDetail() {
    Page.call("openNotifSettings", "{}");
    // The plugin starts the settings screen through the application, which records it as the next
    // started activity.
    Intent i = shadowOf(Page.activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, i.getAction());
    assertEquals(new ComponentName(Page.activity, GardNotificationListener.class).flattenToString(),
        i.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));
  }
}
