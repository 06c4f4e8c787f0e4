/*
 * A command-line runner that starts MainActivity under Robolectric and subscribes to every page
 * event. It runs each call from the calls property in turn, waiting for each reply before the
 * next, then prints every script the native side ran, replies and events alike, in order.
 */
package tech.zalneno.gard;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The example that starts the app here (see README): MainActivity under Robolectric; the page
// listens to every event, posts the calls given in -Dcalls ("method {json}; method ..."),
// and each reply and event is printed as the page receives it.
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() {
    Page.start(new Intent(Intent.ACTION_MAIN));
    for (String event : new String[] { "shared", "quick", "notice", "voice" }) Page.listen(event);
    // With no property the list is one empty entry, which is skipped. Each entry splits into a
    // method and its JSON options, which default to {}.
    for (String c : System.getProperty("calls", "").split(";")) {
      String[] m = c.trim().split("\\s+", 2);
      if (!m[0].isEmpty()) Page.reply(Page.post(m[0], m.length > 1 ? m[1] : "{}"));
    }
    Page.idle();
    for (String script : Page.SCRIPTS) System.out.println(script);
  }
}
