/*
 * Routes short spoken texts to the offline engine (AliTts) first and to an HTTP synthesis service
 * only when that engine is not ready. Each request must be at least MIN_INTERVAL_MS after the last
 * one. Texts that come too early, or that find the engine busy or not ready, go into a small
 * priority queue. A single chain of main-thread tasks (ensureDraining, drainOne, doDrain) replays
 * that queue. The offline-ready callback and the cloud status probe restart the chain. The queue,
 * the retry counts and the shared flags all live in static state guarded by the class lock.
 */
package cn.calrirex.scale.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 语音播报入口：优先阿里云离线 TTS（断网可用），云端 TTS 作兜底。
 * 两次合成请求之间有最小间隔限流，来不及播的文本按优先级排队补播。
 */
public final class CloudTts {

    private static final String TAG = "CloudTts";
    /**
     * Main-thread handler; every drain step, every posted onDone and cloud playback run through
     * it.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cloud readiness, written only by the probe thread; volatile so the main thread sees the
     * result.
     */
    private static volatile boolean ready = false;
    /**
     * The one current MediaPlayer for cloud audio; play replaces it and stop releases it.
     */
    private static MediaPlayer player;
    /**
     * Kept so doDrain can reach the cloud fallback, because queued items carry no context.
     */
    private static Context appCtx;
    private static AliTts ali;
    // 两次合成请求的最小间隔，不够则排队
    private static final long MIN_INTERVAL_MS = 300;
    /**
     * Millisecond time of the last dispatch. Starting at 0 means the first speak is never
     * throttled, because now - 0 far exceeds 300.
     */
    private static long lastRequestAt = 0;
    // 待播条目
    private static final class Item {
        final String text;
        final int prio;                 // PRIO_CRITICAL=0 最高，PRIO_NORMAL=2 常规
        final long enqueuedAt = System.currentTimeMillis();
        /** 排队期间业务是否仍有效；null=永远有效。出队前复核，已过期则丢弃不播报 */
        final ValidCheck stillValid;
        Item(String text, int prio, ValidCheck sv) { this.text = text; this.prio = prio; this.stillValid = sv; }
        Item(String text, int prio) { this(text, prio, null); }
    }
    /** 优先级常量：数值越小越优先 */
    public static final int PRIO_CRITICAL = 0;
    public static final int PRIO_PAGE = 1;
    public static final int PRIO_NORMAL = 2;
    /** 排队上限：超出时剔除优先级最低的一项 */
    private static final int QUEUE_MAX = 8;
    /** 待播队列（按优先级排序） */
    private static final List<Item> pending = new ArrayList<>();
    // 每句因引擎忙而重试的次数
    private static final Map<String, Integer> retryCounts =
            Collections.synchronizedMap(new java.util.HashMap<>());

    /** 出队前复核该条播报是否仍应播出 */
    public interface ValidCheck { boolean isValid(); }

    public static boolean isReady() { return ready; }
    /** 离线引擎与云端都未就绪 */
    public static boolean isBusyOrCold() {
        // Any exception while checking counts as not usable, so callers see true.
        try { return !isOfflineReady() && !ready; } catch (Throwable t) { return true; }
    }
    /** 阿里云离线 TTS 是否就绪（无网可播报） */
    public static boolean isOfflineReady() {
        try { return ali != null && ali.isReady(); } catch (Throwable t) { return false; }
    }
    /** 通知离线引擎应用新的语速 */
    public static void applySpeed() {
        try { if (ali != null) ali.applySpeed(); } catch (Throwable ignored) {}
    }
    /** 初始化 TTS，只执行一次；引擎异步启动，不阻塞调用线程 */
    private static volatile boolean initing = false;
    private static volatile boolean initialized = false;
    
    /**
     * appCtx is refreshed on every call, even when the guard below returns early.
     */
    public static void init(final Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == null) return;
        appCtx = app;
        // The check and the setting of initing happen under one lock, so only one caller gets
        // through to doInit.
        synchronized (CloudTts.class) { if (initialized || initing) return; initing = true; }
        try { doInit(app); }
        catch (Throwable t) {
            synchronized (CloudTts.class) { initing = false; }
            Log.w(TAG, "初始化异常 " + t);
        }
    }
    
    /**
     * The finally block arms the 8-second reset even when creating the engine throws, so init can
     * be retried later. The cloud probe always runs afterwards.
     */
    private static void doInit(Context ctx) {
        // 阿里云离线引擎异步初始化；云端兜底在探测就绪后可用
        try {
            ali = new AliTts(ctx);
            ali.setCallback(new AliTts.Callback() {
                @Override public void onReady(boolean success, String msg) {
                    // Set on failure too, so after any onReady report the timer no longer reopens
                    // init.
                    initialized = true;
                    synchronized (CloudTts.class) { initing = false; }
                    Log.i(TAG, success ? "阿里云离线 TTS 就绪（断网可用）" : "阿里云离线 TTS 未就绪：" + msg);
                    try { cn.calrirex.scale.update.LogReporter
                            .event("tts", success ? "离线TTS就绪" : "离线TTS失败 " + msg); } catch (Throwable ignored) {}
                    // Only a successful start restarts the queue; a failed one leaves the queued
                    // texts waiting for the cloud probe.
                    if (success) drainPending();
                }
                @Override public void onLog(String tag, String line) {
                    // SDK 日志转到 logcat
                    Log.i(TAG, "[" + tag + "] " + line);
                }
                @Override public void onFinish(String text) {}
            });
            ali.initAsync();
        } catch (Throwable t) {
            Log.w(TAG, "阿里云离线引擎启动失败 " + t);
            try { cn.calrirex.scale.update.LogReporter.event("tts", "离线引擎启动异常 " + t); } catch (Throwable ignored) {}
        } finally {
            // 8 秒内仍未就绪则允许重新 init
            new Timer().schedule(new TimerTask() {
                @Override public void run() {
                    if (!initialized) synchronized (CloudTts.class) { initing = false; }
                }
            }, 8000);
        }
        // 异步探测云端 TTS 是否可用
        probeCloud(ctx);
    }

    private static String base() {
        try {
            String b = Store.apiBase();
            // When Store gives nothing usable, a built-in default is used, and the same default is
            // used if Store throws.
            if (b == null || b.trim().isEmpty()) b = "https://tts.example/hty-api/";
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            return b;
        } catch (Throwable t) { return "https://tts.example/hty-api"; }
    }

    /** 播报一条（默认普通优先级；关键播报用 {@link #enqueueCritical}） */
    public static void speak(Context ctx, String text, Runnable onDone) {
        speak(ctx, text, onDone, PRIO_NORMAL);
    }

    /**
     * 播报一条。
     *   prio =0 PRIO_CRITICAL / =1 PRIO_PAGE / =2 PRIO_NORMAL */
    public static void speak(Context ctx, String text, Runnable onDone, int prio) {
        // Blank text finishes at once: the callback runs synchronously and nothing is queued.
        if (text == null || text.trim().isEmpty()) { if (onDone != null) onDone.run(); return; }
        // 限流：与上次合成请求间距 < MIN_INTERVAL_MS 时排队
        long now = System.currentTimeMillis();
        // Example: with the last request at 1000 ms and now at 1200 ms, the gap is 200 < 300, so
        // the text is queued instead of spoken.
        if (now - lastRequestAt < MIN_INTERVAL_MS) { try { cn.calrirex.scale.update.LogReporter.event("tts",
            "[限流] 距上次播报不足 " + MIN_INTERVAL_MS + "ms，入队等待: " + text); } catch (Throwable ignored) {}
            enqueue(text, "限流", prio); return; }
        // Stamped before dispatch, so even a call that then queues for a busy engine counts toward
        // the interval.
        lastRequestAt = now;
        // ① 若阿里云离线就绪，用它发声（断网可用）
        try {
            boolean offlineReady = (ali != null && ali.isReady());
            cn.calrirex.scale.update.LogReporter.event("tts", "[分发] 离线引擎 ready=" + offlineReady + " → " + text);
            if (offlineReady) {
                // The engine is not interrupted; the text waits in the queue at the given
                // priority.
                if (ali.isSpeaking()) { enqueue(text, "上一条播报未结束", prio); return; }
                ali.speakAsync(text);
                return;
            }
        } catch (Throwable t) { try { cn.calrirex.scale.update.LogReporter.event("tts", "[异常] 离线引擎调用失败 " + t); } catch (Throwable ignored) {} }
        // ② 否则走云端兜底（需要 ready）
        if (ready) speakCloud(ctx, text, onDone);
        else {
            // onDone is posted right away although the text is only queued, so callers are not
            // held waiting on an engine that may never start.
            enqueue(text, "引擎未就绪", prio);
            if (onDone != null) ui.post(onDone);
        }
    }

    /**
     * 以最高优先级入队（同文旧项先移除）；sv 不为 null 时出队前复核，失效则丢弃。
     */
    public static synchronized void enqueueCritical(String text, String reason, ValidCheck sv) {
        try {
            Iterator<Item> it = pending.iterator();
            while (it.hasNext()) { if (it.next().text.equals(text)) { it.remove(); break; } }
            // 队满时剔除优先级最低的一项
            while (pending.size() >= QUEUE_MAX) {
                Item[] snap = pending.toArray(new Item[0]);
                // Strict > picks the first item with the largest prio number. Example: prios
                // [0,1,2,2] pick index 2, the oldest normal item.
                int worstI = 0; for (int i = 1; i < snap.length; i++) {
                    if (snap[i].prio > snap[worstI].prio) worstI = i; }
                // Removal is by identity, since Item does not override equals.
                pending.remove(snap[worstI]);
            }
            insertByPrio(new Item(text, PRIO_CRITICAL, sv));
            LogReporter.event("tts", "[入队-关键] " + reason + "，队列=" + pending.size() + "： " + text);
        } catch (Throwable ignored) {}
        ensureDraining();
    }

    /** 按优先级插入，同级保持先后顺序 */
    private static void insertByPrio(Item item) {
        // Walks past every item with prio <= the new one. Inserting prio 1 into [0,1,2] lands at
        // index 2, giving [0,1,1,2], so items of equal priority keep arrival order.
        int i = 0; while (i < pending.size() && pending.get(i).prio <= item.prio) i++;
        pending.add(i, item);
    }

    /** 离线引擎就绪、空闲且已过限流间隔 */
    public static boolean canSpeakNow() {
        // Only the offline engine counts here; cloud readiness does not make this true.
        return ali != null && ali.isReady() && !ali.isSpeaking()
            && System.currentTimeMillis() - lastRequestAt >= MIN_INTERVAL_MS;
    }

    private static void enqueue(String text, String reason) { enqueue(text, reason, PRIO_NORMAL); }

    /**
     * 入队：同文已在队中时，新优先级更高则提升其位置；队满时剔除优先级最低的一项。
     * prio: PRIO_CRITICAL(0) / PRIO_PAGE(1) / PRIO_NORMAL(2)
     */
    private static synchronized void enqueue(String text, String reason, int prio) {
        try {
            Item existing = null;
            for (Item it : pending) {
                if (it.text.equals(text)) { existing = it; break; }
            }
            if (existing != null) {
                // A lower number means more urgent. When the new request is not more urgent, the
                // queue is left unchanged and no duplicate is added.
                if (prio < existing.prio) {
                    Iterator<Item> itr = pending.iterator();
                    while (itr.hasNext()) { if (itr.next().text.equals(text)) { itr.remove(); break; } }
                    // The replacement is a fresh Item, so any stillValid check on the old entry is
                    // dropped.
                    insertByPrio(new Item(text, prio));
                }
                LogReporter.event("tts", "[入队-已存在] " + reason + "，队列=" + pending.size()
                        + " prio=" + prio + "： " + text);
            } else {
                while (pending.size() >= QUEUE_MAX) {
                    Item[] snap = pending.toArray(new Item[0]);
                    int worstI = 0;
                    for (int i = 1; i < snap.length; i++) if (snap[i].prio > snap[worstI].prio) worstI = i;
                    pending.remove(snap[worstI]);
                }
                insertByPrio(new Item(text, prio));
                LogReporter.event("tts", "[入队] " + reason + "，队列=" + pending.size()
                        + " prio=" + prio + "： " + text);
            }
        } catch (Throwable ignored) {}
        ensureDraining();
    }

    /** 队列非空且未在补播时开始补播 */
    private static synchronized void ensureDraining() {
        // The draining flag keeps a single drain chain alive; further calls return until that
        // chain clears the flag.
        if (draining) return;
        if (pending.isEmpty()) return;
        draining = true;
        drainOne();
    }

    private static void drainPending() { ensureDraining(); }

    private static volatile boolean draining = false;
    /**
     * 在主线程取出队头一条补播；过期条目直接丢弃。
     */
    private static void drainOne() {
        ui.post(() -> {
            Item item;
            synchronized (CloudTts.class) {
                // The head is taken under the class lock because speak and enqueueCritical can
                // change the list from other threads.
                item = pending.isEmpty() ? null : pending.remove(0);
            }
            if (item == null) {
                boolean more;
                // Re-checks after the empty read, so items added between the two checks still
                // restart the chain once draining is cleared.
                synchronized (CloudTts.class) { more = !pending.isEmpty(); }
                draining = false;
                if (more) ensureDraining();
                return;
            }
            final String text = item.text;
            final int prio = item.prio;
            // 排队期间业务已失效则不播，复核本身出错时照常播
            if (item.stillValid != null) {
                boolean valid;
                // If the check itself throws, the item is treated as valid and still spoken.
                try { valid = item.stillValid.isValid(); } catch (Throwable t) { valid = true; }
                if (!valid) {
                    LogReporter.event("tts", "[过期丢弃] 排队期间业务已消解，不再播报: " + text);
                    // Skipping an expired item still moves on to the next one after the usual 60
                    // ms gap.
                    ui.postDelayed(CloudTts::drainOne, 60);
                    return;
                }
            }
            // 距上次播报不足 MIN_INTERVAL_MS 时延后补播
            long wait = MIN_INTERVAL_MS - (System.currentTimeMillis() - lastRequestAt);
            if (wait > 0) { ui.postDelayed(() -> doDrain(text, prio), wait); return; }
            doDrain(text, prio);
        });
    }

    /** 播出一条；离线引擎忙时重新入队重试，最多 10 次 */
    private static void doDrain(String text, int prio) {
        // Stamped before the engine checks, so a retry that only requeues still pushes the next
        // attempt past the interval.
        lastRequestAt = System.currentTimeMillis();
        try {
            if (ali != null && ali.isReady()) {
                // Busy engine: draining is cleared first so the enqueue below starts a new chain.
                // Retries 0 through 9 requeue the text; the 11th busy attempt logs it, drops it
                // and moves on.
                if (ali.isSpeaking()) {
                    int rc = retryCounts.getOrDefault(text, 0);
                    if (rc < 10) {
                        retryCounts.put(text, rc + 1);
                        draining = false;
                        enqueue(text, "上一条播报未结束，等待重试", prio);
                        return;
                    }
                    LogReporter.event("tts", "[丢弃] 等 10 次仍未播完，放弃： " + text);
                    retryCounts.remove(text);
                } else {
                    retryCounts.remove(text);
                    ali.speakAsync(text);
                }
            } else if (ready) {
                // Cloud fallback uses the stored application context and no completion callback.
                speakCloud(appCtx, text, null);
            } else {
                // With neither engine ready, the text is requeued and the chain stops; a
                // successful onReady or a positive cloud probe restarts it.
                enqueue(text, "补播时引擎仍未就绪", prio);
                draining = false;
                return;  // 引擎就绪回调会重新启动补播
            }
        } catch (Throwable ignored) {}
        // Each dispatch is followed by a 60 ms pause before the next item. Because speakAsync
        // returns at once, the next item may find the engine busy and go through the retry path.
        ui.postDelayed(CloudTts::drainOne, 60);
    }

    // 查询云端 TTS 是否就绪
    private static void probeCloud(Context ctx) {
        // Runs on its own thread with 5 s connect and 6 s read timeouts.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base() + "/tts/status").openConnection();
                c.setRequestMethod("GET"); c.setConnectTimeout(5000); c.setReadTimeout(6000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = c.getInputStream()) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = new byte[1024]; int n;
                        while ((n = is.read(b)) > 0) bos.write(b, 0, n);
                        JSONObject js = new JSONObject(bos.toString("UTF-8"));
                        JSONObject data = js.optJSONObject("data");
                        // Expects a JSON body whose "data" object has a boolean "ready"; a missing
                        // object or field means not ready. A non-200 reply leaves ready unchanged,
                        // but any exception sets it to false.
                        ready = data != null && data.optBoolean("ready", false);
                        if (ready) drainPending();   // texts queued while no engine was ready
                    }
                }
            } catch (Throwable e) { ready = false; }
            finally { if (c != null) c.disconnect(); }
        }, "cloud-tts-probe").start();
    }

    /** 云端合成 mp3 后播放；失败时回调 onDone */
    private static void speakCloud(Context ctx, String text, Runnable onDone) {
        // The application context is taken on the calling thread, before the worker thread starts.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base() + "/tts/speak").openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(6000); c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
                JSONObject body = new JSONObject();
                body.put("text", text);
                // Speed is 40 when Store.ttsVoice() equals "slow", otherwise 50.
                body.put("speed", "slow".equals(Store.ttsVoice()) ? 40 : 50);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                // onDone is called only on failure paths; successful playback does not call it.
                if (code != 200) { LogReporter.event("tts", "云端播报失败 HTTP " + code);
                    if (onDone != null) ui.post(onDone); return; }
                // Every request writes the same cache file, so a newer download overwrites the
                // previous audio.
                final File out = new File(app.getCacheDir(), "tts.mp3");
                try (InputStream is = c.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = is.read(b)) > 0) fos.write(b, 0, n);
                }
                // A body under 256 bytes is treated as failure and handled in the catch block like
                // any other error.
                if (out.length() < 256) throw new IllegalStateException("音频过短");
                // Playback is handed to the main thread, where the MediaPlayer is created and
                // released.
                ui.post(() -> play(app, out, text));
            } catch (Throwable e) {
                LogReporter.event("tts", "云端播报异常 " + e.getClass().getSimpleName() + " " + e.getMessage());
                if (onDone != null) ui.post(onDone);
            } finally { if (c != null) c.disconnect(); }
        }, "cloud-tts-speak").start();
    }

    private static void play(Context ctx, File f, String text) {
        try {
            // Any previous player is stopped and released first, so at most one cloud clip plays
            // at a time.
            if (player != null) { try { player.stop(); } catch (Throwable t) {} try { player.release(); } catch (Throwable t) {} player = null; }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(f.getAbsolutePath());
            // prepare is synchronous, so this listener starts playback as soon as prepare returns.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> {
                try { mp.release(); } catch (Throwable ignored) {}
                // The field is cleared only if it still points to this player, so a newer player
                // set by a later play is left alone.
                if (player == mp) player = null;
            });
            player.setOnErrorListener((mp, what, extra) -> {
                LogReporter.event("tts", "播放失败 what=" + what + " extra=" + extra + " text=" + text);
                try { mp.release(); } catch (Throwable ignored) {}
                if (player == mp) player = null;
                // Returning true marks the error as handled, so no completion callback follows.
                return true;
            });
            player.prepare();
        } catch (Throwable e) { LogReporter.event("tts", "播放异常 " + e.getMessage()); }
    }

    /** 停止播报（离线引擎与云端播放都停） */
    public static void stop() {
        // Only current playback is stopped; queued texts stay in pending and the drain chain
        // continues.
        try { if (ali != null) ali.cancelSpeak(); } catch (Throwable ignored) {}
        try { if (player != null) { player.stop(); player.release(); player = null; } } catch (Throwable ignored) {}
    }
}
