/*
 * Wraps the NUI SDK's offline text-to-speech so the app can speak without a network. initAsync
 * runs setup on a worker thread: it copies voice assets into the workspace, gets a ticket from a
 * cache file or an HTTPS server, initializes NativeNui, then sets voice, sample rate and speed
 * before flagging ready. speakAsync takes the speaking lock, arms an 8-second guard timer, builds
 * a fresh AudioTrack and calls startTts. The SDK then pushes PCM through onTtsDataCallback
 * straight into that track, and END or ERROR events release the lock. The nui, track, guard and
 * lock fields are shared by the init thread, speak threads, SDK callbacks and the timer thread.
 */
package cn.calrirex.scale.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.NativeNui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 阿里云 NUI 离线 TTS（可断网）。
 *
 * <p>PCM 播放走 SDK 回调 onTtsDataCallback → {@link AudioTrack}，一边写入一边播放。
 *
 * <ul>
 *   <li>{@link #initAsync()} 立即返回；内部新建线程跑完整初始化</li>
 *   <li>{@link #log(String,String)} 走 Android Log + {@code LogReporter.event} + Callback.onLog</li>
 *   <li>workspace = {@code files/nui_tts/}</li>
 *   <li>ticket 缓存到 files 目录下的文件，存在即复用</li>
 * </ul>
 */
public class AliTts implements INativeTtsCallback {

    /** 对外回调。 */
    public interface Callback {
        /**
         * Posted on the main looper with true once init completes. It is posted with false and a
         * message from fail or from a synthesis ERROR event, so it can arrive more than once.
         */
        void onReady(boolean ok, String errMsg);

        /**
         * Posted on the main looper after the END event; this class always passes an empty string
         * as text.
         */
        void onFinish(String text);

        /**
         * 对外日志回调。
         * 调用线程<b>不保证主线程</b>，使用方自己切线程。
         */
        void onLog(String tag, String line);
    }

    private static final String TAG = "alitts";

    /** 发音人名（请求 ticket 时上报） */
    private static final String VOICE = "xiaoxia";

    /** 小夏发音人包在 APK assets 中的路径 */
    private static final String ASSET_VOICE = "voices/xiaoxia";

    /** target data dir 根目录（SDK {@link CommonUtils#getModelPath} → files/nui_tts/）。 */
    private static final String WORK_DIR = "nui_tts";

    /** 离线发音人包相对 workspace 的路径。 */
    private static final String WORK_VOICE = "tts/voices/xiaoxia";

    /** 固定采样率（与 AudioTrack 一致）*/
    private static final int SAMPLE_RATE = 16000;

    /** ticket 缓存文件名（位于 files 目录） */
    private static final String CACHE = "nui_ticket_cache.json";

    /**
     * The application context is stored, so keeping this object alive does not hold on to an
     * Activity.
     */
    private final Context ctx;

    /**
     * Null until step ③ of initAsync. applySpeed and safeGetParam check for null, and speakAsync
     * relies on ready being set only after it exists.
     */
    private NativeNui nui;
    /**
     * Replaced by initTrack on every phrase and written from SDK data callbacks, so it is read
     * from several threads without a lock.
     */
    private AudioTrack track;

    /**
     * Every Callback method except onLog is delivered through this main-thread handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Callback cb;

    /**
     * Volatile because the init thread writes it and caller threads read it in speakAsync and
     * isReady.
     */
    private volatile boolean ready = false;
    private volatile boolean finished = false;   // onTtsEventCallback END 事件标记
    /**
     * Read by initTrack to configure and size each AudioTrack; initAsync sets it before ready
     * becomes true.
     */
    private int sampleRate = SAMPLE_RATE;

    /** 防并发：上一条播报未结束时不再发起新的 startTts。 */
    private final AtomicBoolean speaking = new AtomicBoolean(false);

    /**
     * Does no work; call setCallback and then initAsync.
     */
    public AliTts(Context context) {
        ctx = context.getApplicationContext();
    }

    public void setCallback(Callback cb) {
        this.cb = cb;
    }

    /**
     * 单条日志出口：Android Log + LogReporter.event + Callback.onLog 三路齐发。
     */
    private void log(String tag, String body) {
        // For example, log("ticket", "HTTP 500") sends "[ticket] HTTP 500" to Logcat and
        // LogReporter, while onLog receives the tag and body separately.
        String line = "[" + tag + "] " + body;
        Log.i(TAG, line);
        // Reporter failures are swallowed, so logging can never abort initialization or playback.
        try { LogReporter.event("tts", line); } catch (Throwable ignore) {}
        // The field is read once into a local, so the null check and the call see the same
        // callback.
        Callback cb = this.cb;
        if (cb != null) cb.onLog(tag, body);
    }

    /**
     * 异步初始化：全部步骤在 worker 线程跑；调用线程<b>立即返回</b>。
     */
    public void initAsync() {
        // Any throwable escaping the steps reaches the catch below, so onReady(false, …) carries
        // the root cause class and message.
        new Thread(() -> {
            try {
                // ① 设置 workspace 根目录（必须在 NativeNui 构造前）
                CommonUtils.setTargetDataDir(WORK_DIR);
                // All later relative paths, for the copied assets and the voice package, are
                // resolved against this absolute path.
                String workspaceRoot = CommonUtils.getModelPath(ctx);
                log("路径", "workspace = " + workspaceRoot);

                // ② 把资源从 assets 复制到 workspace
                if (!copyVoiceAndAssets(workspaceRoot)) {
                    fail("资源拷贝失败（详见日志）");
                    return;
                }

                // ③ 取 ticket（优先本地缓存，没有再向服务器要）+ 构造 NativeNui
                String ticket = loadCachedTicket();
                // A cached ticket skips the server entirely. A fetched ticket is saved only when
                // it is non-null, so a failed request leaves no cache file.
                if (ticket == null) {
                    ticket = fetchTicketFromServer(workspaceRoot);
                    if (ticket == null) { fail("取 ticket 失败：连不上服务器或未配置密钥"); return; }
                    saveCachedTicket(ticket);
                } else {
                    log("ticket", "用本地缓存（省一次注册）");
                }
                nui = new NativeNui(Constants.ModeType.MODE_TTS);

                // ④ 初始化 SDK
                int ret = nui.tts_initialize(this, ticket, Constants.LogLevel.LOG_LEVEL_INFO, false);
                // Passing this as the INativeTtsCallback routes SDK events and PCM to the methods
                // below. A non-zero ret aborts setup with the SDK's error_msg appended.
                if (ret != 0) {
                    fail("tts_initialize 失败 ret=" + ret + "  " + safeGetParam("error_msg"));
                    return;
                }
                log("初始化", "tts_initialize 成功 ret=0");

                // ⑤ 切到小夏离线发音人包。
                String path = workspaceRoot + "/" + WORK_VOICE;
                // This existence check only logs; the setparamTts return code below decides
                // whether setup fails.
                File pkg = new File(path);
                if (!pkg.exists()) {
                    log("发音人", "⚠ 语音包文件不存在：" + path);
                } else {
                    log("发音人", "语音包已就位 " + pkg.length() + " B → " + path);
                }
                ret = nui.setparamTts("extend_font_name", path);
                if (ret != 0) {
                    log("发音人",
                            "设置小夏失败 ret=" + ret + " " + safeGetParam("error_msg")
                                    + "（SDK 自带的 aijia 已裁剪，此处必须成功）");
                    fail("切换发音人失败 ret=" + ret);
                    return;
                }
                log("发音人", "已切换 → " + path);

                // ⑥ PCM 采样率（AudioTrack 同步）
                // The return value is ignored. sampleRate is what initTrack uses, so it must match
                // the rate the SDK emits.
                nui.setparamTts("sample_rate", String.valueOf(SAMPLE_RATE));
                // Assigned before ready is set, so any speak thread that sees ready also sees this
                // rate.
                sampleRate = SAMPLE_RATE;
                log("采样率", SAMPLE_RATE + " Hz（AudioTrack 同步）");

                // Reads the stored speed preference now; callers may call applySpeed again later
                // to re-apply a changed setting.
                applySpeed();

                // Set last, so speakAsync cannot reach nui before voice, rate and speed have been
                // applied.
                ready = true;
                if (cb != null) ui.post(() -> cb.onReady(true, null));
                log("就绪", "离线 TTS 初始化完成，可断网使用");
            } catch (Throwable e) {
                fail(rootCause(e));
            }
        }, "ali-tts-init").start();
    }

    /**
     * 开始合成并播放（异步，结果走回调）。
     * 播报锁在 onTtsEventCallback(END/ERROR)、startTts 失败或兜底超时时释放。
     */
    public void speakAsync(String text) {
        // Calls made before init completes are only logged and dropped, not queued.
        if (!ready) { log("播报", "未初始化完成"); return; }
        // Null or blank text returns silently, without taking the lock.
        if (text == null || text.trim().isEmpty()) return;

        // 防并发重入：上一条未结束时直接跳过。
        if (!speaking.compareAndSet(false, true)) {
            // The skipped phrase is dropped, not queued for later.
            log("播报", "上一条未播完，跳过以防并发崩溃 \"" + text + "\"");
            return;
        }
        // The guard is armed right after the lock is taken, so every path that holds the lock has
        // a timed release.
        startGuard(text);

        new Thread(() -> {
            try {
                // Discards the previous track and builds a new one for each phrase.
                initTrack();
                if (track == null) { log("播放", "AudioTrack 创建失败"); releaseSpeakLock(); return; }
                finished = false;
                // Playback starts before startTts, so in stream mode the PCM written by
                // onTtsDataCallback plays as it arrives.
                if (track.getState() == AudioTrack.STATE_INITIALIZED) track.play();
                String sessionId = UUID.randomUUID().toString();
                // Each phrase gets a random session id. A return of 0 only means synthesis began;
                // the lock stays held until END, ERROR or the guard fires.
                int ret = nui.startTts("1", sessionId, text);
                log("播报", "startTts → " + ret + "  \"" + text + "\"");
                // A non-zero return frees the lock here instead of waiting 8 s for the guard.
                if (ret != 0) releaseSpeakLock();
            } catch (Throwable e) {
                log("播报", "异常 " + rootCause(e));
                releaseSpeakLock();
            }
        }, "ali-tts-speak").start();
    }

    /**
     * Synchronized with startGuard, so the timer thread, SDK callbacks and speak threads swap and
     * cancel guard one at a time.
     */
    private synchronized void releaseSpeakLock() {
        speaking.set(false);
        if (guard != null) { guard.cancel(); guard = null; }   // a stale guard cannot free a later phrase
    }

    /**
     * Holds the timer of the current phrase's 8-second task; it is only touched inside the
     * synchronized methods and is null after a release.
     */
    private Timer guard;

    /** 兜底：8 秒未收到 TTS_EVENT_END 回调 → speaking 锁置 false，防永久锁死。 */
    private synchronized void startGuard(String text) {
        try {
            // One daemon guard at a time: the previous one's thread is stopped, not left idle.
            if (guard != null) guard.cancel();
            // A daemon timer thread does not keep the JVM alive while a guard is pending.
            guard = new Timer(true);
            guard.schedule(new TimerTask() {
                @Override public void run() {
                    // For example, startTts at 0 ms with no END by 8000 ms logs and frees the
                    // lock. If END has already released the lock, this check makes a late run do
                    // nothing.
                    if (speaking.get()) {
                        log("播报", "★ 兜底：8 秒未收到 END 回调，强制释放播报锁 \"" + text + "\"");
                        releaseSpeakLock();
                    }
                }
            }, 8000);
        } catch (Throwable ignore) {}
    }

    /** 释放 SDK 与 AudioTrack。 */
    public void release() {
        // Each release has its own try, so a failing SDK release still lets the track stop and
        // release.
        try { if (nui != null) nui.tts_release(); } catch (Throwable ignore) {}
        try { if (track != null) { track.stop(); track.release(); } } catch (Throwable ignore) {}
    }

    /**
     * True from speakAsync until END, ERROR, a startTts failure or the guard fires. END marks the
     * end of synthesis, not of playback.
     */
    public boolean isSpeaking() { return speaking.get(); }
    public boolean isReady() { return ready; }

    /**
     * 应用语速到 SDK：调用 {@link NativeNui#setparamTts(String,String)}。
     * slow=0.8，否则 1.0。
     */
    public void applySpeed() {
        NativeNui n = this.nui;
        if (n == null) return;
        try {
            // Only the stored value "slow" selects 0.8; any other value, including null, gives
            // 1.0.
            boolean slow = "slow".equals(Store.ttsVoice());
            String v = slow ? "0.8" : "1.0";
            n.setparamTts("speed_level", v);
            log("语速", v + (slow ? "（舒缓）" : "（标准）"));
        } catch (Throwable t) {
            // setparamTts 失败不影响 TTS 整体可用，仅本次无效
            log("语速", "设置失败（忽略）" + rootCause(t));
        }
    }

    /**
     * 软停当前 TTS 播放：调 SDK cancelTts + 清空 AudioTrack 缓冲（不 release，下次 track 还能继续用）。
     */
    public void cancelSpeak() {
        // Each step has its own try, so a failing SDK cancel still clears the track.
        try {
            NativeNui n = this.nui;
            if (n != null) n.cancelTts("");
        } catch (Throwable ignore) {}
        try {
            if (track != null) {
                // stop followed by flush discards the queued PCM. play is restarted so the same
                // track accepts new writes, and the speaking lock is left for END, ERROR or the
                // guard to release.
                if (track.getState() == AudioTrack.STATE_INITIALIZED) track.stop();
                track.flush();
                if (track.getState() == AudioTrack.STATE_INITIALIZED) track.play();
            }
        } catch (Throwable ignore) {}
    }

    // ======================================================================
    //                          INativeTtsCallback 实现
    // ======================================================================

    @Override
    public void onTtsEventCallback(TtsEvent event, String taskId, int ret) {
        // Only START, END and ERROR are handled; any other event is ignored.
        if (event == TtsEvent.TTS_EVENT_START) {
            log("事件", "START 准备播放");
        } else if (event == TtsEvent.TTS_EVENT_END) {
            log("事件", "END 合成完成（数据已全部回调，不等于播完）");
            // 合成结束，停止 AudioTrack
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                // In stream mode, stop lets the data already written finish playing, so the tail
                // of the phrase is not cut off.
                try { track.stop(); } catch (Throwable ignore) {}
            }
            finished = true;
            releaseSpeakLock();
            if (cb != null) ui.post(() -> cb.onFinish(""));
        } else if (event == TtsEvent.TTS_EVENT_ERROR) {
            // ERROR is reported through onReady(false, …) rather than onFinish. ready stays true,
            // so later phrases are still accepted.
            String msg = safeGetParam("error_msg");
            log("事件", "ERROR code=" + ret + " " + msg);
            releaseSpeakLock();
            if (cb != null) ui.post(() -> cb.onReady(false, "合成错误 " + ret + " " + msg));
        }
    }

    @Override
    public void onTtsDataCallback(String taskId, int retCode, byte[] data) {
        // Chunks are dropped when no track exists, for example after initTrack failed, or when the
        // chunk is empty.
        if (track == null || data == null || data.length == 0) return;
        try {
            // A blocking stream-mode write, so the SDK's delivery of data is paced by playback
            // buffer space.
            track.write(data, 0, data.length);
        } catch (Throwable t) {
            // Write errors go only to Logcat, not through log, so they never reach LogReporter or
            // onLog.
            Log.w(TAG, "write 失败: " + t.getMessage());
        }
    }

    @Override
    public void onTtsVolCallback(int volume) {
        Log.d(TAG, "onTtsVolCallback volume=" + volume);
    }

    @Override
    public void onTtsLogTrackCallback(Constants.LogLevel level, String log) {
        Log.d(TAG, "[sdk] " + log);
    }

    // ======================================================================
    //                              AudioTrack
    // ======================================================================

    private void initTrack() {
        try {
            // 释放旧的（若 App 重复播报）
            if (track != null) {
                try { track.stop(); } catch (Throwable ignore) {}
                try { track.release(); } catch (Throwable ignore) {}
                track = null;
            }
            int minSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 缓冲至少约 0.5 秒 PCM（16bit mono），防流式数据到达抖动造成 underrun。
            int bufSize = Math.max(minSize, sampleRate / 2 * 2);
            // Any failure here leaves track null, which speakAsync checks before releasing the
            // lock.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            log("播放", "AudioTrack 就绪 " + sampleRate + "Hz/Mono/PCM16 buf=" + bufSize);
        } catch (Throwable t) {
            log("播放", "AudioTrack 创建失败: " + rootCause(t));
            track = null;
        }
    }

    // ======================================================================
    //                              资源复制
    // ======================================================================

    /**
     * 把合成所需资源从 assets 复制到 workspace（files/nui_tts/）。
     * 已存在且大于 512 B 的文件跳过；任一文件失败返回 false。
     * 最后再调官方 {@code CommonUtils.copyTtsAssetsData}，其结果只记日志。
     */
    private boolean copyVoiceAndAssets(String workspaceRoot) {
        // Stays true only if every listed file was already present or was copied.
        boolean ok = true;
        String[] files = {
                "tts/parameter.cfg",
                "tts/languagedata_embedded.bin",
                "tts/voices/voicefont.bin",
                WORK_VOICE,   // assets 源路径为 voices/xiaoxia
                "nui.json",
                "cei.json",
        };
        for (String f : files) {
            File to = new File(workspaceRoot, f);
            try {
                // Files over 512 B count as already copied; an existing 300 B file would be copied
                // again over itself.
                if (to.exists() && to.length() > 512) {
                    log("资源", "已存在 " + f + " (" + to.length() + " B)");
                    continue;
                }
                File parent = to.getParentFile();
                // A directory that cannot be created skips that file and marks failure, but the
                // loop continues so every failure is logged.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    log("资源", "✗ 建目录失败 " + parent.getAbsolutePath());
                    ok = false;
                    continue;
                }
                long t0 = System.currentTimeMillis();
                // APK asset 路径别名（tts/voices/xiaoxia ↔ voices/xiaoxia），
                // target 路径保留 f，但 source 侧做映射：
                String srcAsset = WORK_VOICE.equals(f) ? ASSET_VOICE : f;
                try (InputStream in = ctx.getAssets().open(srcAsset);
                     OutputStream out = new FileOutputStream(to)) {
                    byte[] buf = new byte[64 * 1024];
                    int n, total = 0;
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
                    log("资源", "✓ " + f + "  " + total + " B  (" + (System.currentTimeMillis() - t0) + " ms)");
                }
            } catch (Throwable e) {
                log("资源", "✗ " + f + " : " + rootCause(e));
                ok = false;
            }
        }
        // 官方拷贝，结果不影响返回值
        try {
            boolean all = CommonUtils.copyTtsAssetsData(ctx);
            log("资源", "官方 copyTtsAssetsData = " + all + (all ? "" : "（已忽略，我们自己完成了拷贝）"));
        } catch (Throwable e) {
            log("资源", "官方拷贝异常（已忽略）: " + rootCause(e));
        }
        return ok;
    }

    // ======================================================================
    //                              ticket
    // ======================================================================

    /** 向服务器 POST 设备信息，取回 data.ticket（JSON 字符串）；失败返回 null。 */
    private String fetchTicketFromServer(String workspaceRoot) {
        try {
            String deviceId = buildDeviceId();
            // authSpace 目录：files/nui_auth，先确保存在
            String authSpace = ctx.getFilesDir().getAbsolutePath() + "/nui_auth";
            try { new File(authSpace).mkdirs(); } catch (Throwable ignore) {}
            JSONObject body = new JSONObject()
                    .put("deviceId", deviceId)
                    .put("workspace", workspaceRoot)
                    .put("voice", VOICE)
                    .put("authSpace", authSpace);

            HttpURLConnection c = (HttpURLConnection) new URL(
                    "https://ticket.example/nui/ticket").openConnection();
            c.setRequestMethod("POST");
            // The connect and read timeouts bound how long the init thread can wait on the server:
            // 8 s and 15 s.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // Any status other than 200 returns null, which initAsync turns into fail.
            if (code != 200) { log("ticket", "HTTP " + code); return null; }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[2048]; int n;
                while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
            }
            JSONObject resp = new JSONObject(bout.toString("UTF-8"));
            // A missing code reads as 0 through optInt. A missing data or ticket object makes
            // getJSONObject throw, which the catch turns into null.
            if (resp.optInt("code") != 0) {
                log("ticket", "服务端返回错误: " + resp.optString("msg"));
                return null;
            }
            JSONObject ticket = resp.getJSONObject("data").getJSONObject("ticket");
            // This serialized object is the string that gets cached and passed to tts_initialize.
            String s = ticket.toString();
            // 只记录字段名，不记录值
            log("ticket", "已获取 " + ticket.length() + " 项: " + ticket.names().toString());
            return s;
        } catch (Throwable e) {
            log("ticket", "请求失败 " + rootCause(e));
            return null;
        }
    }

    /** "yxl-" + 厂商_机型（仅字母数字）+ "-" + ANDROID_ID 作 deviceId */
    private String buildDeviceId() {
        // For example, manufacturer "Acme" and model "X-1 Pro" become "Acme_X-1 Pro". The regex
        // removes the underscore too, giving "yxl-AcmeX1Pro-" followed by the ANDROID_ID.
        String androidId = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) androidId = "unknown";
        String safeModel = (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll("[^A-Za-z0-9]", "");
        return "yxl-" + safeModel + "-" + androidId;
    }

    /**
     * Returns the whole cache file as UTF-8. A missing file or any read error returns null, which
     * triggers a fresh fetch from the server.
     */
    private String loadCachedTicket() {
        try {
            File f = new File(ctx.getFilesDir(), CACHE);
            if (!f.exists()) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[2048]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            }
            return bo.toString("UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Write failures are ignored; the next init then finds no cache and fetches again.
     */
    private void saveCachedTicket(String json) {
        try (OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), CACHE))) {
            out.write(json.getBytes("UTF-8"));
        } catch (Throwable ignore) {}
    }

    // ======================================================================
    //                              工具
    // ======================================================================

    private String safeGetParam(String key) {
        // Returns "" when nui is null and "?" when the SDK throws. Its result is only appended to
        // log and fail messages.
        try { return nui == null ? "" : String.valueOf(nui.getparamTts(key)); }
        catch (Throwable e) { return "?"; }
    }

    /**
     * Clears ready and posts onReady(false, msg) on the main looper.
     */
    private void fail(String msg) {
        log("失败", msg);
        ready = false;
        if (cb != null) ui.post(() -> cb.onReady(false, msg));
    }

    private static String rootCause(Throwable e) {
        Throwable c = e;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c.getClass().getSimpleName() + (c.getMessage() == null ? "" : ": " + c.getMessage());
    }
}
