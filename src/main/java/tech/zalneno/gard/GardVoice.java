/*
 * Runs one voice-capture session at a time for a plugin call and resolves that call through finish
 * with recognized text, a base64 WAV clip, or an error object. start clamps the options, assigns a
 * fresh session id and then takes one of two paths. In recognizer mode it posts SpeechRecognizer
 * setup to the main thread. In record mode it spawns a thread that reads 16 kHz mono PCM and runs
 * its own noise-calibrated speech and silence detection. Every callback and loop checks the shared
 * `active` id, so a superseded or cancelled session emits and resolves nothing. finish clears that
 * id, releases the recorder and recognizer, abandons audio focus and resolves; stop asks for an
 * early end that keeps what was captured.
 */
package tech.zalneno.gard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * GardNative — استلام الصوت.
 *
 * محركان:
 *   • recognizer: SpeechRecognizer — يعطي لفظًا + قائمة بدائل + مستوى
 *     صوت. watchdog: إن لم يقع أيُّ onReadyForSpeech خلال ٤ ثوانٍ
 *     → تُنهى الجلسة بـ"sr_no_start".
 *   • record: AudioRecord + كشف صمت بمعايرة ضجيج + كشف المايك الأصم
 *     (يرفض التسجيل الأصم بـ"muted") ← wav base64.
 */
final class GardVoice {
    /**
     * Sample rate in Hz shared by the recorder, the 40 ms read buffer (16000 / 25 = 640 samples)
     * and the WAV header fields.
     */
    private static final int RATE = 16000;

    private final GardNativePlugin plugin;
    private final Context ctx;
    /**
     * Recognizer creation, listening, teardown, the 4 s watchdog and the maxMs cap all run through
     * this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioManager am;
    /**
     * Kept from takeFocus so abandonFocus can release the same request object on API 26 and later.
     */
    private AudioFocusRequest focus;

    private volatile int active = 0; // sid الجلسة الجارية (٠ = خاملة)
    /**
     * Pre-incremented on each start, so ids begin at 1 and stay distinct from the idle value 0.
     */
    private int sidSeq = 0;
    /**
     * Pending plugin call; finish takes it and sets this to null before resolving, so a later
     * finish with the same sid has nothing left to resolve.
     */
    private PluginCall call;
    private SpeechRecognizer sr;
    private volatile boolean stopReq = false; // «قُلت» طلبت إنهاء مبكر — يُشغَّل لحظة يجهز المايك
    private volatile Runnable releaser; // يحرر أي AudioRecord يدوي فورًا عند الإلغاء
    /**
     * Shared by both engines to throttle level events.
     */
    private long lastLevelAt = 0;

    GardVoice(GardNativePlugin plugin, Context ctx) {
        this.plugin = plugin;
        this.ctx = ctx;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only checks the runtime RECORD_AUDIO grant; it never requests it.
     */
    static boolean micGranted(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Entry from plugin. */
    void start(PluginCall call) {
        // The earlier call is resolved with cancelled/superseded before this call's sid replaces
        // it.
        if (active != 0) cancel("superseded"); // جلسة واحدة فقط
        final String mode = call.getString("mode", "recognizer");
        final String lang = call.getString("lang", "ar-EG");
        // Clamped ranges: maxMs 3000–45000 (60000 becomes 45000), silenceMs 600–4000, noSpeechMs
        // 2500–15000; only record mode uses the last two.
        final int maxMs = Math.max(3000, Math.min(45000, call.getInt("maxMs", 30000)));
        final int silenceMs = Math.max(600, Math.min(4000, call.getInt("silenceMs", 1400)));
        final int noSpeechMs = Math.max(2500, Math.min(15000, call.getInt("noSpeechMs", 8000)));
        final int sid = ++sidSeq;
        this.call = call;
        this.active = sid;
        // Reset so that a stop aimed at a previous session does not end this one at once.
        this.stopReq = false;
        // The sid is already active here, so finish accepts it and resolves this call with the
        // error.
        if (!micGranted(ctx)) {
            finish(sid, err("mic_denied", "no RECORD_AUDIO"));
            return;
        }
        if (isInCall()) {
            finish(sid, err("in_call", "audio mode is not NORMAL"));
            return;
        }
        state(sid, "starting", mode);
        if ("record".equals(mode)) {
            startRecord(sid, maxMs, silenceMs, noSpeechMs);
        } else {
            // Recognizer work goes to the main thread; record mode instead uses its own thread
            // because it blocks on reads.
            main.post(() -> startRecognizer(sid, lang, maxMs));
        }
    }

    /** «قُلت» انتهيت مبكرًا → سلّم المتوفّر. */
    void stop() {
        // Set even when idle; the record loop polls it once per chunk, and startRecognizer checks
        // it after startListening in case stop arrived during setup.
        stopReq = true;
        int s = active;
        if (s == 0) return;
        main.post(() -> {
            // The sid guard keeps a stop posted for an old session from stopping a newer
            // recognizer; stopListening lets the recognizer return results for what it has heard
            // so far.
            if (sr != null && active == s) {
                try { sr.stopListening(); } catch (Throwable ignored) {}
            }
        });
    }

    /** إلغاء صريح (جلسة جديدة / إغلاق). يغلق الـpromise بـ cancelled. */
    void cancel(String reason) {
        int s = active;
        if (s == 0) return;
        stopReq = true;
        JSObject o = err("cancelled", reason);
        // Lets the JS side tell an explicit cancellation apart from other error codes.
        o.put("cancelled", true);
        finish(s, o);
    }

    void destroy() {
        cancel("destroyed");
    }

    /**
     * Snapshot of permission, recognizer availability, SDK level, mute state, audio mode and other
     * active recordings, intended for troubleshooting.
     */
    JSObject diag() {
        JSObject o = new JSObject();
        o.put("mic", micGranted(ctx));
        o.put("recognizer", SpeechRecognizer.isRecognitionAvailable(ctx));
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("micMuted", am != null && am.isMicrophoneMute());
        o.put("audioMode", am == null ? 0 : am.getMode());
        o.put("inCall", isInCall());
        int others = 0;
        try {
            if (am != null && active == 0) {
                // فقط خارج الجلسة — التسجيل الجاري يُحتسب هنا أيضًا
                others = am.getActiveRecordingConfigurations().size();
            }
        } catch (Throwable ignored) {}
        o.put("othersRecording", others);
        return o;
    }

    // ───────────────────────── plumbing ─────────────────────────
    private void state(int sid, String st, String detail) {
        // Events for a stale or finished session are dropped.
        if (active != sid) return;
        JSObject o = new JSObject();
        o.put("sid", sid);
        o.put("type", "state");
        o.put("state", st);
        if (detail != null) o.put("detail", detail);
        plugin.emit("voice", o);
    }

    private void level(int sid, double lvl, String engine) {
        long n = System.currentTimeMillis();
        // The 70 ms gap is shared, so with 40 ms record chunks roughly every second chunk emits a
        // level.
        if (active != sid || n - lastLevelAt < 70) return; // ≤ ~14 fps
        lastLevelAt = n;
        JSObject o = new JSObject();
        o.put("sid", sid);
        o.put("type", "level");
        o.put("level", Math.max(0.0, Math.min(1.0, lvl)));
        o.put("engine", engine);
        plugin.emit("voice", o);
    }

    /**
     * Builds the common error shape; callers add engine, heard and similar fields as needed.
     */
    private static JSObject err(String code, String detail) {
        JSObject o = new JSObject();
        o.put("error", code);
        if (detail != null) o.put("detail", detail);
        return o;
    }

    /** إتمام/سقوط الجلسة — متين من سباق onError بعد onResults. */
    private synchronized void finish(int sid, JSObject result) {
        if (active != sid) return; // الجلسة أُغلقت بغيرها
        active = 0;
        result.put("sid", sid);
        // يحرّر أي AudioRecord يدوي فورًا (لا ننتظر حلقة الخيط — يمنع حجز المايك بعد الإلغاء)
        Runnable rel = releaser;
        releaser = null;
        if (rel != null) {
            try { rel.run(); } catch (Throwable ignored) {}
        }
        PluginCall c = this.call;
        this.call = null;
        // تفكيك المُعرِّف على الخيط الرئيسي
        main.post(() -> {
            if (sr != null) {
                try { sr.cancel(); } catch (Throwable ignored) {}
                try { sr.destroy(); } catch (Throwable ignored) {}
                sr = null;
            }
        });
        abandonFocus();
        // Resolves last, after the mic, recognizer and focus have been released or queued for
        // release.
        if (c != null) c.resolve(result);
    }

    /**
     * Ringtone mode is treated like a call, so start refuses to listen while the phone is ringing.
     */
    private boolean isInCall() {
        if (am == null) return false;
        int m = am.getMode();
        return m == AudioManager.MODE_IN_CALL
            || m == AudioManager.MODE_IN_COMMUNICATION
            || m == AudioManager.MODE_RINGTONE;
    }

    /**
     * Transient exclusive focus asks other players to pause rather than duck; the request result
     * is ignored and capture goes ahead either way.
     */
    private void takeFocus() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // transient exclusive — لا may_duck
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(fc -> {})
                    .build();
                am.requestAudioFocus(focus);
            } else {
                // Pre-API 26 path: the legacy request with no listener.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            }
        } catch (Throwable ignored) {}
    }

    private void abandonFocus() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focus != null) am.abandonAudioFocusRequest(focus);
            } else {
                // Uses the same null listener that the legacy request registered.
                am.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
        focus = null;
    }

    // ───────────────────────── recognizer ─────────────────────────
    private void startRecognizer(int sid, String lang, int maxMs) {
        // The session may have been cancelled between the post and this run.
        if (active != sid) return;
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            finish(sid, err("no_recognizer", "isRecognitionAvailable=false"));
            return;
        }
        takeFocus();
        // Clears any recognizer whose posted teardown has not run yet.
        try { if (sr != null) sr.destroy(); } catch (Throwable ignored) {}
        try {
            sr = SpeechRecognizer.createSpeechRecognizer(ctx);
        } catch (Throwable t) {
            finish(sid, err("no_recognizer", String.valueOf(t)));
            return;
        }
        if (sr == null) {
            finish(sid, err("no_recognizer", "createSpeechRecognizer=null"));
            return;
        }

        // Single-element arrays let the listener and runnables update these captured values.
        final double[] maxRms = { -10.0 }; // قيمة ابتدائية منخفضة ← يتجاوزها أول RMS حقيقي
        final boolean[] ready = { false };

        // Watchdog: if onReadyForSpeech has not fired 4000 ms after startListening, the session
        // ends with sr_no_start.
        Runnable noStart = () -> {
            if (active == sid && !ready[0]) {
                finish(sid, err("sr_no_start", "no onReadyForSpeech in 4s"));
            }
        };
        // The cap calls stopListening rather than finish, so results for speech heard so far can
        // still arrive through onResults.
        Runnable cap = () -> {
            if (active == sid && sr != null) {
                try { sr.stopListening(); } catch (Throwable ignored) {}
            }
        };

        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {
                ready[0] = true;
                main.removeCallbacks(noStart);
                state(sid, "listening", "recognizer");
            }
            @Override public void onBeginningOfSpeech() {
                state(sid, "speech", null);
            }
            @Override public void onRmsChanged(float v) {
                if (v > maxRms[0]) maxRms[0] = v;
                // Maps RMS dB to roughly 0..1 as (v + 2) / 12: v = 4 gives 0.5, v = -2 gives 0,
                // and v = 10 gives 1; level clamps anything outside that range.
                level(sid, (v + 2.0) / 12.0, "recognizer");
            }
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {
                state(sid, "processing", null);
            }
            @Override public void onError(int error) {
                main.removeCallbacks(noStart);
                main.removeCallbacks(cap);
                String code = srName(error);
                // ERROR_INSUFFICIENT_PERMISSIONS while this app holds RECORD_AUDIO is reported as
                // sr_perm rather than mic_denied.
                if ("mic_denied".equals(code) && micGranted(ctx)) code = "sr_perm";
                JSObject e = err(code, "SpeechRecognizer error " + error);
                e.put("engine", "recognizer");
                e.put("code", error);
                // إشارة «سمع الجهاز صوتًا»:
                e.put("heard", maxRms[0] > 2.5);
                e.put("maxLevel", (maxRms[0] + 2.0) / 12.0);
                e.put("text", "");
                finish(sid, e);
            }
            @Override public void onResults(Bundle p) {
                main.removeCallbacks(noStart);
                main.removeCallbacks(cap);
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                JSObject o = new JSObject();
                o.put("engine", "recognizer");
                // The first alternative becomes text; alts repeats the whole list, including that
                // first entry.
                o.put("text", (m != null && !m.isEmpty()) ? m.get(0) : "");
                JSArray alts = new JSArray();
                if (m != null) for (String a : m) alts.put(a);
                o.put("alts", alts);
                o.put("heard", true); // وصلت نتائج ⇒ سمع الجهاز شيئًا
                o.put("maxLevel", (maxRms[0] + 2.0) / 12.0);
                finish(sid, o);
            }
            @Override public void onPartialResults(Bundle p) {
                ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Empty partial lists and partials for stale sessions are ignored.
                if (m != null && !m.isEmpty() && active == sid) {
                    JSObject o = new JSObject();
                    o.put("sid", sid);
                    o.put("type", "partial");
                    o.put("text", m.get(0));
                    plugin.emit("voice", o);
                }
            }
            @Override public void onEvent(int t, Bundle p) {}
        });

        Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        in.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Up to five alternatives, all of which end up in alts.
        in.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        in.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
        // إضافات خدمة جوجل — قد لا تُحترم:
        in.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1800L);
        in.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
        try {
            sr.startListening(in);
        } catch (Throwable t) {
            finish(sid, err("sr_no_start", String.valueOf(t)));
            return;
        }
        // Both timers are scheduled only after startListening succeeds; each callback that ends
        // the session removes them.
        main.postDelayed(noStart, 4000);
        // السقف يُحسب من بدء الاستماع الفعلي:
        main.postDelayed(cap, maxMs);
        if (stopReq) cap.run(); // طُلب الإيقاف أثناء التهيئة
    }

    /**
     * Busy and server-disconnected both map to sr_busy, and both network errors map to network; an
     * unlisted code such as 99 becomes "sr_error_99".
     */
    private static String srName(int e) {
        switch (e) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "mic_denied";
            case SpeechRecognizer.ERROR_AUDIO: return "sr_audio";
            case SpeechRecognizer.ERROR_CLIENT: return "sr_client";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "sr_busy";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "sr_language";
            case SpeechRecognizer.ERROR_SERVER: return "sr_server";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no_match";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no_speech";
            default: return "sr_error_" + e;
        }
    }

    // ───────────────────────── record ─────────────────────────
    private void startRecord(int sid, int maxMs, int silenceMs, int noSpeechMs) {
        // Each record session gets a fresh thread, because the read loop blocks.
        new Thread(() -> runRecord(sid, maxMs, silenceMs, noSpeechMs), "gard-voice-rec").start();
    }

    /** Tries VOICE_RECOGNITION ثم MIC ثم DEFAULT. */
    @SuppressLint("MissingPermission")
    private AudioRecord openRecord() {
        int minBuf = AudioRecord.getMinBufferSize(RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A zero or negative (error) minimum falls back to 16000 bytes.
        if (minBuf <= 0) minBuf = RATE;
        // For example, a minimum of 1280 doubles to 2560 and is then raised to 6400, which is 200
        // ms of 16-bit mono at 16 kHz.
        int buf = Math.max(minBuf * 2, 6400); // لا يقل عن ٦٤٠٠ بايت
        int[] sources = {
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
        };
        for (int src : sources) {
            AudioRecord r = null;
            try {
                r = new AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buf);
                if (r.getState() == AudioRecord.STATE_INITIALIZED) return r;
            } catch (Throwable ignored) {}
            // A source that failed to initialise is released before the next one is tried.
            if (r != null) { try { r.release(); } catch (Throwable ignored) {} }
        }
        // Null means no source initialised; runRecord reports this as mic_busy.
        return null;
    }

    private void runRecord(int sid, int maxMs, int silenceMs, int noSpeechMs) {
        takeFocus();
        AudioRecord rec = openRecord();
        if (rec == null) {
            finish(sid, err("mic_busy", "AudioRecord could not be initialised"));
            return;
        }
        // يُحرَّر فورًا عند الإلغاء دون انتظار نهاية الحلقة:
        final Runnable release = () -> {
            try { rec.stop(); } catch (Throwable ignored) {}
            try { rec.release(); } catch (Throwable ignored) {}
        };
        // Published so that finish, running on another thread, can stop and release the recorder
        // for this session.
        releaser = release;
        final short[] pcm = new short[RATE / 25]; // 40ms = 640 عيّنة
        // Initial capacity of 256000 bytes is 8 s of 16-bit mono; the stream grows for longer
        // captures.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(RATE * 2 * 8);
        final long t0 = System.currentTimeMillis();

        try {
            rec.startRecording();
            // Checks the state explicitly, because startRecording may return without recording
            // when the mic is held elsewhere.
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                finish(sid, err("mic_busy", "startRecording did not start"));
                return;
            }
            state(sid, "listening", "record");
            // كشف الصمت بمعايرة ضجيج المايك أولاً + حدّ كلام (3× الضجيج).
            // يُعاير على ٤٠٠ms الأولى، ويُعدّ المايك أصمّ إن لم تصل أي إشارة خلال 1.6ث.
            double noiseFloor = 0; // أعلى مستوى خلال ٤٠٠ms الأولى
            // After calibration the threshold is max(0.012, 3 × noiseFloor), e.g. a floor of 0.01
            // gives 0.03.
            double threshold = 0.012; // حدّ أدنى ثابت
            boolean sawVoice = false;
            boolean signalSeen = false;
            int loudRun = 0;          // عدد لقطات صاخبة متتالية (≥120ms يميّز صوتًا عن فرقعة)
            int prerollChunks = 0;    // بداية المقطع المُرسَل ⇒ ~400ms قبل ثبات الكلام حتى لا تُقصّ الفاتحة
            long lastVoiceAt = 0;
            double maxRms = 0;
            int chunks = 0;

            // The loop ends as soon as finish from any thread clears or replaces the active sid.
            while (active == sid) {
                int n = rec.read(pcm, 0, pcm.length);
                // A negative count is an AudioRecord error code, so the session ends.
                if (n < 0) {
                    finish(sid, err("mic_busy", "AudioRecord.read=" + n));
                    return;
                }
                // Time limits are checked only after a non-empty read.
                if (n == 0) continue;
                long now = System.currentTimeMillis();
                long dt = now - t0;
                double sq = 0;
                int hi = 0;
                for (int i = 0; i < n; i++) {
                    sq += pcm[i] * pcm[i];
                    int a = Math.abs(pcm[i]);
                    if (a > hi) hi = a;
                }
                // Normalised RMS in 0..1; a steady amplitude of 3277 gives about 0.1.
                double rms = Math.sqrt(sq / n) / 32768.0;
                // Everything is kept, including calibration and trailing silence; the leading part
                // is trimmed only when the result is built.
                out.write(toBytes(pcm, n), 0, n * 2);
                chunks++;
                if (hi != 0) signalSeen = true; // لقطة غير صفرية ⇒ المايك يلتقط شيئًا
                if (rms > maxRms) maxRms = rms;
                // The square root boosts quiet input: rms 0.01 gives 0.1 × 2.4 = 0.24, and rms
                // above about 0.174 saturates at 1.0.
                level(sid, Math.min(1.0, Math.sqrt(rms) * 2.4), "record");

                // معايرة ضجيج المايك خلال ٤٠٠ms الأولى:
                if (dt < 400) {
                    noiseFloor = Math.max(noiseFloor, rms);
                    threshold = Math.max(0.012, noiseFloor * 3.0);
                }
                // مايك أصمّ = كل اللقطات صفر رقمي ⇒ نعلنها وننهي.
                // لا يُخلط بـ too_quiet (مايك يعمل بصمت عميق):
                if (dt > 1600 && !signalSeen) {
                    finish(sid, err("muted", "AudioRecord returned only digital silence"));
                    return;
                }
                // Speech and silence decisions start only after the 400 ms calibration window.
                if (dt >= 400) {
                    if (rms > threshold) {
                        loudRun++;
                        // نُرجع ~٠٫٤ث (10 لقطات) قبل ثبات الكلام حتى لا تُقصّ بدايته.
                        if (!sawVoice && loudRun >= 3) {
                            // Three consecutive loud 40 ms chunks (about 120 ms) confirm speech.
                            sawVoice = true;
                            // If speech is confirmed when chunks = 20 (chunk index 19),
                            // prerollChunks = 20 − 1 − 10 = 9, so output starts at chunk 9, ten
                            // chunks (400 ms) before the confirming one; early speech clamps this
                            // to 0.
                            prerollChunks = Math.max(0, chunks - 1 - 10);
                            state(sid, "speech", null);
                        }
                        lastVoiceAt = now;
                    } else {
                        loudRun = 0;
                    }
                    // Ends once silenceMs has passed since the last loud chunk, e.g. 1400 ms with
                    // the default.
                    if (sawVoice && now - lastVoiceAt > silenceMs) break;
                    // noSpeechMs is measured from t0, so it includes the calibration window.
                    if (!sawVoice && dt > noSpeechMs) break;
                }
                // stop is honoured after the current chunk and exits normally, so the captured
                // speech is still delivered.
                if (stopReq) break;
                if (dt > maxMs) break;
            }
            if (active != sid) return; // أُلغيت — لا نُسلّم شيئًا لمنادٍ ميّت

            byte[] raw = out.toByteArray();
            JSObject o = new JSObject();
            o.put("engine", "record");
            o.put("maxLevel", Math.min(1.0, Math.sqrt(maxRms) * 2.4));
            // heard = رأينا كلامًا فعلًا:
            o.put("heard", sawVoice);
            // Duration of the whole capture, including any preroll that is trimmed later.
            o.put("ms", (int) (System.currentTimeMillis() - t0));
            if (!sawVoice) {
                // too_quiet ⇒ أعلى مستوى ضعيف جدًا لا يلتقط كلامًا مسموعًا.
                // no_speech ⇒ المستوى طبيعي لكنه صمت فعلًا.
                o.put("error", maxRms < 0.0015 ? "too_quiet" : "no_speech");
                finish(sid, o);
                return;
            }
            // أرسل بدءًا قبل الكلام ببضع لقطات — يحمي الفاتحة القصيرة (لا، نعم، جرعة، قف).
            int off = Math.min(raw.length, prerollChunks * 1280); // 1280 بايت = 40ms
            byte[] speech = new byte[raw.length - off];
            System.arraycopy(raw, off, speech, 0, speech.length);
            o.put("wav", Base64.encodeToString(wav(speech), Base64.NO_WRAP));
            o.put("mime", "audio/wav");
            // Emitted before finish, because state is dropped once active no longer matches this
            // sid.
            state(sid, "processing", null);
            finish(sid, o);
        } catch (Throwable t) {
            // Any exception during capture ends the session as mic_busy with the exception text.
            finish(sid, err("mic_busy", String.valueOf(t)));
        } finally {
            // أطلق المايك في كل المسارات:
            try { rec.stop(); } catch (Throwable ignored) {}
            try { rec.release(); } catch (Throwable ignored) {}
            // Clears the field only if it still holds this session's release, so a newer session's
            // release stays in place.
            if (releaser == release) releaser = null;
        }
    }

    /**
     * Little-endian 16-bit with the low byte first, e.g. -2 (0xFFFE) becomes FE FF.
     */
    private static byte[] toBytes(short[] s, int n) {
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            b[2 * i] = (byte) (s[i] & 0xff);
            b[2 * i + 1] = (byte) ((s[i] >> 8) & 0xff);
        }
        return b;
    }

    /**
     * Builds a 44-byte RIFF/WAVE header for 16 kHz mono 16-bit PCM and appends the data; 1 s of
     * audio (32000 bytes) gives a RIFF size of 32036.
     */
    private static byte[] wav(byte[] pcm) {
        int dataLen = pcm.length;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le32(h, 4, 36 + dataLen);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le32(h, 16, 16);                     // fmt chunk size
        // Single bytes are enough because the new array leaves the upper byte of each 16-bit
        // little-endian field at zero.
        h[20] = 1;                           // PCM
        h[22] = 1;                           // mono
        le32(h, 24, RATE);                   // sample rate
        le32(h, 28, RATE * 2);               // byte rate
        h[32] = 2;                           // block align
        h[34] = 16;                          // bits/sample
        put(h, 36, "data");
        le32(h, 40, dataLen);
        byte[] out = new byte[44 + dataLen];
        System.arraycopy(h, 0, out, 0, 44);
        System.arraycopy(pcm, 0, out, 44, dataLen);
        return out;
    }

    /**
     * Writes ASCII chunk tags one byte per character.
     */
    private static void put(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) b[off + i] = (byte) s.charAt(i);
    }

    /**
     * Writes v as a little-endian 32-bit value, low byte first.
     */
    private static void le32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

}
