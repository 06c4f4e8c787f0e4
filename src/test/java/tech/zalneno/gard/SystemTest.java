/*
 * Robolectric tests for the system-facing calls. These are the push token, permission state,
 * notification permission requests, the settings screens and app exit. Every test starts a fresh
 * activity, and each check reads the shadow's record of a permission request or started activity.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
  private NotificationManager nm;

  @Before
  public void start() {
    Page.start(new Intent(Intent.ACTION_MAIN));
    nm = Page.activity.getSystemService(NotificationManager.class);
  }

  /**
   * Pops the next activity that the application recorded as started, so each call's intent is read
   * in order.
   */
  private static Intent started() {
    return shadowOf(Page.activity.getApplication()).getNextStartedActivity();
  }

  private static void grant(String... permissions) {
    shadowOf(Page.activity.getApplication()).grantPermissions(permissions);
  }

  @Test
  public void pushTokenMakesChannelsAsksToPostAndResolves() throws Exception {
    JSONObject r = Page.call("pushToken", "{}");
    assertTrue(r.getBoolean("success"));
    assertTrue(r.getJSONObject("data").isNull("token"));   // no Firebase project here
    // pushToken creates both notification channels and asks for the post permission with request
    // code 27.
    assertEquals(2, nm.getNotificationChannels().size());
    ShadowActivity.PermissionsRequest asked = shadowOf(Page.activity).getLastRequestedPermission();
    assertEquals(27, asked.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    Page.call("pushToken", "{}");
    // A second pushToken still leaves two channels, because re-creating an existing channel adds
    // nothing.
    assertEquals(2, nm.getNotificationChannels().size());
  }

  @Test
  public void permStateReportsTheDevice() throws Exception {
    // On a fresh device nothing is granted, so post, listener and mic are all false.
    JSONObject none = Page.data("permState", "{}");
    assertEquals(false, none.getBoolean("post"));
    assertEquals(false, none.getBoolean("listener"));
    assertEquals(false, none.getBoolean("mic"));

    grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // The listener counts as enabled once its flattened component name is in this secure setting.
    Settings.Secure.putString(Page.activity.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(Page.activity, GardNotificationListener.class).flattenToString());
    Page.install("com.textra", "Textra");
    Page.call("setNotifApp", "{\"pkg\":\"com.textra\",\"on\":true}");
    JSONObject all = Page.data("permState", "{}");
    assertTrue(all.getBoolean("post"));
    assertTrue(all.getBoolean("exact"));
    assertTrue(all.getBoolean("listener"));
    assertTrue(all.getBoolean("mic"));
    assertEquals(false, all.getBoolean("camera"));
    // smsApps lists the labels of the SMS apps that are switched on.
    assertEquals("Textra", all.getJSONArray("smsApps").getString(0));
    // The tests expect to run on SDK 35, which permState reports as it is.
    assertEquals(35, all.getInt("sdk"));
  }

  @Test
  public void requestPostNotificationsAsksOrOpensSettings() {
    Page.call("requestPostNotifications", "{}");
    // Without the permission, the call asks for it with request code 28.
    assertEquals(28, shadowOf(Page.activity).getLastRequestedPermission().requestCode);
    // Clears the earlier started activities so that started reads only the intent from the next
    // call.
    shadowOf(Page.activity.getApplication()).clearNextStartedActivities();

    grant(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(nm).setNotificationsEnabled(false);
    // With the permission granted but notifications turned off, the call opens the app's
    // notification settings instead of asking again.
    Page.call("requestPostNotifications", "{}");
    Intent i = started();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals("tech.zalneno.gard", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void settingsOpenersStartTheirScreensForThisApp() {
    Page.call("openNotificationSettings", "{}");
    Intent i = started();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals("tech.zalneno.gard", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    Page.call("openAppSettings", "{}");
    i = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // App details and exact-alarm settings both target this app through a package: URI.
    assertEquals(Uri.parse("package:tech.zalneno.gard"), i.getData());
    Page.call("openExactAlarmSettings", "{}");
    i = started();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
    assertEquals(Uri.parse("package:tech.zalneno.gard"), i.getData());
  }

  @Test
  public void exitAppRepliesThenFinishes() throws Exception {
    // The page receives its success reply before the activity finishes.
    assertTrue(Page.call("exitApp", "{}").getBoolean("success"));
    assertTrue(Page.activity.isFinishing());
  }
}
