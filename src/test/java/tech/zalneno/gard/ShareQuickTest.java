/*
 * Robolectric tests for shares and the quick-voice notification. The tests feed intents to
 * MainActivity.onNewIntent and check the shared and quick events, the one-time takeShared and
 * takeQuick reads, and the notification that quickNotification shows.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ShareQuickTest {
  /**
   * The same action, type and extra that MainActivity checks before forwarding a share.
   */
  private static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  @Test
  public void aShareReachesTheOpenPage() throws Exception {
    Page.start(new Intent(Intent.ACTION_MAIN));
    String shared = Page.listen("shared");
    // The page already listens, so the share arrives as a shared event right away.
    Page.activity.onNewIntent(share("pay 50 EGP"));
    assertEquals("pay 50 EGP", Page.events(shared).get(0).getString("text"));
  }

  @Test
  public void aShareThatStartsTheAppWaitsForTheListener() throws Exception {
    Page.start(share("launch text"));
    // The share comes in with the launch intent, before the page listens. The event still arrives
    // once the listener is added, so the plugin holds the text until then.
    assertEquals("launch text", Page.events(Page.listen("shared")).get(0).getString("text"));
  }

  @Test
  public void takeSharedGivesTextHeldWithNoPageOnce() throws Exception {
    Page.start(new Intent(Intent.ACTION_MAIN));
    // With the activity destroyed there is no page. The text is held statically and survives into
    // the next activity.
    Page.app.destroy();
    GardNativePlugin.share("held");
    Page.start(new Intent(Intent.ACTION_MAIN));
    assertEquals("held", Page.data("takeShared", "{}").getString("text"));
    // takeShared hands the held text out once, then returns an empty string.
    assertEquals("", Page.data("takeShared", "{}").getString("text"));
  }

  @Test
  public void quickNotificationShowsHidesAndItsTapReachesThePage() throws Exception {
    Page.start(new Intent(Intent.ACTION_MAIN));
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowNotificationManager nm =
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    assertTrue(Page.data("quickNotification", "{\"on\":true}").getBoolean("on"));
    Notification n = nm.getAllNotifications().get(0);
    // The notification must carry the ongoing flag that setOngoing sets.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    String quick = Page.listen("quick");
    // Sending the PendingIntent only records the started activity in Robolectric. The test passes
    // that intent to onNewIntent itself.
    n.contentIntent.send();
    Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    Page.activity.onNewIntent(tap);
    assertEquals(1, Page.events(quick).size());
    // takeQuick reports the pending tap once, then false.
    assertTrue(Page.data("takeQuick", "{}").getBoolean("pending"));
    assertEquals(false, Page.data("takeQuick", "{}").getBoolean("pending"));

    assertEquals(false, Page.data("quickNotification", "{\"on\":false}").getBoolean("on"));
    // Turning the notification off cancels it by its fixed id.
    assertEquals(0, nm.getAllNotifications().size());
  }
}
