/*
 * Creates the app's two notification channels for Firebase push messages: a high-importance push
 * channel and a low-importance quick-voice channel. The channel ids are static so other classes
 * can post to them, and other classes call channels before they post a notification.
 */
package tech.zalneno.gard;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

// Receives pushes (FCM); the app makes all its notification channels here.
public class GardMessagingService extends FirebaseMessagingService {
  static final String PUSH_CHANNEL = "push";
  static final String QUICK_CHANNEL = "quick";

  // Creating a channel that exists already changes nothing.
  static void channels(Context ctx) {
    // Notification channels only exist from Android O on. On older versions there is nothing to
    // create, and notifications ignore the channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL,
        ctx.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel(QUICK_CHANNEL,
        ctx.getString(R.string.quick_channel), NotificationManager.IMPORTANCE_LOW));
  }
}
