/*
 * Base activity that pages extend to get voice prompts, scale weight callbacks, zeroing with
 * verification, detection of weight left on the platform when a page opens, and keyboard-wedge
 * barcode input. Speech goes first to CloudTts, and the platform TextToSpeech engine is used only
 * when CloudTts runs the fallback it is given. When useSerial() returns true, onCreate binds
 * ScaleSerialService and the connection registers this activity as a listener. Each onWeight call
 * then stores lastWeightKg and lastWeightStable, which the residual check and verifyZero both
 * read. onResume resets the residual state and schedules checkResidualOnce; all delayed steps are
 * posted to the main looper.
 */
package cn.calrirex.scale;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.OfflineNotifier;
import cn.calrirex.scale.net.Sync;
import cn.calrirex.scale.serial.ScaleSerialService;
import cn.calrirex.scale.tts.CloudTts;
import cn.calrirex.scale.update.LogReporter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 页面基类：语音播报（CloudTts 为主、系统 TTS 兜底）、串口称重回调、
 * 置零与校验重试、进入页面时的台面残留检测、扫码枪键盘输入。
 */
public abstract class BaseActivity extends AppCompatActivity implements ScaleSerialService.Listener {

    /**
     * Weights at or below 0.05 kg count as an empty platform for residual detection, zero
     * confirmation and residual resolution.
     */
    protected static final double ZERO_THRESHOLD_KG = 0.05;
    protected static final long RESIDUAL_CLEAR_DELAY_MS = 1500;
    /**
     * speakCritical recognises residual prompts by checking whether they contain this text, so its
     * wording must stay inside those messages.
     */
    protected static final String MSG_RESIDUAL = "请取下物品或清零后重新称重";

    /**
     * Frames more than 8 s after enterAt can no longer start a residual verdict, and
     * checkResidualOnce then marks the check done.
     */
    private static final long RESIDUAL_WINDOW_MS = 8000;
    /**
     * Five stable frames in a row at the same weight, within 0.001 kg, are needed before residual
     * weight is declared.
     */
    private static final int RESIDUAL_STABLE_FRAMES = 5;
    /**
     * verifyZero re-sends the zero command at most 3 times and makes its final decision once 2.5 s
     * have passed since doZero.
     */
    private static final int ZERO_MAX_RETRY = 3;
    private static final long ZERO_CONFIRM_MS = 2500;

    /**
     * Initialisation delays grow with the failure count: 1.5 s after the first failure and 3 s
     * after the second; the third failure logs the installed engines instead of retrying.
     */
    private static final int TTS_MAX_TRIES = 3;

    protected ScaleSerialService serial;
    private boolean bound = false;
    protected TextToSpeech tts;
    private int ttsTries = 0;

    /**
     * Maps "once:" plus the message to the time it was last spoken, in ms; entries older than 60 s
     * are pruned only when more than 64 are stored.
     */
    private final Map<String, Long> lastSpoken = new HashMap<>();
    /**
     * While this is false, speakPageName never speaks.
     */
    private static final boolean ANNOUNCE_PAGE = false;
    private boolean pageNameSpoken = false;

    protected long enterAt = 0;
    protected boolean checkedResidual = false;
    /**
     * -1 means there is no candidate yet, so the first real weight starts a new count.
     */
    private double candidateKg = -1;
    private int candidateFrames = 0;

    protected double lastWeightKg = 0;
    protected boolean lastWeightStable = false;
    /**
     * Set by onResidualFound and cleared by residualResolved; it also gates whether queued
     * residual prompts are still spoken.
     */
    protected boolean residualActive = false;

    private int zeroRetry = 0;
    private long zeroStartAt = 0;
    /**
     * Counts consecutive near-zero frames while residualActive; two in a row clear the residual.
     */
    private int zeroFrames = 0;

    /**
     * Once set, residual detection stops until the next onResume clears it.
     */
    protected boolean userActed = false;

    /**
     * Holds printable characters typed by the scanner until its Enter key-up.
     */
    private final StringBuilder wedgeBuf = new StringBuilder();

    /**
     * Subclasses return true to bind the scale service; it is also the default for
     * checkResidualOnEnter.
     */
    protected boolean useSerial() { return false; }

    // ====== 系统 TTS 初始化 ======

    private void initTts() {
        if (isDestroyed()) return;   // the page closed before the delayed start
        try {
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.CHINESE);
                    // Non-negative results mean the language can be used; the negative codes are
                    // either "not supported" or missing data.
                    int avail = tts.isLanguageAvailable(Locale.CHINESE);
                    LogReporter.event("tts", "系统 TTS 就绪 engine=" + tts.getDefaultEngine()
                            + " 中文可用性=" + (avail >= 0 ? "可用" : (avail == TextToSpeech.LANG_NOT_SUPPORTED ? "不支持" : "缺失"))
                            + " 第" + (ttsTries + 1) + "次初始化");
                } else {
                    ttsTries++;
                    LogReporter.event("tts", "系统 TTS 初始化失败 status=" + status + "（第 " + ttsTries + "/" + TTS_MAX_TRIES + " 次）");
                    if (ttsTries < TTS_MAX_TRIES) {
                        new Handler(Looper.getMainLooper()).postDelayed(BaseActivity.this::initTts, 1500L * ttsTries);
                    } else {
                        reportTtsEngines();
                    }
                }
            });
        } catch (Throwable e) {
            LogReporter.event("tts", "TTS 构造异常 " + e);
        }
    }

    private void reportTtsEngines() {
        try {
            // Lists every service that answers the TTS engine intent and logs its package, label
            // and exported flag.
            List<ResolveInfo> rs = getPackageManager().queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
            StringBuilder sb = new StringBuilder();
            sb.append("设备TTS引擎清单：共 ").append(rs != null ? rs.size() : 0).append(" 个");
            if (rs != null) for (ResolveInfo r : rs) {
                sb.append("\n· ").append(r.serviceInfo.packageName)
                        .append(" label=").append(r.loadLabel(getPackageManager()))
                        .append(" 独立=").append(r.serviceInfo.exported);
            }
            if (rs == null || rs.isEmpty()) sb.append("\n结论：设备【未注册任何 TTS 引擎】——工控 ROM 未预装语音引擎，APP 与浏览器均无法发声，需安装引擎 APK");
            LogReporter.event("tts", sb.toString());
        } catch (Throwable e) { LogReporter.event("tts", "引擎清单查询失败 " + e); }
    }

    /** 关闭当前系统 TTS 并稍后重新初始化。 */
    private void resetTts() {
        try { if (tts != null) tts.shutdown(); } catch (Throwable ignore) {}
        tts = null;
        // Resetting the counter gives the new initialisation all three attempts again.
        ttsTries = 0;
        new Handler(Looper.getMainLooper()).postDelayed(this::initTts, 600);
    }

    /** 状态检测：离线引擎就绪情况 + 系统 TTS 引擎数量。 */
    public String ttsEngineInfo() {
        String base;
        if (CloudTts.isOfflineReady()) {
            base = "离线小夏 ✓ 已就绪";
        } else {
            base = "离线小夏 初始化中/失败";
        }
        int sysN = 0;
        try { List<ResolveInfo> rs = getPackageManager().queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
            // If the query throws, only the CloudTts status is returned, without an engine count.
            sysN = rs != null ? rs.size() : 0; } catch (Throwable ignore) { return base; }
        return base + " · " + (sysN == 0 ? "系统引擎无" : ("系统引擎 " + sysN + " 个"));
    }

    // ====== 生命周期 ======

    @Override
    protected void onResume() {
        super.onResume();
        OfflineNotifier.attach(this);
        Sync.init(this);
        Sync.flushQuiet();
        // Restarts the residual window and clears the residual state, so each visit to the page is
        // checked afresh.
        enterAt = System.currentTimeMillis();
        checkedResidual = false;
        zeroFrames = 0;
        residualActive = false;
        userActed = false;
        candidateKg = -1;
        candidateFrames = 0;
        speakPageName();
        // One follow-up check 1.5 s after resume, using whatever frames have arrived by then; it
        // does not reschedule itself.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkResidualOnce, 1500L);
    }

    /**
     * onDestroy detaches again, so both paths release the notifier.
     */
    @Override
    protected void onPause() { try { OfflineNotifier.detach(this); } catch (Throwable ignore) {} super.onPause(); }

    @Override
    protected void onCreate(Bundle b) {
        enterAt = System.currentTimeMillis();
        checkedResidual = false;
        super.onCreate(b);
        // 系统 TTS 延迟初始化，作为兜底通道
        new Handler(Looper.getMainLooper()).postDelayed(this::initTts, 1200L);
        // CloudTts starts at once, while the system engine is delayed 1.2 s as the fallback.
        CloudTts.init(this);
        if (useSerial()) {
            try {
                // A failed bind is ignored and the page runs without weight data.
                bindService(new Intent(this, ScaleSerialService.class), conn, BIND_AUTO_CREATE);
            } catch (Throwable ignore) {}
        }
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            /* 串口连接失败只记录日志，不影响页面运行；读取在后台线程启动，避免阻塞主线程。 */
            try {
                // The cast requires the local binder of ScaleSerialService; any failure in this
                // block leaves bound false and is logged.
                serial = ((ScaleSerialService.LocalBinder) service).getService();
                serial.addListener(BaseActivity.this);
                bound = true;
                /* 串口路径与波特率取自配置。 */
                try { serial.configure(Store.serialPath(), Store.serialBaud()); } catch (Throwable ignore) {}
                new Thread(() -> {
                    try { serial.startReading(); }
                    catch (Throwable t) { LogReporter.crash("serial-start", t); }
                }, "serial-start").start();
                // Runs right after the reading thread is started, not after reading has actually
                // begun.
                onSerialReady();
            } catch (Throwable t) {
                bound = false;
                LogReporter.crash("serial-bind", t);
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) { bound = false; }
    };

    // ====== 扫码枪（键盘输入模式）======
    protected boolean scannerWedgeEnabled() { return false; }
    protected void onScannerCode(String code) {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Events from the device named "Virtual" skip the buffer and go straight to the normal
        // dispatch.
        if (scannerWedgeEnabled() && e.getDevice() != null && !"Virtual".equalsIgnoreCase(e.getDevice().getName())) {
            // Non-character keys give 0 and are ignored; Enter key-down passes through, printable
            // key-downs are buffered and still dispatched, and on Enter key-up the trimmed buffer
            // is cleared. For example, keys 1, 2, 3 then Enter deliver "123" to onScannerCode and
            // consume that key-up.
            int ch = e.getUnicodeChar();
            if (ch != 0) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) return super.dispatchKeyEvent(e);
                    if (!Character.isISOControl((char) ch)) { wedgeBuf.append((char) ch); }
                } else if (e.getAction() == KeyEvent.ACTION_UP && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String code = wedgeBuf.toString().trim(); wedgeBuf.setLength(0);
                    if (!code.isEmpty()) { onScannerCode(code); return true; }
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }

    protected void onSerialReady() {}
    @Override public void onSerialState(boolean connected, String info) {}

    @Override
    protected void onDestroy() {
        // bound is true only after serial was set, so removeListener never runs on a null service.
        if (bound) serial.removeListener(this);
        // Unbinding also drops a connection whose callback has not arrived yet.
        if (useSerial()) try { unbindService(conn); } catch (Throwable ignore) {}
        // Only the system engine is shut down here; CloudTts is left alone.
        if (tts != null) tts.shutdown();
        OfflineNotifier.detach(this);
        super.onDestroy();
    }

    // ====== 统一朗读入口 ======
    public void speak(String msg) {
        // The voice switch is checked before the text, and CloudTts gets a fallback that speaks
        // the same text through the system engine.
        if (!Store.voiceOn()) { LogReporter.event("tts", "[拦截] 播报总开关已关闭（Store.voiceOn=false）"); return; }
        if (msg == null || msg.trim().isEmpty()) { LogReporter.event("tts", "[拦截] 文本为空"); return; }
        LogReporter.event("tts", "[入口] speak: " + msg);
        /* CloudTts 失败时回落到系统 TTS。 */
        CloudTts.speak(this, msg, () -> { LogReporter.event("tts", "[回落] 离线+云端都失败，转系统 TTS: " + msg); speakBySystem(msg); });
    }

    /** 关键提示插队播报。 */
    protected void speakCritical(String msg) {
        if (msg == null || msg.trim().isEmpty()) return;
        if (!Store.voiceOn()) { LogReporter.event("tts", "[拦截] 播报总开关已关闭（Store.voiceOn=false）: " + msg); return; }
        LogReporter.event("tts", "[关键·插队] speak: " + msg);
        /* 残留提示入队时附带有效性检查：台面残留已消解（residualActive=false）后不再播报。 */
        CloudTts.ValidCheck vc = msg.contains(MSG_RESIDUAL) ? () -> residualActive : null;
        if (vc != null) {
            CloudTts.enqueueCritical(msg, "关键提示", vc);
            // The residual prompt is spoken at once only when CloudTts allows it, and with a null
            // fallback, so it never reaches the system engine.
            if (CloudTts.canSpeakNow()) CloudTts.speak(this, msg, null, CloudTts.PRIO_CRITICAL);
            return;
        }
        CloudTts.speak(this, msg, () -> { LogReporter.event("tts", "[回落] 离线+云端都失败，转系统 TTS: " + msg); speakBySystem(msg); }, CloudTts.PRIO_CRITICAL);
    }

    /** 播报去重：同一句在 windowMs 内只播一次。 */
    protected void speakOnce(String msg, long windowMs) {
        if (msg == null || msg.trim().isEmpty()) return;
        long now = System.currentTimeMillis();
        String key = "once:" + msg;
        Long last = lastSpoken.get(key);
        // Example: with a 30 000 ms window, a repeat at 4 s is dropped silently and a repeat at 20
        // s is dropped and logged.
        if (last != null && (now - last) < windowMs) {
            /* 只有距上次播报超过 15s 仍被丢弃时才记日志。 */
            if ((now - last) > 15000L) {
                LogReporter.event("tts", "[去重丢弃] " + windowMs + "ms 内已播过: \"" + msg + "\"");
            }
            return;
        }
        // Pruning removes entries older than 60 s whatever their window, so a window longer than
        // 60 s can lose its record once the map grows past 64.
        if (lastSpoken.size() > 64) { for (Iterator<Map.Entry<String, Long>> it = lastSpoken.entrySet().iterator(); it.hasNext();) { if ((now - it.next().getValue()) > 60000) it.remove(); } }
        // The time is recorded before speak, so the message counts as spoken even if speak then
        // blocks it.
        lastSpoken.put(key, now);
        speak(msg);
    }

    /** 清除某句的去重记录，允许其再次播报。 */
    protected void allowSpeakAgain(String msg) { if (msg != null) lastSpoken.remove("once:" + msg); }

    /** 清空全部去重记录。 */
    protected void resetSpeakOnce() { lastSpoken.clear(); }

    /** 短提示。 */
    protected void toast(String msg) { try { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }

    /** 子类覆写提供中文页面名（朗读页名用）。默认空=不念页名。 */
    protected String pageName() { return ""; }

    // ====== 系统 TTS 兜底 ======

    private void speakBySystem(String msg) {
        TextToSpeech t = tts;
        // With no engine yet, initialisation starts and this message is dropped, not queued.
        if (t == null) { initTts(); return; }
        try {
            t.setLanguage(Locale.CHINESE);
            // Store.ttsVoice() "slow" gives rate 0.85; any other value gives normal speed.
            t.setSpeechRate("slow".equals(Store.ttsVoice()) ? 0.85f : 1.0f);
            // QUEUE_FLUSH cuts off anything the system engine is still saying.
            int q = t.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "hty-" + System.currentTimeMillis());
            /* 播报失败时重置引擎并重试初始化。 */
            if (q != TextToSpeech.SUCCESS) { LogReporter.event("tts", "speak 失败 q=" + q + "（引擎未就绪，触发重置重试） text=" + msg); resetTts(); }
        } catch (Throwable e) { LogReporter.event("tts", "speak 异常 " + e); }
    }

    // ====== 进入页面检测台面残留 ======

    protected void checkResidualOnce() {
        if (checkedResidual) return;
        if (!checkResidualOnEnter()) return;
        // After the 8 s window the check is closed for this visit without announcing anything.
        if (System.currentTimeMillis() - enterAt > RESIDUAL_WINDOW_MS) { checkedResidual = true; return; }
        try {
            // Needs the same five-frame candidate that onWeight builds, plus a stable weight above
            // 0.05 kg and no user action yet.
            if (lastWeightStable && lastWeightKg > ZERO_THRESHOLD_KG
                    && candidateFrames >= RESIDUAL_STABLE_FRAMES && !userActed) {
                onResidualFound();
            }
        } catch (Throwable ignore) {}
    }

    protected boolean checkResidualOnEnter() { return useSerial(); }

    protected void onResidualFound() {
        // checkedResidual makes the announcement happen at most once per visit.
        if (checkedResidual) return;
        checkedResidual = true;
        residualActive = true;
        try { LogReporter.event("weigh", "进入页面检测到台面残留 " + String.format(Locale.US, "%.2f", lastWeightKg) + " kg，播报提示：" + MSG_RESIDUAL); } catch (Throwable ignore) {}
        speakCritical("台面有残留重量，" + MSG_RESIDUAL);
    }

    protected void residualResolved(String trigger) {
        // Does nothing unless a residual is active; trigger only labels the log line.
        if (!residualActive) return;
        residualActive = false;
        try { LogReporter.event("weigh", "台面残留已消解（" + trigger + "），恢复播报资格"); } catch (Throwable ignore) {}
    }

    // ====== 置零 ======

    /** 置零：下发置零指令 → 回调提示并播报 → 延迟校验，未归零则重试。 */
    protected void doZero(BiConsumer<String, Boolean> onResult) {
        // Zeroing counts as user action, which ends residual detection for this visit.
        markUserActed("点击置零");
        boolean sent = false;
        try { sent = serial != null && serial.zero(); } catch (Throwable ignore) {}
        zeroRetry = 0;
        zeroStartAt = System.currentTimeMillis();
        try { LogReporter.event("weigh", "点击置零：仪表指令 " + (sent ? "已下发" : "未下发（串口未连接或仪表拒绝）")); } catch (Throwable ignore) {}
        // The callback's text depends on whether the command was sent, and its flag is always
        // false here.
        if (onResult != null) onResult.accept(sent ? "已置零 · 请放上物品" : "已置零（本地）· 请放上物品", false);
        speak("已置零");
        // The first confirmation runs 500 ms later; verifyZero then reschedules itself.
        new Handler(Looper.getMainLooper()).postDelayed(this::verifyZero, 500L);
    }

    /** 点置零后延迟校验稳定重量是否真归零；否则自动重试，超时仍不为零则播失败。 */
    protected void verifyZero() {
        // Example: doZero at t=0 gives checks near 0.5, 1.0 and 1.5 s that each re-send zero if
        // the weight is still above 0.05 kg, quieter checks until 2.5 s, then a final one. That
        // final check fails only on a stable weight above the threshold; an unstable reading ends
        // it silently.
        long elapsed = System.currentTimeMillis() - zeroStartAt;
        // Without an open port nothing can be confirmed, so the chain stops here.
        if (serial == null || !serial.isOpened()) { try { LogReporter.event("weigh", "置零确认：串口未连接，按本地归零处理"); } catch (Throwable ignore) {} return; }
        if (elapsed > ZERO_CONFIRM_MS) {
            if (lastWeightStable && lastWeightKg > ZERO_THRESHOLD_KG) {
                try { LogReporter.event("weigh", "置零确认失败（稳定在 " + String.format(Locale.US,"%.2f",lastWeightKg) + " kg 仍不为零），已重试 " + zeroRetry + " 次"); } catch (Throwable ignore) {}
                onZeroFailed();
            }
            return;
        }
        if (lastWeightStable && lastWeightKg <= ZERO_THRESHOLD_KG) { try { LogReporter.event("weigh", "置零确认成功"); } catch (Throwable ignore) {} return; }
        // Each check not yet at zero re-sends the zero command, at most ZERO_MAX_RETRY times, and
        // checks again 500 ms later until ZERO_CONFIRM_MS has passed.
        if (zeroRetry < ZERO_MAX_RETRY) {
            zeroRetry++;
            try { if (serial != null) serial.zero(); } catch (Throwable ignore) {}
            try { LogReporter.event("weigh", "置零未生效，自动重试第 " + zeroRetry + "/" + ZERO_MAX_RETRY + " 次"); } catch (Throwable ignore) {}
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::verifyZero, 500L);
    }

    protected void onZeroFailed() { speakCritical("置零失败，请取下物品后重试"); }

    @Override
    public void onWeight(double kg, boolean stable) {
        lastWeightKg = kg;
        lastWeightStable = stable;
        if (!checkedResidual && checkResidualOnEnter() && stable && kg > ZERO_THRESHOLD_KG
                && !userActed && System.currentTimeMillis() - enterAt <= RESIDUAL_WINDOW_MS) {
            // Example: stable frames 1.20, 1.20, 1.20, 1.20, 1.20 reach five on the last one; a
            // 1.21 in between restarts the count at 1.
            if (Math.abs(kg - candidateKg) < 0.001) candidateFrames++;
            else { candidateKg = kg; candidateFrames = 1; }
            if (candidateFrames >= RESIDUAL_STABLE_FRAMES) { LogReporter.event("weigh", "残留判定：连续 " + candidateFrames + " 帧同为 " + String.format(Locale.US, "%.2f", kg) + " kg 且用户未操作 → 认定台面残留"); onResidualFound(); }
        } else if (kg <= ZERO_THRESHOLD_KG) {
            candidateKg = -1; candidateFrames = 0;
        }
        if (residualActive) {
            // One frame above the threshold resets the count, so two consecutive near-zero frames
            // are required.
            if (kg <= ZERO_THRESHOLD_KG) { zeroFrames++; if (zeroFrames >= 2) residualResolved("重量已归零"); }
            else { zeroFrames = 0; }
        }
    }

    protected void markUserActed(String trigger) {
        // Only the first action is logged; later calls return at once.
        if (userActed) return;
        userActed = true;
        try { LogReporter.event("weigh", "用户已操作（" + trigger + "），此后不再判定台面残留"); } catch (Throwable ignore) {}
    }

    // ====== 页面名朗读 ======
    protected void speakPageName() {
        // pageNameSpoken is not reset in onResume, so a name is announced at most once per
        // activity instance.
        if (!pageNameSpoken && ANNOUNCE_PAGE) {
            String n = pageName();
            if (n != null && !n.isEmpty()) {
                pageNameSpoken = true;
                /* 等播报空闲（最多半秒）再念页名。 */
                waitTtsThenSpeak(n, 500);
            }
        }
    }

    private void waitTtsThenSpeak(String msg, long maxWaitMs) {
        // Negative waits become 0. The runnable polls every 250 ms until CloudTts is idle or the
        // deadline passes, and stops if the page is closing.
        final long deadline = System.currentTimeMillis() + Math.max(maxWaitMs, 0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (System.currentTimeMillis() >= deadline || !CloudTts.isBusyOrCold()) speak(msg);
                else new Handler(Looper.getMainLooper()).postDelayed(this, 250);
            }
        });
    }
}
