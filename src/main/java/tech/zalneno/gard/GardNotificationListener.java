/*
 * Handles every notification that another app posts. It adds the posting package to a saved set of
 * seen packages. If that package is in the allowed set, it also adds a JSON notice (package,
 * title, text, post time) to a saved queue and signals the plugin. The plugin reads the seen set
 * for its app list and drains the queue through pendingNotices.
 */
package tech.zalneno.gard;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Reads the notifications of other apps: records each package as seen, and queues the notices
// of the allowed ones for pendingNotices.
public class GardNotificationListener extends NotificationListenerService {
  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    String pkg = sbn.getPackageName();
    // The app's own notifications are neither recorded nor queued, so the app never shows up in
    // its own list.
    if (pkg.equals(getPackageName())) return;
    SharedPreferences p = GardNativePlugin.prefs(this);
    // Copies the stored set, because the set that getStringSet returns must not be changed in
    // place.
    Set<String> seen = new HashSet<>(p.getStringSet("seen", new HashSet<>()));
    seen.add(pkg);
    // One editor carries both the seen set and the queue, so the single apply below writes them
    // together.
    SharedPreferences.Editor e = p.edit().putStringSet("seen", seen);
    boolean queued = GardNativePlugin.allowed(this).contains(pkg);
    if (queued) {
      Bundle x = sbn.getNotification().extras;
      JSONArray q;
      // An unreadable queue starts again as an empty array, so the entries it held are dropped.
      try { q = new JSONArray(p.getString("queue", "[]")); } catch (JSONException ex) { q = new JSONArray(); }
      try {
        q.put(new JSONObject()
            .put("pkg", pkg)
            .put("title", String.valueOf(x.getCharSequence(Notification.EXTRA_TITLE, "")))
            .put("text", String.valueOf(x.getCharSequence(Notification.EXTRA_TEXT, "")))
            .put("time", sbn.getPostTime()));
      } catch (JSONException ignored) {}
      e.putString("queue", q.toString());
    }
    // apply updates the in-memory preferences at once, so noticeQueued, which runs next, can
    // already read the new queue.
    e.apply();
    if (queued) GardNativePlugin.noticeQueued();
  }
}
