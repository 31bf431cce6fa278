/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM in a Capacitor plugin. It streams the audio
 * in 3200-byte binary frames over a WebSocket that is opened with a JSON start message, and
 * returns the recognized text when stop is called. A session moves IDLE → STARTING → LISTENING →
 * FINALIZING → IDLE: start resolves once the socket is requested and recording runs, and stop
 * sends a flush and waits for a final message or a timeout. Every frame is also kept in memory;
 * that copy is wrapped as WAV and POSTed when streaming fails or yields nothing, and it is
 * retained so retryTranscribe can resend it. One lock guards all state, and a generation counter
 * bumped at every teardown lets late recorder, socket, timer and HTTP callbacks see that they
 * belong to an ended session and drop out.
 */
package com.renralix.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * VoiceTranscribe（Android）：AudioRecord 采集 16k/16bit/单声 PCM → WebSocket（start/帧/flush）→ final
 * → stop resolve {text, source}；实时通道失败时把录音封装为 WAV 整体 POST 转写。
 *
 * <p>线程模型：phase/帧缓冲/录音 buffer/token/URL 均由同一把锁串行化。
 */
@CapacitorPlugin(
    name = "VoiceTranscribe",
    permissions = {@Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})}
)
public class VoiceTranscribePlugin extends Plugin {

    // Used for the AudioRecord setup, the start message, the meter and wavContainer's header.
    private static final int SAMPLE_RATE = 16000;
    // How long FINALIZING waits for a "final" message after the flush before
    // finalizeWithoutServerFinalLocked picks streamed text or the POST path.
    private static final long FINAL_TIMEOUT_MS = 12_000L;
    // At 32,000 bytes per second this caps the in-memory copy at 185 s. appendToFallbackLocked
    // drops any chunk that would cross it.
    private static final int FALLBACK_MAX_BYTES = 5_920_000; // ≈ 3min 16k 16bit 单声

    /** 每个 WS 帧的字节数：100ms 的 16k/16bit 单声 PCM。 */
    private static final int FRAME_BYTES = 3200;

    // STARTING covers the permission prompt and setup. LISTENING means the recorder thread is
    // feeding frames. FINALIZING means the microphone is off and a final message or a POST result
    // is awaited. Only IDLE accepts a new start.
    public enum Phase { IDLE, STARTING, LISTENING, FINALIZING }

    // Recorder thread, OkHttp threads, broadcast and focus callbacks and main-thread timers all
    // take this lock before touching session state.
    private final Object lock = new Object();
    // Timers are posted here and later removed by the exact Runnable instance, which is why each
    // timer's Runnable is stored in a field.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Built once in load and shared by the WebSocket and the POST requests. Thorough POSTs derive
    // a copy with a longer read timeout.
    private OkHttpClient httpClient;
    // Registered on the whole application, so it also sees other activities. A pause of the host
    // activity ends an active or finalizing session as interrupted and keeps its audio for retry.
    private final Application.ActivityLifecycleCallbacks activityCallbacks =
        new Application.ActivityLifecycleCallbacks() {
            public void onActivityPaused(Activity activity) {
                // Ignores pauses of any activity that is not the one hosting this plugin.
                if (activity != getActivity()) return;
                synchronized (lock) {
                    // STARTING is excluded, so a pause caused by the permission prompt does not
                    // cancel a start in progress.
                    if (phase == Phase.LISTENING || phase == Phase.FINALIZING) {
                        interruptedFinalizeLocked();
                    }
                }
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        };

    @Override
    public void load() {
        super.load();
        // Connect 10 s, read and write 20 s. postBufferAsync raises the read timeout to 65 s only
        // for thorough requests.
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .build();
        // The activity check in onActivityPaused is needed because these callbacks fire for every
        // activity of the app.
        getActivity().getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    // —— 锁内共享状态（仅 lock 内访问）——
    private Phase phase = Phase.IDLE;
    // Incremented by start, cancel, interruption and resolveStopLocked. Threads, timers and HTTP
    // callbacks capture the value at creation and do nothing when it has moved on.
    private int generation = 0;           // 会话代号；不匹配的旧后台回调直接丢弃
    // Held from start until setup succeeds or fails. beginAfterPermission and the failure paths
    // clear it before settling the call on the main thread.
    private PluginCall startCall;
    // Set only when stop arrives during LISTENING or during a limit-driven FINALIZING. It is
    // resolved by resolveStopLocked or interruptedFinalizeLocked.
    private PluginCall stopCall;
    private String wsUrl;
    // Endpoint for the whole-recording WAV POST. If it is null or unparsable, postBufferAsync
    // reports post_url_invalid without any network call.
    private String postUrl;
    private String token;                 // WS/POST 共用短 token
    // postFallbackLocked uses this when it is non-empty. retryTranscribe always uses the token
    // passed to it instead.
    private String fallbackToken;         // 后台补偿专用；空时回退 token
    // Echoed in every audioLevel event, including the zero-level event sent on microphone stop.
    private String meterSessionId = "";
    // Sent in the start message and the X-Voice-Session header, and compared by extendRecording
    // and retryTranscribe. Empty means it is omitted.
    private String sessionId = "";
    // Throttles audioLevel events to one per 100 ms. Resetting to 0 lets the first chunk of the
    // next recording report immediately.
    private long lastMeterAtMs = 0;
    // Atomic so the recorder thread can test it in its loop condition without holding the lock.
    private final AtomicBoolean recordRunning = new AtomicBoolean(false);

    // True from onOpen until a failure, close or token error. At stop or at the limit it decides
    // between sending a flush and posting the WAV.
    private volatile boolean wsHealthy = false;
    // Keeps ws_failed to a single error event per session. Token errors also set it, so a later
    // socket closure adds no second error.
    private volatile boolean wsFailureReported = false;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private WebSocket webSocket;
    // Non-null while a POST is in flight. retryTranscribe reports busy, and postFallbackLocked
    // will not start a second request.
    private okhttp3.Call postCall;        // 整体转写 POST 句柄

    // Collects bytes until exactly FRAME_BYTES, then sendBufferedFrameLocked drains it. Whatever
    // remains at stop is the tail.
    private final ByteBuffer frameBuffer = ByteBuffer.allocate(FRAME_BYTES);
    // Holds every full frame plus the final tail. clearFallbackLocked replaces it with a new
    // stream instead of resetting it.
    private ByteArrayOutputStream fallbackPcm = new ByteArrayOutputStream();

    // Only ever 60,000 or 180,000. start picks one and extendRecording raises it.
    private long maxDurationMs = 60_000L;
    // Uptime at which LISTENING began. Rescheduling the limit measures from here, so an extension
    // counts time already recorded.
    private long startedAtMs = 0;
    private Runnable limitRunnable;
    private Runnable finalTimeoutRunnable;

    // ASR parts: [segmentId, length] + parallel texts
    private final List<int[]> receivedSegments = new ArrayList<>();
    // Index-aligned with receivedSegments. Both are appended and cleared together, and
    // currentTextLocked relies on the two having equal size.
    private final List<String> segmentTexts = new ArrayList<>();
    // Null until a non-blank final arrives. Once set, it replaces the joined partials as the
    // session text.
    private String serverFinalText = null;
    private boolean firstFrameNotified = false;
    // Marks that the limit timer, not stop, started FINALIZING. A later stop may then attach, and
    // otherwise the result goes out as an autoFinalized event.
    private boolean limitFinalizing = false;
    private boolean focusHeld = false;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioManager audioManager;
    private BroadcastReceiver noisyReceiver;
    // Audio kept after a session ends so retryTranscribe can resend it. retainedAtMs uses
    // elapsedRealtime, and retentionRunnable drops it after 180 s.
    private byte[] retainedFallbackPcm;
    private long retainedAtMs = 0;
    private Runnable retentionRunnable;

    // ---------------- isAvailable ----------------

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Always reports available without probing the microphone or the network.
        JSObject ret = new JSObject();
        ret.put("available", true);
        call.resolve(ret);
    }

    // ---------------- start ----------------

    @PluginMethod
    public void start(PluginCall call) {
        // Checked before taking the lock, so a call missing either value is rejected without
        // touching session state.
        String url = call.getString("wsUrl");
        String tok = call.getString("token");
        if (url == null || tok == null) {
            call.reject("缺少 wsUrl/token");
            return;
        }
        synchronized (lock) {
            // Only one session at a time. A start during any other phase is rejected and the
            // running session is left alone.
            if (phase != Phase.IDLE) {
                call.reject("语音会话进行中");
                return;
            }
            // Bumping here invalidates leftovers of the previous session, such as a pending retry
            // POST or a retention timer.
            generation++;
            // orEmpty keeps the later isEmpty and equals checks free of null handling.
            meterSessionId = orEmpty(call.getString("meterSessionId"));
            sessionId = orEmpty(call.getString("sessionId"));
            lastMeterAtMs = 0;
            phase = Phase.STARTING;
            startCall = call;
            wsUrl = url;
            postUrl = call.getString("postUrl");
            token = tok;
            fallbackToken = call.getString("fallbackToken");
            Long max = call.getLong("maxDurationMs");
            // Any value of 180,000 or more becomes 180,000. Everything else becomes 60,000,
            // including null or 120,000.
            maxDurationMs = (max != null && max >= 180_000L) ? 180_000L : 60_000L;
            limitFinalizing = false;
            // A new session discards any audio retained for retry and cancels any POST from
            // before.
            cancelPostCallLocked();
            clearRetainedAudioLocked();
            frameBuffer.clear();
            clearFallbackLocked();
            retainedFallbackPcm = null;
            receivedSegments.clear();
            segmentTexts.clear();
            serverFinalText = null;
            firstFrameNotified = false;
            wsHealthy = false;
            wsFailureReported = false;
            notifyState("loading");
        }
        // When permission is missing, Capacitor calls micPermissionResult later while the phase
        // stays STARTING. Otherwise setup continues directly.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermissionResult");
            return;
        }
        beginAfterPermission();
    }

    /** 麦克风权限请求结果回调。 */
    @PermissionCallback
    private void micPermissionResult(PluginCall call) {
        // The grant is read outside the lock, and the phase check then makes sure a cancel or stop
        // during the prompt wins.
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        synchronized (lock) {
            if (phase != Phase.STARTING) return;
        }
        if (granted) beginAfterPermission();
        else finishStartFailure("麦克风权限未授权", "permission_denied");
    }

    /** 权限已到位 → 同步建立全链路，任何分支失败转 reject（不留半开状态）。 */
    private void beginAfterPermission() {
        synchronized (lock) {
            // Re-checked because stop or cancel may have moved the phase out of STARTING while
            // permission was being resolved.
            if (phase != Phase.STARTING) return;
            try {
                // The socket connects asynchronously. Frames recorded before onOpen are not
                // streamed, because sendFrameLocked needs wsHealthy, but they still go into the
                // fallback buffer.
                openWebSocketLocked();
                startMicrophoneLocked();  // 含 AudioRecord 初始化与录音线程
                phase = Phase.LISTENING;
                notifyState("listening");
                // Taken after the microphone is confirmed recording, so the limit counts captured
                // time only.
                startedAtMs = SystemClock.uptimeMillis();
                scheduleLimitTimerLocked();
                PluginCall call = startCall;
                startCall = null;
                JSObject ret = new JSObject();
                ret.put("started", true);
                // Resolved on the main thread after the lock is released. startCall is nulled
                // first so no failure path can settle it a second time.
                runOnUi(() -> resolveStartCall(call, ret));
                return;
            } catch (Exception e) {
                // 在锁外统一走启动失败处理
            }
        }
        // Reached only when setup threw. The successful path returns from inside the lock.
        finishStartFailure("语音启动失败", "start_failed");
    }

    // Sets IDLE, releases recorder, focus and socket, emits an error event carrying the code, then
    // rejects the pending start call on the main thread. rejectCall ignores a call that was
    // already taken.
    private void finishStartFailure(String message, String code) {
        PluginCall call;
        synchronized (lock) {
            call = startCall;
            startCall = null;
            phase = Phase.IDLE;
            stopMicrophoneLocked();
            releaseFocusLocked();
            closeWebSocketLocked();
            notifyState("idle");
        }
        JSObject err = new JSObject();
        err.put("code", code);
        err.put("message", message);
        notifyListeners("error", err);
        runOnUi(() -> rejectCall(call, message));
    }

    // ---------------- stop ----------------

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (lock) {
            switch (phase) {
                case IDLE:
                    // Stopping with no session is not an error. It resolves an empty result with
                    // source "none".
                    call.resolve(emptyStop());
                    break;
                case STARTING:
                    // Cancelling also rejects the pending start call as cancelled, while this stop
                    // resolves empty.
                    cancelInternalLocked();
                    call.resolve(emptyStop());
                    break;
                case LISTENING:
                    // The microphone stops before the tail is flushed, so no bytes arrive
                    // afterwards. The tail goes only into the fallback buffer and is never sent
                    // over the socket.
                    phase = Phase.FINALIZING;
                    stopCall = call;
                    stopMicrophoneLocked();
                    cancelLimitTimerLocked();
                    flushTailToFallbackLocked();
                    notifyState("finalizing");
                    // With a healthy socket, flush asks the server for a final message within
                    // FINAL_TIMEOUT_MS. Otherwise the recorded audio is posted at once.
                    if (wsHealthy) {
                        sendFlushLocked();
                        scheduleFinalTimeoutLocked();
                    } else {
                        postFallbackLocked();
                    }
                    break;
                case FINALIZING:
                    // The limit timer began finalizing with no stop waiting. This stop attaches so
                    // resolveStopLocked resolves it instead of emitting autoFinalized.
                    if (stopCall == null && limitFinalizing) {
                        stopCall = call;
                        break;
                    }
                    // A further stop during FINALIZING is answered at once with the current text.
                    // Source is "stream" when a final or any partial exists, otherwise "none", and
                    // the earlier stop stays pending.
                    String text = currentTextLocked();
                    JSObject ret = emptyStop();
                    ret.put("text", text);
                    ret.put("source", serverFinalText != null ? "stream"
                        : (receivedSegments.isEmpty() ? "none" : "stream"));
                    ret.put("metrics", stopMetricsLocked(text));
                    call.resolve(ret);
                    break;
            }
        }
    }

    // ---------------- cancel ----------------

    @PluginMethod
    public void cancel(PluginCall call) {
        synchronized (lock) {
            // Resolves even when idle. Pending start or stop calls are settled by
            // cancelInternalLocked.
            cancelInternalLocked();
        }
        call.resolve();
    }

    /** 将当前会话的录音上限延长到 180s（sessionId 需与当前会话一致）。 */
    @PluginMethod
    public void extendRecording(PluginCall call) {
        synchronized (lock) {
            String requested = call.getString("sessionId");
            // Only an active recording whose non-empty sessionId matches may be extended. Anything
            // else rejects with recording_not_active.
            if (phase != Phase.LISTENING || requested == null
                || requested.isEmpty() || !sessionId.equals(requested)) {
                call.reject("recording_not_active");
                return;
            }
            // The timer is rescheduled from startedAtMs. Extended at 50 s, it fires after a
            // further 130 s.
            maxDurationMs = 180_000L;
            scheduleLimitTimerLocked();
            JSObject ret = new JSObject();
            ret.put("maxDurationMs", maxDurationMs);
            call.resolve(ret);
        }
    }

    /** 系统中断（失去音频焦点、音频输出变嘈杂、Activity 暂停）时收尾，并保留已录音频供重试。 */
    private void interruptedFinalizeLocked() {
        // Interruption before recording began is a plain cancel, which rejects the start call,
        // plus an interrupted error event.
        if (phase == Phase.STARTING) {
            cancelInternalLocked();
            JSObject err = new JSObject();
            err.put("code", "interrupted");
            err.put("message", "录音被系统中断");
            notifyListeners("error", err);
            return;
        }
        if (phase != Phase.LISTENING && phase != Phase.FINALIZING) return;

        // Text and the final flag are captured before the state below clears segments and the
        // final text.
        String text = currentTextLocked();
        boolean final_ = serverFinalText != null;
        PluginCall call = stopCall;
        stopCall = null;
        // The bump makes a socket final, a pending POST result and the recorder loop all discard
        // themselves.
        generation++;
        phase = Phase.IDLE;
        stopMicrophoneLocked();
        cancelLimitTimerLocked();
        cancelFinalTimeoutLocked();
        flushTailToFallbackLocked();
        // Unlike resolveStopLocked, any non-empty audio is retained regardless of text, so an
        // interrupted session is always retryable when anything was recorded.
        byte[] audio = fallbackBytesLocked();
        if (audio.length > 0) {
            retainAudioLocked(audio);
            clearFallbackLocked();
        }
        // True when audio was retained just above, since start and the end of every earlier
        // session leave this field empty or replaced.
        boolean retryable = retainedFallbackPcm != null;
        closeWebSocketLocked();
        receivedSegments.clear();
        segmentTexts.clear();
        serverFinalText = null;
        notifyState("idle");

        // The interrupted event goes out only when there is text or audio to offer. The error
        // event below is always sent.
        if (!text.isEmpty() || retryable) {
            JSObject p = new JSObject();
            p.put("text", text);
            p.put("incomplete", !final_);
            p.put("retryable", retryable);
            if (retryable) {
                p.put("retainedAudioBytes", retainedFallbackPcm.length);
            }
            notifyListeners("interrupted", p);
        }
        JSObject err = new JSObject();
        err.put("code", "interrupted");
        err.put("message", "录音被系统中断，已识别内容已保留");
        notifyListeners("error", err);
        // Non-null only when stop was waiting during FINALIZING. The interruption resolves it with
        // source "interrupted" rather than rejecting it.
        if (call != null) {
            JSObject ret = new JSObject();
            ret.put("text", text);
            ret.put("source", "interrupted");
            if (!final_) ret.put("incomplete", true);
            if (retryable) {
                ret.put("retryable", true);
                ret.put("retainedAudioBytes", retainedFallbackPcm.length);
            }
            ret.put("metrics", stopMetricsLocked(text));
            runOnUi(() -> resolveInterruptedCall(call, ret));
        }
    }

    // ---------------- retryTranscribe ----------------

    @PluginMethod
    public void retryTranscribe(PluginCall call) {
        // The retry token comes from the caller. The session's token and fallbackToken are not
        // used here.
        final String tok = call.getString("token");
        if (tok == null) {
            call.reject("缺少 token");
            return;
        }
        synchronized (lock) {
            // Reports busy as a resolved result, not a rejection, while a session runs or a POST
            // is in flight.
            if (phase != Phase.IDLE || postCall != null) {
                JSObject ret = new JSObject();
                ret.put("text", "");
                ret.put("error", "busy");
                call.resolve(ret);
                return;
            }
            // Same clock as retainedAtMs, so device sleep counts toward the 180 s window.
            long now = SystemClock.elapsedRealtime();
            String currentSession = sessionId;
            // Without a sessionId in the call, the current one is assumed and the match always
            // passes.
            String requestedSession = call.getString("sessionId", currentSession);
            byte[] audio = retainedFallbackPcm;
            // Retained at 100,000 ms and retried at 280,000 ms, the difference is 180,000, so the
            // result is no_pending_audio even if the retention timer has not fired yet.
            if (audio == null || audio.length == 0
                || (now - retainedAtMs) >= 180_000L
                || !currentSession.equals(requestedSession)) {
                JSObject ret = new JSObject();
                ret.put("text", "");
                ret.put("error", "no_pending_audio");
                call.resolve(ret);
                return;
            }
            final int gen = generation;
            // The retained array is not cleared by a retry, so the same audio can be retried again
            // within the window.
            final byte[] audioCopy = audio;
            // Thorough when the caller asks for it or when this session had the 180 s limit.
            final boolean thorough = Boolean.TRUE.equals(call.getBoolean("thorough"))
                || maxDurationMs > 60_000L;
            // postBufferAsync takes the lock again on this thread, which Java allows because
            // synchronized is reentrant. The callback may also run right here for an invalid URL.
            postBufferAsync(audioCopy, tok, thorough, (text, error) -> {
                synchronized (lock) {
                    // A new start or a cancel since the request turns the result into "cancelled",
                    // even if the server answered.
                    if (generation != gen || phase != Phase.IDLE) {
                        call.resolve(retryError("cancelled"));
                        return;
                    }
                }
                JSObject ret = new JSObject();
                if (text != null && !text.isEmpty()) {
                    ret.put("text", text);
                } else {
                    ret.put("text", "");
                    ret.put("error", error != null ? error : "transcribe_failed");
                }
                call.resolve(ret);
            });
        }
    }

    // Builds the shared shape of a failed retry result: empty text plus an error code.
    private static JSObject retryError(String err) {
        JSObject ret = new JSObject();
        ret.put("text", "");
        ret.put("error", err);
        return ret;
    }

    // ---------------- lifecycle ----------------

    @Override
    public void handleOnDestroy() {
        // Closing the plugin settles pending calls and drops retained audio before Capacitor's own
        // teardown.
        synchronized (lock) {
            cancelInternalLocked();
        }
        getActivity().getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
        super.handleOnDestroy();
    }

    /** 取消当前一切工作（锁内调用）。 */
    private void cancelInternalLocked() {
        // Pending calls are taken out under the lock and settled later on the main thread by
        // invokeCancelCallbacks.
        PluginCall stop = stopCall; stopCall = null;
        PluginCall start = startCall; startCall = null;
        generation++;
        phase = Phase.IDLE;
        stopMicrophoneLocked();
        cancelLimitTimerLocked();
        cancelFinalTimeoutLocked();
        closeWebSocketLocked();
        cancelPostCallLocked();
        frameBuffer.clear();
        clearFallbackLocked();
        // Cancel also discards retained audio, so retryTranscribe afterwards reports
        // no_pending_audio.
        clearRetainedAudioLocked();
        receivedSegments.clear();
        segmentTexts.clear();
        serverFinalText = null;
        notifyState("idle");
        runOnUi(() -> {
            invokeCancelCallbacks(start, stop);
        });
    }

    // ---------------- audio capture ----------------

    @SuppressLint("MissingPermission")
    private void startMicrophoneLocked() {
        // A non-positive minimum means the device rejects this format, which beginAfterPermission
        // turns into start_failed.
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IllegalStateException("麦克风输入不可用");
        // The 4096-byte floor matches the chunk size recordLoop reads.
        int bufSize = Math.max(min, 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        // Construction can succeed yet leave the recorder uninitialized. It is released before
        // throwing so audioRecord does not stay set.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecordLocked();
            throw new IllegalStateException("麦克风输入不可用");
        }
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            releaseAudioRecordLocked();
            throw new IllegalStateException("麦克风输入不可用");
        }
        recordRunning.set(true);
        // The thread captures the generation so it stops on its own once the session ends, even
        // without being joined.
        final int gen = generation;
        recordThread = new Thread(() -> recordLoop(gen), "innote-voice-record");
        recordThread.start();
        // Focus and the noisy receiver are set up only after recording starts. Losing focus or the
        // output turning noisy interrupts the session.
        holdFocusLocked();
        registerNoisyReceiverLocked();
    }

    // Does not join the recorder thread. The thread sees the cleared flag or a non-LISTENING phase
    // at its next lock check and returns. A zero-level event resets any meter UI.
    private void stopMicrophoneLocked() {
        recordRunning.set(false);
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        releaseAudioRecordLocked();
        unregisterNoisyReceiverLocked();
        releaseFocusLocked();
        JSObject zero = new JSObject();
        zero.put("level", 0);
        zero.put("sessionId", meterSessionId);
        notifyListeners("audioLevel", zero);
        lastMeterAtMs = 0;
    }

    private void releaseAudioRecordLocked() {
        if (audioRecord != null) {
            try {
                // stop is called only while recording. An IllegalStateException is ignored so
                // release still runs.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException ignored) {}
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void holdFocusLocked() {
        if (focusHeld) return;
        // The AudioManager and listener are created once and reused, so abandonAudioFocus receives
        // the same listener that requested focus.
        if (audioManager == null) audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        if (focusListener == null) {
            focusListener = change -> {
                if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    synchronized (lock) {
                        // FINALIZING is excluded because the microphone is already off, so a lost
                        // focus does not disturb a pending final or POST.
                        if (phase == Phase.LISTENING || phase == Phase.STARTING) {
                            interruptedFinalizeLocked();
                        }
                    }
                }
            };
        }
        int res = audioManager.requestAudioFocus(focusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // A denied request leaves focusHeld false without failing the start. Release then skips
        // abandonAudioFocus.
        focusHeld = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void releaseFocusLocked() {
        if (focusHeld && audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        focusHeld = false;
    }

    private void registerNoisyReceiverLocked() {
        // Registered at most once per recording. unregisterNoisyReceiverLocked nulls it so the
        // next recording registers again.
        if (noisyReceiver != null) return;
        noisyReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    synchronized (lock) {
                        if (phase == Phase.LISTENING || phase == Phase.STARTING) {
                            // Fires when audio output is about to become noisy, for example a
                            // headset disconnect. Only LISTENING or STARTING sessions are
                            // interrupted.
                            interruptedFinalizeLocked();
                        }
                    }
                }
            }
        };
        getContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private void unregisterNoisyReceiverLocked() {
        if (noisyReceiver != null) {
            try {
                getContext().unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignored) {}
            noisyReceiver = null;
        }
    }

    private void scheduleLimitTimerLocked() {
        cancelLimitTimerLocked();
        final int gen = generation;
        limitRunnable = () -> invokeLimitTimer(gen);
        // Delay is the remaining budget. With 60,000 ms and 20,000 ms already elapsed it is 40,000
        // ms, and never negative.
        mainHandler.postDelayed(limitRunnable, Math.max(0,
            maxDurationMs - (SystemClock.uptimeMillis() - startedAtMs)));
    }

    private void invokeLimitTimer(int gen) {
        synchronized (lock) {
            // All three checks must hold. An old generation or a timer that fires early after
            // rescheduling does nothing.
            if (phase == Phase.LISTENING && gen == generation
                && SystemClock.uptimeMillis() - startedAtMs >= maxDurationMs) {
                // Set before finalizing so resolveStopLocked knows no stop call may be waiting and
                // can route the result to autoFinalized.
                limitFinalizing = true;
                phase = Phase.FINALIZING;
                stopMicrophoneLocked();
                flushTailToFallbackLocked();
                notifyState("finalizing");
                if (wsHealthy) { sendFlushLocked(); scheduleFinalTimeoutLocked(); }
                else postFallbackLocked();
            }
        }
    }

    private void cancelLimitTimerLocked() {
        if (limitRunnable != null) {
            mainHandler.removeCallbacks(limitRunnable);
            limitRunnable = null;
        }
    }

    // Not tied to a generation. invokeFinalTimeout checks for FINALIZING instead, and
    // resolveStopLocked, postFallbackLocked and cancel remove it.
    private void scheduleFinalTimeoutLocked() {
        finalTimeoutRunnable = this::invokeFinalTimeout;
        mainHandler.postDelayed(finalTimeoutRunnable, FINAL_TIMEOUT_MS);
    }

    private void cancelFinalTimeoutLocked() {
        if (finalTimeoutRunnable != null) {
            mainHandler.removeCallbacks(finalTimeoutRunnable);
            finalTimeoutRunnable = null;
        }
    }

    // Cancels the pending expiry as well, so a removed buffer is never cleared later by a stale
    // timer.
    private void clearRetainedAudioLocked() {
        if (retentionRunnable != null) mainHandler.removeCallbacks(retentionRunnable);
        retentionRunnable = null;
        retainedFallbackPcm = null;
    }

    // Callers bump generation before retaining, so the timer captures the ended session's new
    // value. The next start bumps it again, and the timer then does nothing.
    private void retainAudioLocked(byte[] audio) {
        clearRetainedAudioLocked();
        retainedFallbackPcm = audio;
        retainedAtMs = SystemClock.elapsedRealtime();
        final int gen = generation;
        retentionRunnable = () -> invokeRetentionClear(gen);
        mainHandler.postDelayed(retentionRunnable, 180_000L);
    }

    private void invokeRetentionClear(int gen) {
        synchronized (lock) {
            if (generation == gen) clearRetainedAudioLocked();
        }
    }

    // The blocking read happens outside the lock, so stop and callbacks are not held up. The phase
    // is checked before and after each read.
    private void recordLoop(int gen) {
        byte[] buf = new byte[4096];
        while (recordRunning.get()) {
            synchronized (lock) {
                if (phase != Phase.LISTENING || generation != gen) return;
            }
            AudioRecord recorder = audioRecord;
            int read = (recorder != null) ? recorder.read(buf, 0, buf.length) : -1;
            // A zero or negative read, or a released recorder, just loops again. The loop ends
            // through the flag or the phase check.
            if (read <= 0) continue;
            synchronized (lock) {
                if (phase != Phase.LISTENING || generation != gen) return;
                consumeLocked(buf, read);
            }
        }
    }

    private void consumeLocked(byte[] buf, int read) {
        // first frame 通知
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            JSObject ev = new JSObject();
            // Timestamp of the first captured chunk. It is sent once per session because
            // firstFrameNotified is reset only by start.
            ev.put("atMs", System.currentTimeMillis());
            ev.put("sampleRate", SAMPLE_RATE);
            ev.put("channels", 1);
            notifyListeners("recordingStarted", ev);
        }

        // Two bytes per sample. An odd trailing byte is left out of the energy sum but still
        // framed.
        int samples = read / 2;
        long sumSq = 0;
        for (int i = 0; i + 1 < read; i += 2) {
            // Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign.
            // Bytes 0x00,0x80 give -32768.
            short sample = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            sumSq += (long) sample * sample;
        }

        // 按 FRAME_BYTES 切帧：满一帧即发 WS，并计入 fallback 缓冲
        for (int i = 0; i < read; i++) {
            // A full buffer is sent before the next byte is stored. A 4096-byte read sends one
            // 3200-byte frame and leaves 896 bytes waiting.
            if (frameBuffer.position() >= FRAME_BYTES) {
                sendBufferedFrameLocked();
            }
            frameBuffer.put(buf[i]);
        }
        // Sends a frame that the last byte of this read filled exactly, instead of waiting for the
        // next read.
        if (frameBuffer.position() >= FRAME_BYTES) {
            sendBufferedFrameLocked();
        }

        long now = System.currentTimeMillis();
        if (now - lastMeterAtMs >= 100 && samples > 0) {
            lastMeterAtMs = now;
            // RMS over the chunk, as a fraction of full scale (32768), is floored at 1e-6 before
            // log10, so silence gives a finite value instead of negative infinity.
            double rms = Math.sqrt((double) sumSq / samples) / 32768.0;
            double dbfs = 20.0 * Math.log10(Math.max(rms, 1e-6));
            // Linear map clamped to 0..1: a dbfs of -55 gives 0, -8 gives 1, and -31.5 gives 0.5.
            double level = Math.min(1, Math.max(0, (dbfs + 55) / 47));
            JSObject ev = new JSObject();
            ev.put("level", level);
            ev.put("sessionId", meterSessionId);
            notifyListeners("audioLevel", ev);
        }
    }

    // The same 3200-byte copy goes to the socket and to the fallback buffer, so the fallback holds
    // every frame even when the socket is down.
    private void sendBufferedFrameLocked() {
        byte[] frame = new byte[FRAME_BYTES];
        frameBuffer.flip(); frameBuffer.get(frame); frameBuffer.clear();
        sendFrameLocked(frame);
        appendToFallbackLocked(frame, frame.length);
    }

    // ---------------- WebSocket ----------------

    private void openWebSocketLocked() {
        // Only ws or wss URLs are accepted. The exception becomes start_failed in
        // beginAfterPermission.
        if (wsUrl == null || (!wsUrl.startsWith("ws://") && !wsUrl.startsWith("wss://"))) {
            throw new IllegalStateException("wsUrl 非法");
        }
        Request req = new Request.Builder().url(wsUrl).build();
        final int gen = generation;
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // onOpen runs on an OkHttp thread and may arrive while STARTING or LISTENING. In
                // any other phase the session has ended and the open is ignored.
                synchronized (lock) {
                    if (phase != Phase.LISTENING && phase != Phase.STARTING) return;
                    wsHealthy = true;
                    try {
                        JSONObject hello = new JSONObject();
                        hello.put("type", "start");
                        hello.put("token", token != null ? token : "");
                        hello.put("sampleRate", SAMPLE_RATE);
                        // PCM s16le = 裸 int16，无容器
                        hello.put("fmt", "s16le");
                        hello.put("mode", "long");
                        if (!sessionId.isEmpty()) hello.put("sessionId", sessionId);
                        ws.send(hello.toString());
                    } catch (Exception e) {
                        // A failed send is treated like a lost connection. It does nothing while
                        // STARTING because of the phase check there.
                        handleTransportFailureLocked();
                    }
                }
            }
            @Override public void onMessage(WebSocket ws, String text) { handleWsMessage(text); }
            // A failure or close of an ended session's socket arrives late and is dropped.
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                synchronized (lock) { if (gen == generation) handleTransportFailureLocked(); }
            }
            // A close from the server is handled like a failure, so a session whose socket closes
            // early finishes by POST.
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (lock) { if (gen == generation) handleTransportFailureLocked(); }
            }
        };
        webSocket = httpClient.newWebSocket(req, listener);
    }

    private void closeWebSocketLocked() {
        WebSocket ws = webSocket;
        if (ws != null) {
            // Sends a normal 1000 close. Nulling webSocket makes later frame and flush sends
            // no-ops.
            try { ws.close(1000, null); } catch (Exception ignored) {}
            webSocket = null;
        }
        wsHealthy = false;
    }

    private void sendFrameLocked(byte[] data) {
        WebSocket ws = webSocket;
        // Frames are dropped while the socket is unhealthy, including before onOpen. The fallback
        // copy still has them.
        if (ws == null || !wsHealthy) return;
        // 二进制帧：1 个 PCM 帧 = 1 条 binary message
        ws.send(ByteString.of(data, 0, data.length));
    }

    private void sendFlushLocked() {
        WebSocket ws = webSocket;
        // Sent only from paths that checked wsHealthy. It tells the server to finish and reply
        // with a final message.
        if (ws == null) return;
        ws.send("{\"type\":\"flush\"}");
    }

    private void handleTransportFailureLocked() {
        // Ignored outside LISTENING and FINALIZING. In FINALIZING the pending final timeout later
        // chooses streamed text or POST.
        if (phase != Phase.LISTENING && phase != Phase.FINALIZING) return;
        wsHealthy = false;
        closeWebSocketLocked();
        if (wsFailureReported) return;
        wsFailureReported = true;
        JSObject err = new JSObject();
        err.put("code", "ws_failed");
        err.put("message", "实时转写连接中断，将在松手后整体转写");
        notifyListeners("error", err);
    }

    private void handleWsMessage(String text) {
        final JSONObject obj;
        // Parsed outside the lock. Messages that are not JSON objects are silently ignored.
        try { obj = new JSONObject(text); } catch (Exception e) { return; }
        String type = obj.optString("type", "");
        if ("partial".equals(type)) {
            synchronized (lock) {
                if (phase != Phase.LISTENING && phase != Phase.FINALIZING) return;
                // A partial without segmentId gets the next ordinal, e.g. 3 after two stored
                // partials.
                int segId = obj.has("segmentId") ? obj.optInt("segmentId", receivedSegments.size() + 1) : receivedSegments.size() + 1;
                String t = obj.optString("text", "");
                if (t.isEmpty()) return;
                // A repeated segmentId is appended, not replaced. The stable sort in
                // currentTextLocked keeps such duplicates in arrival order.
                receivedSegments.add(new int[]{segId, t.length()});
                segmentTexts.add(t);
                JSObject ev = new JSObject();
                ev.put("segmentId", segId);
                ev.put("text", t);
                notifyListeners("partial", ev);
            }
        } else if ("final".equals(type)) {
            synchronized (lock) {
                if (phase != Phase.LISTENING && phase != Phase.FINALIZING) return;
                String t = obj.optString("text", "").trim();
                // A blank final counts as no final, so partials and the fallback audio remain in
                // play.
                serverFinalText = t.isEmpty() ? null : t;
                if (phase == Phase.FINALIZING) {
                    // In FINALIZING, final text or a lack of audio ends the session now. A blank
                    // final with audio recorded goes to POST. During LISTENING the final is only
                    // stored.
                    if (serverFinalText != null || fallbackPcm.size() == 0) finalizeWithoutServerFinalLocked();
                    else postFallbackLocked();
                }
            }
        } else if ("ready".equals(type)) {
            synchronized (lock) {
                JSObject ev = new JSObject();
                // Ready is forwarded whatever the phase, with the current sessionId when set.
                ev.put("atMs", System.currentTimeMillis());
                if (!sessionId.isEmpty()) ev.put("sessionId", sessionId);
                notifyListeners("ready", ev);
            }
        } else if ("error".equals(type)) {
            String code = obj.optString("code", "internal");
            String message = obj.optString("message", "服务端错误");
            synchronized (lock) {
                // These four codes end the session. Any other server error is only reported while
                // the session is active.
                if ("TOKEN_MALFORMED".equals(code) || "TOKEN_EXPIRED".equals(code)
                    || "TOKEN_REUSED".equals(code) || "RATE_LIMITED".equals(code)) {
                    wsHealthy = false;
                    wsFailureReported = true;
                    JSObject err = new JSObject();
                    err.put("code", code);
                    err.put("message", message);
                    notifyListeners("error", err);
                    if (phase == Phase.FINALIZING) {
                        String current = currentTextLocked();
                        // While finalizing, the session ends with the current text and the code as
                        // error. Because error is set, the recorded audio is retained for retry.
                        resolveStopLocked(current, current.isEmpty() ? "none" : "stream", code, false);
                    } else if (phase == Phase.LISTENING || phase == Phase.STARTING) {
                        // The start call is still pending only during STARTING. In LISTENING it
                        // was already resolved and rejectCall ignores null.
                        PluginCall st = startCall;
                        startCall = null;
                        phase = Phase.IDLE;
                        stopMicrophoneLocked();
                        releaseFocusLocked();
                        closeWebSocketLocked();
                        notifyState("idle");
                        runOnUi(() -> rejectCall(st, message));
                    }
                } else if (phase == Phase.LISTENING || phase == Phase.STARTING) {
                    JSObject err = new JSObject();
                    err.put("code", code);
                    err.put("message", message);
                    notifyListeners("error", err);
                }
            }
        }
    }

    // ---------------- finalize ----------------

    private void postFallbackLocked() {
        // At most one POST per session. A second trigger while one is in flight is ignored.
        if (postCall != null) return;
        cancelFinalTimeoutLocked();
        byte[] buffer = fallbackBytesLocked();
        // With no audio, the session ends immediately with whatever partial text exists.
        if (buffer.length == 0) {
            String text = currentTextLocked();
            resolveStopLocked(text, text.isEmpty() ? "none" : "stream", null, false);
            return;
        }
        // fallbackToken wins when non-empty; otherwise the streaming token is used.
        String useToken = (fallbackToken != null && !fallbackToken.isEmpty()) ? fallbackToken : token;
        final int gen = generation;
        postBufferAsync(buffer, useToken, maxDurationMs > 60_000L, (text, error) -> {
            synchronized (lock) {
                // A result from an older generation is dropped, because cancel, interruption or a
                // new start already settled that session.
                if (generation != gen) return;
                if (text != null && !text.isEmpty()) {
                    resolveStopLocked(text, "fallback", null, false);
                } else {
                    JSObject err = new JSObject();
                    err.put("code", "post_failed");
                    err.put("message", "整体转写失败，可重试");
                    notifyListeners("error", err);
                    String partial = currentTextLocked();
                    resolveStopLocked(partial, partial.isEmpty() ? "none" : "stream",
                        error != null ? error : "post_failed", !partial.isEmpty() && serverFinalText == null);
                }
            }
        });
    }

    // Preference order: any current text ends as "stream", else recorded audio goes to POST, else
    // the session ends empty. incomplete marks text that came only from partials.
    private void finalizeWithoutServerFinalLocked() {
        if (postCall != null) return;
        String text = currentTextLocked();
        if (!text.isEmpty()) { resolveStopLocked(text, "stream", null, serverFinalText == null); return; }
        if (fallbackBytesLocked().length > 0) { postFallbackLocked(); return; }
        resolveStopLocked("", "none", null, false);
    }

    private void cancelPostCallLocked() {
        // Cancelling makes OkHttp call onFailure, which reports "cancelled" when the generation
        // has moved.
        if (postCall != null) { postCall.cancel(); postCall = null; }
    }

    // text is non-null on success, and may be empty. Otherwise error carries a code such as
    // network, cancelled, bad_response, post_url_invalid or a server code.
    public interface PostCallback { void done(String text, String error); }

    private void postBufferAsync(final byte[] buffer, final String tok, final boolean thorough,
                                 final PostCallback cb) {
        if (postUrl == null || postUrl.isEmpty()) {
            cb.done(null, "post_url_invalid");
            return;
        }
        HttpUrl parsed = HttpUrl.parse(postUrl);
        if (parsed == null) {
            cb.done(null, "post_url_invalid");
            return;
        }
        // thorough：query 中的 mode 替换为 thorough
        if (thorough) {
            // Any existing mode query parameter is removed and mode=thorough is appended. Other
            // parameters are kept.
            parsed = parsed.newBuilder()
                .removeAllQueryParameters("mode")
                .addQueryParameter("mode", "thorough")
                .build();
        }
        Request.Builder rb = new Request.Builder().url(parsed)
            .post(RequestBody.create(wavContainer(buffer), MediaType.parse("audio/wav")))
            .header("Authorization", "Bearer " + (tok != null ? tok : ""));
        if (!sessionId.isEmpty()) rb.header("X-Voice-Session", sessionId);
        Request req = rb.build();
        // thorough 档读超时放宽到 65s
        OkHttpClient client = thorough
            ? httpClient.newBuilder().readTimeout(65L, TimeUnit.SECONDS).build()
            : httpClient;
        okhttp3.Call call = client.newCall(req);
        // Recorded so the busy check in retryTranscribe and cancelPostCallLocked can see and stop
        // this request.
        synchronized (lock) { postCall = call; }
        final int gen;
        // Captured at enqueue time. If a cancel or new start changes it, both outcomes report
        // "cancelled".
        synchronized (lock) { gen = generation; }
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call c, IOException e) {
                // postCall is cleared only if it still refers to this request, so a newer request
                // is not forgotten.
                synchronized (lock) { if (postCall == c) postCall = null; if (generation != gen) { cb.done(null, "cancelled"); return; } }
                cb.done(null, "network");
            }
            @Override public void onResponse(okhttp3.Call c, Response response) throws IOException {
                ResponseBody b = response.body();
                // The body is read fully before closing; a read that breaks off fails like the
                // request. The HTTP status code itself is not examined.
                String body;
                try { body = b != null ? b.string() : ""; } catch (IOException e) { response.close(); onFailure(c, e); return; }
                response.close();
                String transcribed = null, code = "bad_response";
                try {
                    JSONObject obj = new JSONObject(body);
                    // A JSON body with "code" is an error. Otherwise "text", possibly empty, is
                    // the result. An unparsable body leaves bad_response.
                    if (obj.has("code")) { code = obj.optString("code", "bad_response"); }
                    else { transcribed = obj.optString("text", ""); code = null; }
                } catch (Exception ignored) {}
                synchronized (lock) { if (postCall == c) postCall = null; if (generation != gen) { cb.done(null, "cancelled"); return; } }
                cb.done(transcribed, code);
            }
        });
    }

    // ---------------- helpers ----------------

    private String currentTextLocked() {
        // A non-blank final always wins. Otherwise partials are ordered by segmentId and joined
        // with single spaces: (2,"world") then (1,"hello") gives "hello world".
        if (serverFinalText != null) return serverFinalText;
        // Works on copies, so sorting leaves the arrival order of the stored lists untouched.
        List<int[]> segs = new ArrayList<>(receivedSegments);
        List<String> ts = new ArrayList<>(segmentTexts);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < segs.size(); i++) order.add(i);
        order.sort((a, b) -> Integer.compare(segs.get(a)[0], segs.get(b)[0]));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.size(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(ts.get(order.get(i)));
        }
        return sb.toString();
    }

    /** 封装原始 s16le PCM 为 RIFF WAV（44 字节 header）。 */
    public static byte[] wavContainer(byte[] pcm) {
        // For 3200 bytes of PCM: byteRate 32,000, blockAlign 2, chunkSize 3236 and a 3244-byte
        // result.
        final int sampleRate = SAMPLE_RATE;
        final int channels = 1;
        final int bitsPerSample = 16;
        final int byteRate = sampleRate * channels * (bitsPerSample / 8);
        final int blockAlign = channels * (bitsPerSample / 8);
        final int dataSize = pcm.length;
        final int chunkSize = 36 + dataSize;
        ByteBuffer buf = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()); buf.putInt(chunkSize); buf.put("WAVE".getBytes());
        buf.put("fmt ".getBytes()); buf.putInt(16); buf.putShort((short) 1); buf.putShort((short) channels);
        buf.putInt(sampleRate); buf.putInt(byteRate); buf.putShort((short) blockAlign); buf.putShort((short) bitsPerSample);
        buf.put("data".getBytes()); buf.putInt(dataSize); buf.put(pcm);
        return buf.array();
    }

    // Reads fallbackPcm, so resolveStopLocked calls it before clearing the buffer. audioDurationMs
    // is bytes divided by 32, e.g. 320,000 bytes give 10,000 ms.
    private JSObject stopMetricsLocked(String text) {
        JSObject m = new JSObject();
        m.put("finalReceived", serverFinalText != null);
        m.put("partialSegments", receivedSegments.size());
        m.put("partialChars", text.length());
        m.put("audioBytes", fallbackPcm.size());
        // 16k 16bit 单声 = 32 bytes/ms
        int ms = fallbackPcm.size() / 32;
        m.put("audioDurationMs", ms);
        m.put("retainedAudioBytes",
            retainedFallbackPcm != null ? retainedFallbackPcm.length : 0);
        return m;
    }

    private void appendToFallbackLocked(byte[] data, int len) {
        // 超出上限的音频不再写入，避免长录音占用过多内存
        if (fallbackPcm.size() + len > FALLBACK_MAX_BYTES) return;
        fallbackPcm.write(data, 0, len);
    }

    // Moves bytes that never filled a frame into the fallback buffer, so the POST and retry audio
    // include the last partial frame.
    private void flushTailToFallbackLocked() {
        if (frameBuffer.position() > 0) {
            byte[] tail = new byte[frameBuffer.position()];
            frameBuffer.flip(); frameBuffer.get(tail); frameBuffer.clear();
            appendToFallbackLocked(tail, tail.length);
        }
    }

    private byte[] fallbackBytesLocked() {
        // Returns a copy. Later writes to the stream do not change arrays already taken for
        // retention or POST.
        return fallbackPcm.toByteArray();
    }

    private void clearFallbackLocked() {
        fallbackPcm = new ByteArrayOutputStream();
    }

    // Sends the phase as a string event. Callers use the lowercase names loading, listening,
    // finalizing and idle.
    private void notifyState(String state) {
        JSObject ev = new JSObject();
        ev.put("state", state);
        notifyListeners("stateChange", ev);
    }

    // The result shape for a stop that has nothing to return. Callers add fields to it.
    private JSObject emptyStop() {
        JSObject ret = new JSObject();
        ret.put("text", "");
        ret.put("source", "none");
        return ret;
    }

    // Common end of a finalized session. Audio is retained when the result is incomplete, carries
    // an error or has text, and audio exists; a clean empty result keeps nothing.
    private void resolveStopLocked(String text, String source, String error, boolean incomplete) {
        PluginCall call = stopCall;
        stopCall = null;
        generation++;
        phase = Phase.IDLE;
        stopMicrophoneLocked();
        cancelLimitTimerLocked();
        cancelFinalTimeoutLocked();
        closeWebSocketLocked();
        byte[] audio = fallbackBytesLocked();
        if ((incomplete || error != null || !text.isEmpty()) && audio.length > 0) {
            retainAudioLocked(audio);
        }
        // Metrics are taken before the fallback buffer is cleared, so audioBytes reflects this
        // session.
        JSObject metrics = stopMetricsLocked(text);
        clearFallbackLocked();
        receivedSegments.clear();
        segmentTexts.clear();
        serverFinalText = null;
        JSObject ret = new JSObject();
        ret.put("text", text);
        ret.put("source", source);
        ret.put("retryable", retainedFallbackPcm != null);
        ret.put("metrics", metrics);
        if (error != null) ret.put("error", error);
        if (incomplete) ret.put("incomplete", true);
        if (retainedFallbackPcm != null && retainedFallbackPcm.length > 0) {
            ret.put("retryable", true);
            ret.put("retainedAudioBytes", retainedFallbackPcm.length);
        }
        notifyState("idle");
        // Read before the flag is reset, so the main-thread step below still knows the limit ended
        // the session.
        boolean autoFinalized = limitFinalizing;
        // Taken after the bump above. Any cancel or start before the main thread runs changes it,
        // and the event is then dropped.
        int gen = generation;
        ret.put("sessionId", sessionId);
        limitFinalizing = false;
        runOnUi(() -> {
            if (call != null) call.resolve(ret);
            else if (autoFinalized) {
                // 限额自动收尾且没有等待中的 stop 调用时，经 autoFinalized 事件送出；
                // generation 不匹配说明会话已被取消或重开，丢弃
                synchronized (lock) {
                    if (generation == gen) notifyListeners("autoFinalized", ret);
                }
            }
        });
    }

    private void runOnUi(Runnable r) {
        // Always posts, even from the main thread. Calls are settled after the current
        // lock-holding code has returned.
        mainHandler.post(r);
    }

    private static void rejectCall(PluginCall call, String message) {
        if (call != null) call.reject(message);
    }

    private static void resolveStartCall(PluginCall call, JSObject ret) {
        if (call != null) call.resolve(ret);
    }

    private static void resolveInterruptedCall(PluginCall call, JSObject ret) {
        // Callers check for null before posting this.
        call.resolve(ret);
    }

    // A pending start rejects as cancelled. A pending stop resolves with an empty result instead
    // of failing.
    private void invokeCancelCallbacks(PluginCall start, PluginCall stop) {
        if (start != null) start.reject("语音输入已取消");
        if (stop != null) stop.resolve(emptyStop());
    }

    private void invokeFinalTimeout() {
        synchronized (lock) {
            // Fires only while still FINALIZING. If a final or POST result already ended the
            // session, nothing happens.
            if (phase == Phase.FINALIZING) finalizeWithoutServerFinalLocked();
        }
    }

    private String orEmpty(String value) {
        // Turns a missing value into an empty string so session ids can be compared and tested
        // with isEmpty.
        return value != null ? value : "";
    }

}
