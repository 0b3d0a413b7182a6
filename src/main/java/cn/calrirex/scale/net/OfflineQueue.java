/*
 * Decides which failed write requests may be stored for later and turns each into a queue item
 * holding the request path, queue metadata and the body's own fields. Items go to Store's queue,
 * where Sync.flush later reads _path, strips the metadata and resends the rest. summary and
 * isEmpty only read the same stored queue for display.
 */
package cn.calrirex.scale.net;

import android.content.Context;
import android.util.Log;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线待上传队列：写接口请求失败时把请求暂存到本地，由 {@link Sync#flush} 补传。
 *
 * <p>入队接口：{@link #isQueueable} / {@link #enqueue}（经 {@link Sync#offlineEnqueue} 调用）。</p>
 */
public final class OfflineQueue {

    private static final String TAG = "OfflineQueue";

    /** 可离线入队的写接口白名单；其余接口失败时不入队。 */
    private static final String[] QUEUEABLE = {
            "/orders/orderAdd",
            "/orders/deliver",
            "/orders/confirmPartial",
            "/orders/confirmReceipt",
            "/orders/grab",
            "/orders/cancel",
            "/orders/switchCurrent",
            "/orders/requestForce",
            "/records/add",
            "/workers/add",
    };

    private OfflineQueue() { }

    /** 该 path 是否可入队 */
    public static boolean isQueueable(String path) {
        if (path == null || path.isEmpty()) return false;
        for (String p : QUEUEABLE) if (p.equals(path)) return true;
        return false;
    }

    /**
     * 本地入队一条待上传记录。
     * <p>入队前先给 body 注入一个 {@code clientId}（若无）。</p>
     */
    public static void enqueue(Context ctx, String path, JSONObject body) {
        // Without a context, a body or a listed path, nothing is stored and no error is raised.
        if (ctx == null || body == null || !isQueueable(path)) {
            return;
        }
        try {
            // The clientId is written into the caller's own body object, so the caller's copy
            // carries the same id. An existing id is kept, which lets Store.enqueue drop a resent
            // request that is already queued.
            if (!body.has("clientId")) {
                body.put("clientId", UUID.randomUUID().toString().replace("-", ""));
            }
            JSONObject item = new JSONObject();
            item.put("_path", path);
            // _seq is the current time in milliseconds and _retry starts at 0; _queuedAt is local
            // time text used by summary.
            item.put("_seq", System.currentTimeMillis());
            item.put("_queuedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            item.put("_retry", 0);
            // 把 body 字段平铺到条目里（跳过 _ 开头的内部字段）
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Keys starting with "_" are skipped, so a body resent from the queue cannot
                // overwrite the fresh metadata set above.
                if (k.startsWith("_")) continue;
                item.put(k, body.get(k));
            }
            Store.enqueue(item);
            // The logged count is the stored length after the call, whether this item was added or
            // dropped as a duplicate.
            String msg = "已存本地待上传：" + path + "（队列 " +
                    (Store.queue().length()) + " 条）";
            LogReporter.event("offline", msg);
        } catch (Throwable e) {
            // Errors are logged and reported, never thrown, so a failed enqueue does not disturb
            // the caller's request flow.
            Log.w(TAG, "入队失败 " + path + ": " + e.getMessage());
            LogReporter.event("offline", "入队失败 " + path + "：" + e.getMessage());
        }
    }

    /** 本地待上传数据摘要（最多列出前 10 条） */
    public static String summary() {
        try {
            JSONArray q = Store.queue();
            int n = q == null ? 0 : q.length();
            if (n == 0) return "当前没有待上传的本地数据";
            StringBuilder sb = new StringBuilder();
            sb.append("本地待上传：").append(n).append(" 条\n\n");
            // At most 10 items are listed, e.g. 13 items list 1–10 followed by "…另有 3 条".
            int show = Math.min(n, 10);
            for (int i = 0; i < show; i++) {
                JSONObject it = q.optJSONObject(i);
                // A non-object entry is skipped but still takes its number, so the numbering
                // follows queue positions.
                if (it == null) continue;
                sb.append(i + 1).append(". ")
                        .append(it.optString("_queuedAt", "?"))
                        .append("  ").append(it.optString("_path", "?"));
                int r = it.optInt("_retry", 0);
                if (r > 0) sb.append("（已重试 ").append(r).append(" 次）");
                sb.append("\n");
            }
            if (n > show) sb.append("…另有 ").append(n - show).append(" 条");
            return sb.toString();
        } catch (Throwable e) {
            return "读取本地数据失败：" + e.getMessage();
        }
    }

    /** 是否本地库为空 */
    public static boolean isEmpty() {
        try {
            JSONArray q = Store.queue();
            return q == null || q.length() == 0;
        } catch (Throwable t) {
            // A read failure is reported as an empty queue.
            return true;
        }
    }
}
