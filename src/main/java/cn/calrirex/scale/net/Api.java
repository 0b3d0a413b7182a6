/*
 * Sends JSON requests to the server on a new thread per call and hands each result to a callback
 * on that thread. Each call first rebuilds BASE from a test override or the stored API base, then
 * appends the path. A reply is parsed into a JSON object, and any exception yields ok=false with
 * an error object. For a failed POST to a queueable path, the body is also put in the offline
 * queue and the offline notice is raised.
 */
package cn.calrirex.scale.net;

import cn.calrirex.scale.data.Store;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HTTP 工具：异步 GET/POST，回调在子线程 */
public class Api {
    /**
     * Rewritten by refreshBase before every request, so a value assigned here directly lasts only
     * until the next call.
     */
    public static String BASE = "https://api.scale.example/hty-api";
    private static String testBase; // 测试注入

    public interface Cb { void onResult(boolean ok, JSONObject body); }

    public static void setBaseForTest(String b) { testBase = b; }

    public static void refreshBase() {
        // A non-blank test override takes precedence over the stored setting.
        if (testBase != null && !testBase.trim().isEmpty()) {
            String b = testBase.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            BASE = b; return;
        }
        String b = Store.apiBase();
        if (b == null || b.trim().isEmpty()) b = Store.DEFAULT_API_BASE;
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        BASE = b;
    }

    public static void get(String path, Cb cb) {
        refreshBase();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
                // ok is true whenever a reply was read, even with an HTTP error status, so callers
                // must look inside the body.
                cb.onResult(true, read(conn));
            } catch (Exception e) {
                cb.onResult(false, errJson(e));
            }
        }).start();
    }

    public static void post(String path, JSONObject body, Cb cb) {
        refreshBase();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                cb.onResult(true, read(conn));
            } catch (Exception e) {
                // 请求失败 → 仅可入队的接口存入本地待上传
                if (OfflineQueue.isQueueable(path)) {
                    try {
                        // Sync.appContext() is null until Sync.init runs, and in that case
                        // OfflineQueue.enqueue stores nothing. The body gets a clientId there, so
                        // a request resent from the queue matches its queued copy instead of being
                        // added again. The -1 passed to the notifier makes the dialog show its
                        // no-pending text.
                        Sync.offlineEnqueue(Sync.appContext(), path, body);
                        // 断网提示：语音 +（前台有 Activity 时）弹窗
                        OfflineNotifier.onOffline(Sync.appContext(), -1);
                    } catch (Throwable ignore) { }
                }
                cb.onResult(false, errJson(e));
            }
        }).start();
    }

    private static JSONObject read(HttpURLConnection conn) throws Exception {
        // Status 400 and above is read from the error stream, which may be null; the next line
        // turns that case into an empty body.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) in = new java.io.ByteArrayInputStream(new byte[0]);   // an error status with no body
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are joined without separators.
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        conn.disconnect();
        String s = sb.toString().trim();
        // Only text starting with "{" is parsed, and a malformed object throws to the caller's
        // failure path. Anything else, e.g. "[1]" or an empty body, is returned as {"raw": text}.
        if (s.startsWith("{")) return new JSONObject(s);
        return new JSONObject().put("raw", s);
    }

    private static JSONObject errJson(Exception e) {
        // A null message becomes the string "null".
        try { return new JSONObject().put("error", String.valueOf(e.getMessage())); }
        catch (Exception ex) { return new JSONObject(); }
    }
}
