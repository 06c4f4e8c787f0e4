/*
 * Shows or hides the ongoing quick-voice notification and saves the choice in the plugin's
 * preferences. Its tap intent opens MainActivity with the QUICK action, which the activity passes
 * on to the plugin.
 */
package tech.zalneno.gard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

// The ongoing quick-voice notification: a tap opens the app as a quick-voice request.
final class QuickVoice {
  /**
   * A fixed id, so a second notify replaces the notification and cancel removes it.
   */
  private static final int ID = 1;

  static void setNotification(Context ctx, boolean on) {
    // The on/off choice is saved before the notification changes, so notifEnabled reports the
    // request even when the notification is being hidden.
    GardNativePlugin.prefs(ctx).edit().putBoolean("quickNotif", on).apply();
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (!on) { nm.cancel(ID); return; }
    // Makes sure the quick channel exists before posting to it on Android O and later.
    GardMessagingService.channels(ctx);
    // NEW_TASK lets the intent start the activity from outside an activity, as a notification tap
    // does.
    Intent open = new Intent(ctx, MainActivity.class).setAction(MainActivity.QUICK)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Notification n = new NotificationCompat.Builder(ctx, GardMessagingService.QUICK_CHANNEL)
        .setSmallIcon(R.drawable.ic_quick_voice)
        .setContentTitle(ctx.getString(R.string.quick_title))
        .setContentText(ctx.getString(R.string.quick_text))
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
    nm.notify(ID, n);
  }

  static boolean notifEnabled(Context ctx) {
    return GardNativePlugin.prefs(ctx).getBoolean("quickNotif", false);
  }
}
