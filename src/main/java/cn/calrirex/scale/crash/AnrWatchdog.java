package cn.calrirex.scale.crash;

import android.os.Handler;
import android.os.Looper;

import cn.calrirex.scale.update.LogReporter;

/**
 * ANR / 卡死看门狗：
 * 起一条 daemon 线程，周期性 post 到主线程，若某次 ping 超过 5 秒未被主线程执行 →
 * 判定主线程无响应（疑似 ANR/卡死），抓取主线程当时的 stack 上报，便于"卡死"排查。
 */
public final class AnrWatchdog extends Thread {
    private static final long PING_MS = 1000;
    private static final long STALL_MS = 5000;
    private static final long RECOVER_SILENT_MS = 30000;
    private volatile boolean running = true;
    private volatile long ackAt = now();
    private volatile boolean reported = false;
    private long stallSince;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread and re-posts itself, so ackAt moves forward about once every PING_MS
     * for as long as the main looper keeps dispatching.
     */
    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            // 主线程执行到此处说明未卡死，刷新最后心跳时间
            ackAt = now();
            // Recovery is logged once for each reported stall. Clearing the flag lets a later
            // stall be reported again.
            if (reported) {
                reported = false;
                long dur = (now() - stallSince) / 1000;
                LogReporter.event("anr", "主线程已恢复响应（卡死持续约 " + dur + " 秒）");
            }
            if (running) main.postDelayed(this, PING_MS);
        }
    };

    private AnrWatchdog() {
        // Daemon thread, so the watchdog never keeps the process alive on its own.
        setDaemon(true);
        setName("anr-watchdog");
    }

    public static void install() {
        // A second install is ignored while an instance exists.
        if (instance != null) return;
        instance = new AnrWatchdog();
        instance.start();
    }

    private static volatile AnrWatchdog instance;

    @Override
    public void run() {
        // The first ping is posted before the loop. Until it runs, the ackAt value set at
        // construction covers the first checks.
        main.post(ping);
        while (running) {
            try {
                Thread.sleep(PING_MS);
            } catch (InterruptedException e) {
                return;
            }
            long stalled = now() - ackAt;
            // The flag limits this to one report per stall. For example, if the last ack was 6000
            // ms ago, one report is sent, and later checks skip until a ping clears the flag.
            if (stalled >= STALL_MS && !reported) {
                // Back-dated to the last ack, so the recovery message counts the whole stall and
                // not just the time since it was detected. It is written before the flag that the
                // recovery reads.
                stallSince = now() - stalled;
                reported = true;
                reportStall(stalled);
            }
        }
    }

    /** Milliseconds on a clock that a change of the wall clock does not move. */
    private static long now() { return System.nanoTime() / 1_000_000; }

    private void reportStall(long stalled) {
        StringBuilder sb = new StringBuilder();
        sb.append("★ 主线程无响应 ").append(stalled / 1000).append(" 秒，疑似 ANR/卡死\n")
                .append("（常见成因：主线程 while+Thread.sleep 轮询、native 阻塞、串口同步等待）\n")
                .append("---- 主线程栈 ----\n");
        StackTraceElement[] st = Looper.getMainLooper().getThread().getStackTrace();
        // Dumps at most 40 frames, then a truncation marker.
        int n = 0;
        for (StackTraceElement e : st) {
            sb.append("    at ").append(e).append('\n');
            if (++n >= 40) {
                sb.append("    ...（截断）\n");
                break;
            }
        }
        if (st.length == 0) sb.append("    <拿不到栈：主线程可能正卡在 native 或已死锁>\n");
        LogReporter.event("anr", sb.toString());
    }
}
