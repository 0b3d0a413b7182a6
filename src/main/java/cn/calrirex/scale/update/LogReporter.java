/*
 * Sends client log records as JSON POSTs to /log/client under the configured API base. event posts
 * from a new thread; crash flattens an exception chain into text and posts on the caller's thread.
 * Each record carries level, tag, message, device, OS, app version and a local timestamp. All
 * errors are discarded.
 */
package cn.calrirex.scale.update;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * 客户端日志上报。所有异常静默吞掉，不影响业务主流程。
 *
 * 上报地址：Store.apiBase() + /log/client
 */
public final class LogReporter {

    /** 拼接当前 API 根路径 + /log/client，跟随 Store.apiBase() */
    private static String urlStr() {
        // A null or blank base falls back to DEFAULT_API_BASE. Trailing slashes are stripped so
        // the path joins with one slash: a base ending "api//" gives "api/log/client".
        try {
            String base = cn.calrirex.scale.data.Store.apiBase();
            if (base == null || base.trim().isEmpty()) base = cn.calrirex.scale.data.Store.DEFAULT_API_BASE;
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            return base + "/log/client";
        } catch (Throwable t) {
            return cn.calrirex.scale.data.Store.DEFAULT_API_BASE + "log/client";
        }
    }

    private LogReporter() {}

    /** 在新线程中上报事件，level=event */
    public static void event(String tag, String msg) {
        // Each call starts its own thread; nothing limits how many run at once.
        new Thread(() -> post("event", tag, msg)).start();
    }

    /** 拼接异常链的堆栈（最多 5000 字符），level=crash，在调用线程同步上报 */
    public static void crash(String tag, Throwable t) {
        StringBuilder sb = new StringBuilder();
        Throwable cur = t;
        // Walks getCause until null. An exception with one cause gives two blocks, each a header
        // line, its frames and a blank line.
        while (cur != null) {
            sb.append(cur.getClass().getName()).append(": ").append(cur.getMessage()).append("\n");
            StackTraceElement[] st = cur.getStackTrace();
            for (StackTraceElement e : st) sb.append("    at ").append(e).append("\n");
            sb.append("\n");
            cur = cur.getCause();
        }
        // Only the first 5000 characters are kept, so the causes near the end are the ones cut.
        post("crash", tag, sb.length() > 5000 ? sb.substring(0, 5000) : sb.toString());
    }

    // ── 内部 ───────────────────────────────────────

    private static String appVer() {
        // versionName + versionCode
        try {
            android.content.pm.PackageInfo pi = ctx().getPackageManager()
                    .getPackageInfo(ctx().getPackageName(), 0);
            return pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception ignored) { return "unknown"; }
    }
    private static android.content.Context ctx() {
        return cn.calrirex.scale.crash.HtyApp.ctx();
    }
    private static void post(String level, String tag, String msg) {
        try {
            // A new connection is opened for every record.
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr()).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
            c.setDoOutput(true);
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("level", level);
            o.put("tag", tag);
            o.put("msg", msg);
            o.put("device", Build.MODEL + " (" + Build.PRODUCT + ")");
            o.put("os", "Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT);
            // versionName + versionCode 一起上报
            o.put("appVer", appVer());
            // Uses the device's default time zone; Locale.CHINA only fixes the formatting locale.
            o.put("ts", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .format(new Date()));
            try (OutputStream os = c.getOutputStream()) {
                os.write(o.toString().getBytes("UTF-8"));
            }
            // Asking for the status makes the request complete; the code and body are ignored.
            c.getResponseCode(); // 触发请求 / fire & ignore
            c.disconnect();
        } catch (Exception ignored) {
        }
    }
}
