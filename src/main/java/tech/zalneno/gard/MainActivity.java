/*
 * Starts the app as Capacitor's bridge activity with the GardNative plugin registered. It routes
 * two kinds of incoming intents to the plugin's static entry points: plain-text shares go to share
 * and the quick-voice tap goes to quick.
 */
package tech.zalneno.gard;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The start: Capacitor's activity with GardNative registered. Shares and the quick-voice
// notification's tap reach it as intents (BridgeActivity also runs onNewIntent for the launch
// intent).
public class MainActivity extends BridgeActivity {
  static final String QUICK = "tech.zalneno.gard.QUICK";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The plugin is registered before super.onCreate, because the bridge loads the registered
    // plugins during that call.
    registerPlugin(GardNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only plain-text shares that carry a text extra are forwarded. Other share types, and shares
    // with no text, are ignored.
    if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      if (text != null) GardNativePlugin.share(text);
    } else if (QUICK.equals(intent.getAction())) {
      GardNativePlugin.quick();
    }
  }
}
