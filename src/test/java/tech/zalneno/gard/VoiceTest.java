/*
 * Robolectric tests for the voice calls: listen, voiceStart in recognizer and record modes,
 * voiceStop, voiceCancel, requestMic and voiceDiag. Recognizer runs are driven through
 * ShadowSpeechRecognizer. Record mode reads from Mic, a fake audio source with a scripted
 * amplitude per 40 ms chunk. The tests then check the WAV the plugin returns. Mic permission
 * prompts are answered by sending a result back for the request the activity started.
 */
package tech.zalneno.gard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  private static final String MIC = Manifest.permission.RECORD_AUDIO;

  @Before
  public void start() {
    Page.start(new Intent(Intent.ACTION_MAIN));
  }

  private static void grantMic() {
    shadowOf(Page.activity.getApplication()).grantPermissions(MIC);
  }

  // The device has a speech recognition service.
  private static void recognizer() {
    // Registers a service that answers the recognition intent, so the device reports a recognizer.
    // Without it, listen rejects with no_recognizer.
    ComponentName service = new ComponentName("com.google.android.as", "Recognizer");
    shadowOf(Page.activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(Page.activity.getPackageManager())
        .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * Idles first so the plugin has built its recognizer on the main looper. It then takes the
   * latest one, since each call makes its own.
   */
  private static ShadowSpeechRecognizer sr() {
    Page.idle();
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private static Bundle heard(String... texts) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
    return b;
  }

  // The user answers the system's permission prompt for the mic.
  private static void answerMic(boolean grant) {
    // Idling lets the plugin start the permission request. A grant is applied to the application
    // before the result arrives, so later permission checks see it.
    Page.idle();
    if (grant) grantMic();
    // The permission request reaches the activity as a started-for-result intent. Its result
    // carries the names and grant results, the same as a real prompt.
    Intent asked = shadowOf(Page.activity).getNextStartedActivityForResult().intent;
    shadowOf(Page.activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { MIC })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
  }

  private static JSONObject data(String id) throws Exception {
    return Page.reply(id).getJSONObject("data");
  }

  // The mic, in real time: 40 ms of 16 kHz PCM a read, each sample +-amplitude(chunk), chunks
  // counted from 1. With holdAt, the read of that chunk waits for go.
  private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
    final IntUnaryOperator amplitude;
    /**
     * Chunks are counted from 1, so a holdAt of 0 never holds.
     */
    final int holdAt;
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch go = new CountDownLatch(1);
    int chunk = 0;

    Mic(int holdAt, IntUnaryOperator amplitude) {
      this.amplitude = amplitude;
      this.holdAt = holdAt;
      ShadowAudioRecord.setSource(this);
    }

    @Override
    public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
      if (++chunk == holdAt) {
        held.countDown();
        // Holds for up to 5 s, then reads on even if go was never released. An interrupt ends the
        // read with -1.
        try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { return -1; }
      }
      try { Thread.sleep(40); } catch (InterruptedException e) { return -1; }
      int a = amplitude.applyAsInt(chunk);
      // Samples alternate between +a and -a, so every sample has magnitude a. For example, an
      // amplitude of 8000 gives 8000, -8000, 8000 and so on for the whole chunk.
      for (int i = 0; i < size; i++) pcm[offset + i] = (short) (i % 2 == 0 ? a : -a);
      return size;
    }
  }

  private static JSONObject record(IntUnaryOperator amplitude, String options) throws Exception {
    grantMic();
    new Mic(0, amplitude);
    // The options text is added after "mode":"record" inside the same object, so it must start
    // with a comma or be empty.
    return data(Page.post("voiceStart", "{\"mode\":\"record\"" + options + "}"));
  }

  @Test
  public void listenResolvesTextOrTheRecognizerError() throws Exception {
    grantMic();
    recognizer();
    String ok = Page.post("listen", "{}");
    // With no lang given, the recognizer intent asks for ar-EG.
    assertEquals("ar-EG", sr().getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    sr().triggerOnResults(heard("ادفع الفاتورة"));
    assertEquals("ادفع الفاتورة", data(ok).getString("text"));

    String err = Page.post("listen", "{\"lang\":\"en-US\"}");
    sr().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    JSONObject e = data(err);
    // A recognizer error still resolves: text is empty and error holds the recognizer's code.
    assertEquals("", e.getString("text"));
    assertEquals(SpeechRecognizer.ERROR_NO_MATCH, e.getInt("error"));

    // A listen before the previous one finished settles the previous call.
    String first = Page.post("listen", "{}");
    Page.idle();
    String second = Page.post("listen", "{}");
    // Starting a second listen settles the first one with ERROR_CLIENT. The second listen then
    // gets its own result.
    assertEquals(SpeechRecognizer.ERROR_CLIENT, data(first).getInt("error"));
    sr().triggerOnResults(heard("قف"));
    assertEquals("قف", data(second).getString("text"));
  }

  @Test
  public void listenRejectsWithNoRecognizerOrMicDenied() throws Exception {
    String denied = Page.post("listen", "{}");
    answerMic(false);
    assertEquals("mic_denied", Page.reply(denied).getJSONObject("error").getString("message"));
    grantMic();
    assertEquals("no_recognizer", Page.call("listen", "{}").getJSONObject("error").getString("message"));
  }

  @Test
  public void voiceStartRecognizerSendsEventsAndTheResult() throws Exception {
    grantMic();
    recognizer();
    String voice = Page.listen("voice");
    String id = Page.post("voiceStart", "{}");
    ShadowSpeechRecognizer s = sr();
    s.triggerOnReadyForSpeech(new Bundle());
    s.triggerOnRmsChanged(7f);
    s.triggerOnPartialResults(heard("ادفع"));
    s.triggerOnResults(heard("ادفع الفاتورة", "ادفع فاتورة"));
    JSONObject r = data(id);
    assertEquals("ادفع الفاتورة", r.getString("text"));
    assertEquals(2, r.getJSONArray("alts").length());
    assertTrue(r.getBoolean("heard"));
    // The result carries the top text, every alternative, and the loudest level seen. The level is
    // the same 0.75 that the level event reported for an RMS of 7.
    assertEquals(0.75, r.getDouble("maxLevel"), 1e-9);

    List<String> seen = new ArrayList<>();
    for (JSONObject e : Page.events(voice)) {
      // Every event carries the session id that the final result reports, which ties the events to
      // this run.
      assertEquals(r.getInt("sid"), e.getInt("sid"));
      // The result itself is not sent as an event, so the events stop at the partial.
      seen.add(e.getString("type") + ":" + e.opt(e.has("state") ? "state" : e.has("text") ? "text" : "level"));
    }
    assertEquals(Arrays.asList("state:starting", "state:listening", "level:0.75", "partial:ادفع"), seen);
  }

  @Test
  public void voiceStartRecognizerErrorsAreMapped() throws Exception {
    grantMic();
    recognizer();
    String noMatch = Page.post("voiceStart", "{}");
    sr().triggerOnReadyForSpeech(new Bundle());
    sr().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    JSONObject e = data(noMatch);
    // The recognizer's error codes come back as names. No match resolves with heard false.
    assertEquals("no_match", e.getString("error"));
    assertEquals(false, e.getBoolean("heard"));

    String perm = Page.post("voiceStart", "{}");
    sr().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    assertEquals("sr_perm", data(perm).getString("error"));

    String noStart = Page.post("voiceStart", "{}");
    sr();
    // The recognizer never reports ready, so after 4 s of main-looper time the call ends with
    // sr_no_start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals("sr_no_start", data(noStart).getString("error"));
  }

  @Test
  public void aNewVoiceStartSupersedesAndVoiceCancelCancels() throws Exception {
    grantMic();
    recognizer();
    String first = Page.post("voiceStart", "{}");
    // The second voiceStart cancels the first, which resolves with cancelled set and detail
    // superseded.
    String second = Page.post("voiceStart", "{}");
    JSONObject a = data(first);
    assertTrue(a.getBoolean("cancelled"));
    assertEquals("superseded", a.getString("detail"));
    Page.call("voiceCancel", "{}");
    // voiceCancel from the page cancels the running session with detail page.
    assertEquals("page", data(second).getString("detail"));
  }

  @Test
  public void recordModeSendsTheSpeechAsWavEndingOnSilence() throws Exception {
    // Quiet chunks have amplitude 30, and chunks 26 to 50 have amplitude 8000.
    JSONObject r = record(c -> c > 25 && c <= 50 ? 8000 : 30, "");
    assertTrue(r.getBoolean("heard"));
    assertEquals("audio/wav", r.getString("mime"));
    ByteBuffer wav = ByteBuffer.wrap(Base64.decode(r.getString("wav"), Base64.DEFAULT))
        .order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav.array(), 0, 4));
    // Checks the standard 44-byte WAV header. The RIFF size is the file length minus 8, and the
    // data size is the length minus 44, for mono 16-bit PCM at 16000 Hz.
    assertEquals(wav.capacity() - 8, wav.getInt(4));
    assertEquals(1, wav.getShort(22));          // mono
    assertEquals(16000, wav.getInt(24));
    assertEquals(16, wav.getShort(34));
    assertEquals(wav.capacity() - 44, wav.getInt(40));
    // Loud chunks 26-28 confirm speech at chunk 28: the clip starts 10 chunks before it.
    assertEquals(30, wav.getShort(44));
    // One 40 ms chunk is 640 samples of 2 bytes, so 1280 bytes. The clip starts at device chunk
    // 18, which puts device chunk 26 at clip chunk index 8.
    assertEquals(8000, wav.getShort(44 + 8 * 1280));
    // Speech ended after chunk 50 (clip chunk 33); the clip ends 1400 ms of silence later.
    int silence = (wav.capacity() - 44) / 1280 - 33;
    assertTrue(silence >= 20 && silence <= 36);   // 40 ms chunks, read at 40 ms or slower
  }

  @Test
  public void recordModeTellsMutedQuietAndNoSpeech() throws Exception {
    // Pure zeros report muted, steady low noise reports too_quiet, and louder noise that never
    // becomes speech reports no_speech.
    JSONObject muted = record(c -> 0, "");
    assertEquals("muted", muted.getString("error"));
    JSONObject quiet = record(c -> 20, ",\"noSpeechMs\":100");
    assertEquals("too_quiet", quiet.getString("error"));
    assertTrue(quiet.getInt("ms") >= 2500);      // noSpeechMs is clamped to 2500
    assertEquals("no_speech", record(c -> 300, ",\"noSpeechMs\":2500").getString("error"));
    // Speech that never stops ends only at the raised maxMs, yet it still returns a WAV.
    JSONObject capped = record(c -> c > 10 ? 8000 : 30, ",\"maxMs\":1000");
    assertTrue(capped.has("wav"));
    assertTrue(capped.getInt("ms") >= 3000 && capped.getInt("ms") < 4000);   // maxMs: 3000 at least
  }

  @Test
  public void voiceStopEndsARecordingEarly() throws Exception {
    grantMic();
    // The read of chunk 20 holds, which pauses the recording about 800 ms in.
    Mic mic = new Mic(20, c -> c > 10 ? 8000 : 30);
    String id = Page.post("voiceStart", "{\"mode\":\"record\"}");
    Page.idle();
    assertTrue(mic.held.await(5, TimeUnit.SECONDS));
    // voiceStop comes while the read is held. Releasing go afterward lets the recording see the
    // stop and end well before 2500 ms.
    Page.call("voiceStop", "{}");
    mic.go.countDown();
    JSONObject r = data(id);
    assertTrue(r.has("wav"));
    assertTrue(r.getInt("ms") < 2500);
  }

  @Test
  public void voiceStartWithTheMicDeniedTellsIfItIsBlocked() throws Exception {
    String id = Page.post("voiceStart", "{\"mode\":\"record\"}");
    answerMic(false);
    JSONObject r = data(id);
    assertEquals("mic_denied", r.getString("error"));
    // A denial reports whether the mic is now blocked, and the test expects true after a single
    // denial.
    assertTrue(r.getBoolean("blocked"));
  }

  @Test
  public void requestMicReportsGrantedOrBlocked() throws Exception {
    String denied = Page.post("requestMic", "{}");
    answerMic(false);
    JSONObject d = data(denied);
    assertEquals(false, d.getBoolean("granted"));
    assertTrue(d.getBoolean("blocked"));
    String asked = Page.post("requestMic", "{}");
    answerMic(true);
    assertTrue(data(asked).getBoolean("granted"));
    // Once granted, requestMic resolves granted without asking again.
    assertTrue(data(Page.post("requestMic", "{}")).getBoolean("granted"));
  }

  @Test
  public void voiceDiagReportsTheDeviceAndACallBlocksVoiceStart() throws Exception {
    grantMic();
    recognizer();
    JSONObject d = data(Page.post("voiceDiag", "{}"));
    assertTrue(d.getBoolean("mic"));
    assertTrue(d.getBoolean("recognizer"));
    assertEquals(false, d.getBoolean("inCall"));
    Page.activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
    assertTrue(data(Page.post("voiceDiag", "{}")).getBoolean("inCall"));
    // While the audio mode is in a call, voiceDiag reports inCall and voiceStart refuses with
    // in_call.
    assertEquals("in_call", data(Page.post("voiceStart", "{}")).getString("error"));
  }
}
