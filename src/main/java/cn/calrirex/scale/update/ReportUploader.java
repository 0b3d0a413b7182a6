/*
 * Uploads a problem report as a multipart/form-data POST to /report/upload under the configured
 * API base. readImage loads an optional screenshot from a content URI into memory under a size
 * cap. upload then, on its own thread, writes the form fields through field, appends the image
 * part and closing boundary, and sends the buffered body. It then reads the status and the start
 * of the response. The result goes once to the Callback on that worker thread, so the caller must
 * post any UI work back.
 */
package cn.calrirex.scale.update;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 问题上报：以 multipart/form-data 上传分类、描述、诊断信息、设备信息及可选截图到
 * Store.apiBase() + /report/upload。
 */
public final class ReportUploader {

    private static final String TAG = "ReportUploader";

    /**
     * A null or blank base falls back to Store.DEFAULT_API_BASE, and trailing slashes are removed
     * before "/report/upload" is appended. A thrown error switches to a fixed address.
     */
    private static String base() {
        try {
            String base = cn.calrirex.scale.data.Store.apiBase();
            if (base == null || base.trim().isEmpty()) base = cn.calrirex.scale.data.Store.DEFAULT_API_BASE;
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            return base;
        } catch (Throwable t) {
            return "https://api.scale.example/hty-api";
        }
    }

    private ReportUploader() {}

    /** 拿 APP 当前版本（versionName + versionCode） */
    private static String appVer() {
        try {
            android.content.pm.PackageInfo p = cn.calrirex.scale.crash.HtyApp.ctx()
                    .getPackageManager().getPackageInfo(
                            cn.calrirex.scale.crash.HtyApp.ctx().getPackageName(), 0);
            return p.versionName + "(" + p.versionCode + ")";
        } catch (Exception e) { return "unknown"; }
    }

    /**
     * 读 URI 到 byte[]；超过 8MB 或读取失败返回 null。
     */
    public static byte[] readImage(android.content.Context ctx, android.net.Uri uri) {
        // A null stream from the resolver returns null, the same as a read failure.
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            // 8MB 上限防 OOM
            final long LIMIT = 8L * 1024 * 1024;
            // Reading stops when read returns -1 at end of stream, or 0.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > LIMIT) return null; // 超限放弃
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "readImage 失败: " + t);
            return null;
        }
    }

    /** 上报回调；全在工作线程触发，调用方需要 runOnUiThread 渲染 */
    public interface Callback {
        /**
         * ok is true only for a 2xx status; msg is short text meant for the user.
         */
        void onResult(boolean ok, String msg);
    }

    /**
     * 上传主方法，内部用 new Thread 避免阻塞 UI，回调在工作线程！
     *
     * @param ctx 上下文
     * @param category 分类
     * @param note 用户填的描述文本
     * @param diagJson 诊断 JSON 字符串
     * @param imgBytes 截图 byte[]（可 null）
     * @param imgExt 截图文件扩展名（null = ".jpg"）
     * @param callback 回调
     */
    public static void upload(android.content.Context ctx,
                              String category,
                              String note,
                              String diagJson,
                              byte[] imgBytes,
                              String imgExt,
                              Callback callback) {
        new Thread(() -> {
            // "----HtyBoundary" plus the 32 hex digits of a random UUID with dashes removed, which
            // makes a clash with field content unlikely.
            String boundary = "----HtyBoundary" + UUID.randomUUID().toString().replace("-", "");
            HttpURLConnection c = null;
            try {
                URL url = new URL(base() + "/report/upload");
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/126");
                // Chunked mode sends the body without a Content-Length header, although the whole
                // body is still built in memory first.
                c.setChunkedStreamingMode(16384);
                // 构造 multipart 字节缓存（图片 + 几个 form 字段）
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // form 字段，全 UTF-8
                field(bos, boundary, "category", category);
                // Fields go in a fixed order: category, note, diag, then device, sn and appVer. A
                // null value becomes an empty part.
                field(bos, boundary, "note", note);
                field(bos, boundary, "diag", diagJson);
                // device / sn / appVer 自动填
                field(bos, boundary, "device", Build.MODEL + " (" + Build.PRODUCT + ")");
                field(bos, boundary, "sn", cn.calrirex.scale.data.DeviceId.label(ctx));
                field(bos, boundary, "appVer", appVer());
                // 图片（可 null）
                if (imgBytes != null && imgBytes.length > 0) {
                    // For example "shot_" plus the current milliseconds plus ".jpg" when imgExt is
                    // null. The extension is used as given, so callers must include the dot.
                    String filename = "shot_" + System.currentTimeMillis() + (imgExt == null ? ".jpg" : imgExt);
                    // 图片 field header
                    bos.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                    bos.write(("Content-Disposition: form-data; name=\"file\"; filename=\""
                            + filename + "\"\r\n").getBytes("UTF-8"));
                    // Only the exact ".png" gives image/png. Null or any other extension,
                    // including ".PNG", is labelled image/jpeg.
                    bos.write(("Content-Type: image/" + (".png".equals(imgExt) ? "png" : "jpeg") + "\r\n\r\n").getBytes("UTF-8"));
                    bos.write(imgBytes);
                    bos.write("\r\n".getBytes("UTF-8"));
                }
                // closing boundary
                bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                // The finished buffer, ending in the closing boundary, is written in one call. The
                // stream closes before the response is read.
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bos.toByteArray());
                }
                // A status below 400 reads the normal stream; any other reads the error stream,
                // which may be null.
                int code = c.getResponseCode();
                String resp = "";
                // 读响应 body 简述
                try (java.io.InputStream is = (code < 400) ? c.getInputStream()
                        : c.getErrorStream()) {
                    if (is != null) {
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buf = new byte[2048];
                        // A single read of at most 2048 bytes, so only the start of a longer
                        // response is seen. "（含截图）" is added only if "imgUrl" appears within it.
                        int n = bis.read(buf);
                        if (n > 0) {
                            resp = new String(buf, 0, n, "UTF-8");
                        }
                    }
                }
                boolean ok = (code >= 200 && code < 300);
                String msg = ok
                        ? "上传成功" + (resp.contains("imgUrl") ? "（含截图）" : "")
                        : "HTTP " + code;
                if (callback != null) callback.onResult(ok, msg);
            } catch (Throwable t) {
                // Any error, including a malformed address or a timeout, reports false with the
                // exception's simple class name and message.
                Log.w(TAG, "upload 失败", t);
                if (callback != null) callback.onResult(false,
                        "上传失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
            } finally {
                // Runs on success and failure alike; c is null only if opening the connection
                // failed.
                if (c != null) c.disconnect();
            }
        }, "report-upload").start();
    }

    /**
     * Writes one text part: boundary line, Content-Disposition with the name, a blank line, the
     * UTF-8 value, then CRLF.
     */
    private static void field(ByteArrayOutputStream bos, String boundary, String name, String value)
            throws Exception {
        bos.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        bos.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        bos.write((value == null ? "" : value).getBytes("UTF-8"));
        bos.write("\r\n".getBytes("UTF-8"));
    }
}
