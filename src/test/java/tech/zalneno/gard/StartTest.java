/*
 * A smoke test: a freshly started activity answers a GardNative call through the bridge.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startLoadsGardNativeAndAnswersThePage() throws Exception {
    Page.start(new Intent(Intent.ACTION_MAIN));
    JSONObject r = Page.call("takeQuick", "{}");
    assertTrue(r.getBoolean("success"));
    // Nothing has been tapped yet, so takeQuick reports no pending request.
    assertEquals(false, r.getJSONObject("data").getBoolean("pending"));
  }
}
