/*
 * Watches the default network, announces outages and resends the offline queue when the network
 * returns. watchNetwork posts all its work to the main thread. On availability it starts flush
 * after 1.2 s and speaks after 1.5 s if items remain. On loss it waits 800 ms, rechecks
 * connectivity and uses lastOnline to report each outage once. flush sends queued items one at a
 * time through Api.post, starting each next send from the previous reply's callback, then trims
 * the handled prefix of the stored queue. init must run first, since enqueueing and flushing use
 * the stored application context.
 */
package cn.calrirex.scale.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络感知 & 离线队列补传。
 * <ul>
 *   <li>{@code onAvailable}（网络恢复）→ 自动补传本地待上传队列，并语音提示。</li>
 *   <li>{@code onLost}（网络断开）→ 一次性断网提示（语音 + 弹窗，经 {@link OfflineNotifier}）。</li>
 * </ul>
 * 补传逐条串行；网络错误中断本轮，未传项留在队列等下次恢复。
 */
public class Sync {
    private static final String TAG = "Sync";

    // 补传进行中标志，防重复
    private static volatile boolean flushing = false;

    private static Context appCtx;
    private static Handler main = new Handler(Looper.getMainLooper());

    /**
     * Posted to the main thread with the round's item count, then the numbers accepted, rejected
     * by the server and failed on the network.
     */
    public interface Result { void done(int total, int ok, int rejected, int failed); }

    /** 保存 ApplicationContext（入队/补传要用 appCtx）。 */
    public static void init(Context ctx) { appCtx = ctx.getApplicationContext(); }

    /** 判断设备当前是否可上网：活动网络同时具备 INTERNET 与 VALIDATED 能力才算在线。 */
    public static boolean online(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        // A network that has not passed validation, e.g. one behind a sign-in page, counts as
        // offline.
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // 上一次观测到的在线态：用于断网提示去重
    private static volatile boolean lastOnline = true;

    /** 注册网络回调：恢复时自动补传，断开时一次性提示。 */
    public static void watchNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            // The callback methods run off the main thread, so each posts its work to main. A
            // failure to register is ignored, and then no watching happens.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Marked online at once so that the next loss is announced again.
                    lastOnline = true;
                    // 延迟 1.2s 再补传队列
                    main.postDelayed(Sync::flushQuiet, 1200);
                    // 本地仍有待上传数据时记录并语音提示
                    main.postDelayed(() -> {
                        // The queue is read at 1.5 s, after the flush has started, and nothing is
                        // announced when the queue is already empty.
                        int n = queueSize();
                        if (n <= 0) return;
                        LogReporter.event("sync", "网络恢复，本地待上传 " + n + " 条，开始补传");
                        // 恢复播报（只语音，不弹窗）
                        OfflineNotifier.onBackOnline(appCtx, n);
                    }, 1500);
                }
                @Override public void onLost(Network network) {
                    // 断开后稍等再判一次（抖动过滤）——只有真断了才报 + 提示
                    main.postDelayed(() -> {
                        // Returning here leaves lastOnline unchanged, so a brief drop is never
                        // announced.
                        if (online(appCtx)) return; // 抖动回来了
                        if (!lastOnline) return; // 已经提示过，避免重复
                        lastOnline = false;
                        int n = queueSize();
                        LogReporter.event("sync", "网络断开，本地待上传 " + n + " 条");

                        // 断开播报（语音 + 弹窗；前台有 Activity 才弹）
                        OfflineNotifier.onOffline(appCtx, n);
                    }, 800);
                }
            });
        } catch (Exception ignore) { }
    }

    /** 队列长度（容错） */
    private static int queueSize() {
        try { JSONArray q = Store.queue(); return q == null ? 0 : q.length(); }
        catch (Throwable t) { return 0; }
    }

    /** 与 online() 相同 */
    public static boolean isOnline(Context ctx) { return online(ctx); }

    /** 供离线入队使用的 ApplicationContext */
    public static Context appContext() { return appCtx; }

    /** 离线入队，交给 OfflineQueue 处理 */
    public static void offlineEnqueue(Context ctx, String path, org.json.JSONObject body) {
        OfflineQueue.enqueue(ctx, path, body);
    }

    // ================= 补传 =================

    /** 静默补传，无结果回调 */
    public static void flushQuiet() { flush(null); }

    /** 补传本地待上传队列。已处理项移出队列，网络错误停止本轮等下次恢复。 */
    public static void flush(Result cb) {
        // While a round is running, another call returns with no callback. An empty queue reports
        // (0,0,0,0), and no network shows a toast and reports every item as failed; neither case
        // sets flushing.
        if (flushing) return;
        JSONArray q = Store.queue();
        if (q == null || q.length() == 0) {
            if (cb != null) main.post(() -> cb.done(0, 0, 0, 0));
            return;
        }
        // 补传前再确认一次真有网
        Context ctx = appCtx;
        // With no stored context, the connectivity check is skipped and the round proceeds.
        if (ctx != null && !online(ctx)) {
            if (cb != null) main.post(() -> {
                Toast.makeText(appCtx, "当前无网络，待恢复后自动补传",
                        Toast.LENGTH_SHORT).show();
                cb.done(q.length(), 0, 0, q.length());
            });
            return;
        }
        flushing = true;
        // total and q are a snapshot; items queued during the round sit beyond index total and
        // stay for the next round.
        final int total = q.length();
        final int[] okN = {0}, rejN = {0}, failN = {0};

        // 串行补传：逐条发，每条完成再发下一条；网络错误中断整轮，未传项留在队列里下轮再传。
        class Step {
            void run(int i) {
                if (i >= total) {
                    // 本轮全部处理完：移除已处理项，保留补传期间新入队的条目
                    trimQueue(total);
                    flushing = false;
                    if (cb != null) main.post(() -> cb.done(total, okN[0], rejN[0], failN[0]));
                    return;
                }
                JSONObject o;
                // A non-object entry is counted as accepted and skipped.
                try { o = q.getJSONObject(i); } catch (Exception e) { okN[0]++; run(i + 1); return; }
                // An item without _path is sent to /records/add.
                String path = o.optString("_path", "/records/add");
                JSONObject body;
                try {
                    body = new JSONObject(o.toString());
                    // _retry and clientId stay in the resent body. Keeping clientId lets the
                    // offline enqueue inside Api.post, on failure, match the still-queued item
                    // instead of adding a copy.
                    body.remove("_path"); body.remove("_seq"); body.remove("_queuedAt");
                } catch (Exception e) { okN[0]++; run(i + 1); return; }   // 损坏项当成功处理，避免阻塞
                Api.post(path, body, (ok, resp) -> {
                    // Only code 0 counts as accepted. An HTTP error status still arrives with
                    // ok=true, so a body like {"code":500} or {"raw": …} counts as rejected and is
                    // removed at the end like an accepted item.
                    if (ok && resp != null && resp.optInt("code", -1) == 0) okN[0]++;
                    else if (!ok) {
                        failN[0]++;
                        // 网络错误：中断整轮，未传项留在队列，下次恢复再传
                        trimQueue(i);
                        flushing = false;
                        if (cb != null) main.post(() -> cb.done(total, okN[0], rejN[0], failN[0]));
                        return;   // 不 run(i+1)，本轮停
                    } else rejN[0]++;   // 服务端拒绝：计数后继续下一条
                    // Each next send starts from the previous callback, on that request's worker
                    // thread.
                    run(i + 1);
                });
            }
        }
        new Step().run(0);
    }

    /** 只保留队列中 fromIndex 及之后的条目 */
    private static void trimQueue(int fromIndex) {
        // The queue is read again from storage rather than taken from q, so items added during the
        // round are kept. Store's lock keeps an enqueue on another thread out of this read and write.
        synchronized (Store.class) {
            JSONArray cur = Store.queue();
            JSONArray newQ = new JSONArray();
            // Entries before fromIndex are dropped, e.g. stored [a,b,c,d] with fromIndex 3 keeps
            // [d]; a fromIndex past the end leaves an empty queue.
            for (int i = fromIndex; i < (cur == null ? 0 : cur.length()); i++) {
                newQ.put(cur.opt(i));
            }
            Store.setQueue(newQ);
        }
    }

    /** 待补传条数（UI 显示用） */
    public static int pending() {
        JSONArray q = Store.queue();
        // Reads the stored length without the error handling that queueSize adds.
        return q == null ? 0 : q.length();
    }
}
