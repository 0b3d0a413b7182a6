/*
 * 云端后台的替身（stand-in）：测试和本地启动 APP 用，不是真正的服务器。
 * 按 APP 在 src/main/java 下的调用方（net/Api、net/OfflineQueue、net/Sync、LoginActivity、
 * HomeActivity、OperatorActivity、WeighActivity、OrdersActivity、OrderWeighActivity、RecordsActivity、
 * ReportActivity、SystemSettingsActivity、tts/CloudTts、update/LogReporter、update/ReportUploader、
 * update/UpdateManager）的调用实现 /hty-api 下各接口；状态全在内存，
 * 由 classpath 上的 /backend/seed.json 初始化，每个回答都由当前状态和请求算出。
 * 只用 JDK（com.sun.net.httpserver）和 org.json。订单与保证金见 Orders.java。
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 云端后台替身：HTTP 接入 + 设备/配置/品类/工人/流水/日志/问题上报/语音各接口 */
public class StubServer {
    private static final String CTX = "/hty-api";
    private static final List<String> TYPES = Arrays.asList("计工", "销售", "收购", "订单");

    /** 登记过的秤（含未绑定）：sn, bound, scaleId, scaleNo, name, subjectName, password, initPassword… */
    public final List<JSONObject> scales = new CopyOnWriteArrayList<>();
    /** 已入库的流水（按到达顺序），每条带服务端 id、ts */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    /** 收到的客户端日志 /log/client */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** 收到的问题报告 /report/upload（文本字段 + id/ts/fileName/imgUrl/imgSize） */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** 订单与保证金流水（由 Orders 维护） */
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    public final List<JSONObject> deposits = new CopyOnWriteArrayList<>();
    public final List<JSONObject> categories = new CopyOnWriteArrayList<>();
    public final List<JSONObject> workers = new CopyOnWriteArrayList<>();
    /** 全局设置（/settings/all）；/settings/update 合并 patch 并 configVer+1 */
    public volatile JSONObject settings;
    /** /hty/apk/version.json 的内容（原样返回，无信封）；url 指向本替身提供的 APK */
    public volatile JSONObject version;

    private final Orders orderOps = new Orders(this);
    private HttpServer http;
    private ExecutorService pool;
    private byte[] payQrPng;
    private int recordSeq, reportSeq;

    /** 拒绝：code 非 0 + 中文 msg */
    static class Refused extends RuntimeException {
        final int code;
        Refused(String msg) { this(1, msg); }
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    /** 一个回答：HTTP 状态、类型、字节 */
    private static class Reply {
        final int status; final String type; final byte[] bytes;
        Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    /** 启动替身（port 0 = 任意空闲端口），只绑定 127.0.0.1 */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext(CTX, s::handle);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        try { s.load(); } catch (Exception e) { throw new IOException("seed.json 读取失败：" + e, e); }
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port() + CTX + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** 按单号取订单（无则 null） */
    public JSONObject order(String no) { return orderOps.find(no); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("云端后台替身已启动：" + s.base());
        Thread.currentThread().join();
    }

    // ───────────── 初始数据 ─────────────

    private void load() throws Exception {
        String text;
        try (InputStream in = StubServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IOException("classpath 上没有 /backend/seed.json");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        text = text.replace("${TODAY}", today()).replace("${BASE}", base());
        JSONObject seed = new JSONObject(text);
        addAll(scales, seed.getJSONArray("scales"));
        addAll(categories, seed.getJSONArray("categories"));
        addAll(workers, seed.getJSONArray("workers"));
        settings = seed.getJSONObject("settings");
        version = seed.getJSONObject("version");
        orderOps.load(seed.getJSONArray("orders"));
        payQrPng = png(96);
    }

    private static void addAll(List<JSONObject> to, JSONArray from) {
        for (int i = 0; i < from.length(); i++) to.add(from.optJSONObject(i));
    }

    static String today() { return LocalDate.now().toString(); }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** 第一台已绑定秤的企业名（抢单后记为指定方） */
    String company() {
        for (JSONObject sc : scales) if (sc.optBoolean("bound", false)) return sc.optString("subjectName", "");
        return "";
    }

    // ───────────── HTTP 接入 ─────────────

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().substring(CTX.length());
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) { r = route(ex.getRequestMethod(), path, q, body, ex.getRequestHeaders()); }
        } catch (Refused e) {
            r = envelope(e.code == 404 ? 404 : 200, e.code, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            r = envelope(500, 500, "服务器内部错误：" + e.getMessage(), null);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.bytes.length == 0 ? -1 : r.bytes.length);
        if (r.bytes.length > 0) ex.getResponseBody().write(r.bytes);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body, Headers h) throws Exception {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (post && path.startsWith("/orders/")) return ok(orderOps.post(path.substring(8), json(body)));
        if (get && path.startsWith("/orders/detail/")) return ok(orderOps.need(path.substring(15)));
        if (get && path.startsWith("/hty/apk/") && path.endsWith(".apk")) {
            if (!version.optString("url", "").equals(base() + path.substring(1))) throw new Refused(404, "安装包不存在");
            return new Reply(200, "application/vnd.android.package-archive", apk());
        }
        switch (method + " " + path) {
            case "POST /scale/autoRegister": return ok(autoRegister(json(body)));
            case "POST /scale/login": return ok(login(json(body)));
            case "POST /scales/heartbeat": return ok(heartbeat(json(body)));
            case "GET /settings/all": return ok(settings);
            case "POST /settings/update": return ok(updateSettings(json(body)));
            case "POST /auth/smsCode": return ok(smsCode(json(body)));
            case "GET /hty/apk/version.json":
                return new Reply(200, "application/json; charset=utf-8", version.toString().getBytes(StandardCharsets.UTF_8));
            case "GET /static/payqr.png": return new Reply(200, "image/png", payQrPng);
            case "GET /categories/list": return ok(new JSONArray(categories));
            case "GET /hr/workers": return ok(new JSONArray(workers));
            case "POST /records/add": return ok(addRecord(json(body)));
            case "GET /records/today": return ok(todayRecords());
            case "GET /records/query": return ok(queryRecords(q));
            case "GET /orders/list": return ok(new JSONArray(orders));
            case "GET /deposits/logs": return ok(orderOps.logs(q.getOrDefault("orderId", "")));
            case "POST /deposits/settle": return ok(orderOps.settle(json(body)));
            case "POST /log/client": return ok(clientLog(json(body)));
            case "POST /report/upload": return ok(upload(h, body));
            case "GET /tts/status": return ok(new JSONObject().put("ready", true));
            case "POST /tts/speak":
                try { return new Reply(200, "audio/wav", speak(json(body))); }
                catch (Refused e) { return envelope(400, e.code, e.getMessage(), null); }   // 不是音频：非 200
            default: throw new Refused(404, "接口不存在：" + method + " " + path);
        }
    }

    private static Reply ok(Object data) throws Exception { return envelope(200, 0, "ok", data); }

    private static Reply envelope(int status, int code, String msg, Object data) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? JSONObject.NULL : data);
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JSONObject();
        try { return new JSONObject(s); }
        catch (Exception e) { throw new Refused("请求体不是合法的 JSON"); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ───────────── 设备、登录、配置 ─────────────

    private JSONObject findScale(String sn) {
        for (JSONObject sc : scales) if (sc.optString("sn").equals(sn)) return sc;
        return null;
    }

    private JSONObject autoRegister(JSONObject b) throws Exception {
        String sn = b.optString("sn", "").trim();
        if (sn.isEmpty()) throw new Refused("缺少设备序列号 sn");
        JSONObject sc = findScale(sn);
        boolean isNew = sc == null;
        if (isNew) {
            sc = new JSONObject().put("sn", sn).put("bound", false);
            scales.add(sc);
        }
        for (String k : new String[]{"model", "brand", "appVersion", "agent"}) if (b.has(k)) sc.put(k, b.optString(k));
        boolean bound = sc.optBoolean("bound", false);
        JSONObject d = new JSONObject().put("isNew", isNew).put("bound", bound)
                .put("scaleNo", sc.optString("scaleNo", "")).put("subjectName", sc.optString("subjectName", ""))
                .put("suspectDuplicate", suspectDuplicate(sn));
        if (bound) d.put("msg", "本秤已绑定：" + sc.optString("subjectName", ""));
        else d.put("msg", isNew ? "新设备已登记，等待管理员在后台按 SN 绑定企业" : "本秤尚未绑定企业，请联系管理员进行设备注册");
        return d;
    }

    /** 另一台已登记设备的 SN 与之等长且只差一个字符 */
    private boolean suspectDuplicate(String sn) {
        for (JSONObject sc : scales) {
            String o = sc.optString("sn");
            if (o.equals(sn) || o.length() != sn.length()) continue;
            int diff = 0;
            for (int i = 0; i < sn.length(); i++) if (sn.charAt(i) != o.charAt(i)) diff++;
            if (diff == 1) return true;
        }
        return false;
    }

    private JSONObject login(JSONObject b) throws Exception {
        JSONObject sc = findScale(b.optString("sn", "").trim());
        if (sc == null) throw new Refused("设备未登记，请先联网登记本机 SN");
        if (!sc.optBoolean("bound", false)) throw new Refused("本秤尚未绑定企业，请联系管理员");
        String pwd = b.optString("password", "");
        if (!pwd.equals(sc.optString("password"))) throw new Refused("设备密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        sc.put("token", token);
        return new JSONObject().put("token", token).put("name", sc.optString("name", ""))
                .put("scaleId", sc.optLong("scaleId", 0))
                .put("pwdIsDefault", pwd.equals(sc.optString("initPassword")));
    }

    private JSONObject heartbeat(JSONObject b) throws Exception {
        String no = b.optString("scaleNo", "");
        if (scales.stream().noneMatch(sc -> no.equals(sc.optString("scaleNo")))) throw new Refused("秤号未登记：" + no);
        return new JSONObject().put("scaleNo", no).put("settings", settings);
    }

    private JSONObject updateSettings(JSONObject b) throws Exception {
        JSONObject patch = b.optJSONObject("patch");
        if (patch == null) throw new Refused("缺少 patch（要修改的设置项）");
        int ver = settings.optInt("configVer", 0);
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) { String k = keys.next(); settings.put(k, patch.get(k)); }
        settings.put("configVer", ver + 1);
        return settings;
    }

    private JSONObject smsCode(JSONObject b) throws Exception {
        String phone = b.optString("phone", "");
        if (!phone.matches("1\\d{10}")) throw new Refused("手机号格式不正确");
        return new JSONObject().put("phone", phone).put("scene", b.optString("scene", ""));
    }

    // ───────────── 流水 ─────────────

    private JSONObject addRecord(JSONObject b) throws Exception {
        String type = b.optString("type", "");
        if (!TYPES.contains(type)) throw new Refused("记录类型无效：" + type);
        String cid = b.optString("clientId", "");
        if (!cid.isEmpty()) for (JSONObject r : records) if (cid.equals(r.optString("clientId"))) return r;
        JSONObject r = new JSONObject(b.toString());
        r.put("id", ++recordSeq).put("ts", now());
        records.add(r);
        return r;
    }

    /** 当天流水，新的在前 */
    private JSONArray todayRecords() {
        JSONArray a = new JSONArray();
        String day = today();
        for (int i = records.size() - 1; i >= 0; i--)
            if (records.get(i).optString("ts").startsWith(day)) a.put(records.get(i));
        return a;
    }

    /** qr / orderId 精确匹配，from（日期或日期时间）与 ts 比较，limit 封顶，新的在前 */
    private JSONArray queryRecords(Map<String, String> q) {
        String qr = q.getOrDefault("qr", ""), oid = q.getOrDefault("orderId", "");
        String from = q.getOrDefault("from", "").trim();
        if (from.length() == 10) from += " 00:00:00";
        int limit = Integer.MAX_VALUE;
        String l = q.getOrDefault("limit", "");
        if (!l.isEmpty()) {
            try { limit = Integer.parseInt(l.trim()); } catch (NumberFormatException e) { throw new Refused("limit 须为整数"); }
        }
        JSONArray a = new JSONArray();
        for (int i = records.size() - 1; i >= 0 && a.length() < limit; i--) {
            JSONObject r = records.get(i);
            if (!qr.isEmpty() && !qr.equals(r.optString("qr"))) continue;
            if (!oid.isEmpty() && !oid.equals(r.optString("orderId"))) continue;
            if (!from.isEmpty() && r.optString("ts").compareTo(from) < 0) continue;
            a.put(r);
        }
        return a;
    }

    // ───────────── 日志、问题报告、语音 ─────────────

    private JSONObject clientLog(JSONObject b) throws Exception {
        logs.add(b);
        System.out.println("[client-log] " + b.optString("ts") + " " + b.optString("level") + " "
                + b.optString("tag") + "：" + b.optString("msg") + "（" + b.optString("device") + " " + b.optString("appVer") + "）");
        return new JSONObject().put("received", logs.size());
    }

    /** 解析 multipart/form-data：文本字段入报告，有 file 部分时给回 imgUrl */
    private JSONObject upload(Headers h, byte[] body) throws Exception {
        String ct = h.getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (ct == null || !ct.startsWith("multipart/form-data") || !bm.find())
            throw new Refused("请以 multipart/form-data 上传");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        JSONObject rep = new JSONObject();
        byte[] file = null; String fileName = null;
        int parts = 0;
        int pos = indexOf(body, delim, 0);
        if (pos >= 0) pos += delim.length;
        while (pos >= 0 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int hs = pos + 2;                                   // 跳过分隔行的 CRLF
            int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
            if (he < 0) break;
            int end = indexOf(body, next, he + 4);
            if (end < 0) throw new Refused("multipart 内容不完整");
            String head = new String(body, hs, he - hs, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, he + 4, end);
            String name = headerParam(head, "name"), fname = headerParam(head, "filename");
            if (fname != null) {
                file = content; fileName = fname;
            } else if (name != null) {
                rep.put(name, new String(content, StandardCharsets.UTF_8));
            }
            parts++;
            pos = end + next.length;
        }
        if (parts == 0) throw new Refused("上传内容为空");
        int id = ++reportSeq;
        rep.put("id", id).put("ts", now());
        JSONObject d = new JSONObject().put("id", id);
        if (file != null && file.length > 0) {
            int dot = fileName.lastIndexOf('.');
            String key = id + (dot >= 0 ? fileName.substring(dot) : ".jpg");
            String url = base() + "report/img/" + key;
            rep.put("fileName", fileName).put("imgSize", file.length).put("imgUrl", url);
            d.put("imgUrl", url);
        }
        reports.add(rep);
        System.out.println("[report] #" + id + " " + rep.optString("category") + "：" + rep.optString("note")
                + (file != null ? "（附图 " + file.length + " 字节）" : ""));
        return d;
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** 一段 WAV（16 kHz 单声道 16 位）：0.2 秒 + 每字 0.1 秒的提示音，长度随字数 */
    private static byte[] speak(JSONObject b) {
        String text = b.optString("text", "").trim();
        if (text.isEmpty()) throw new Refused("播报文本为空");
        int rate = 16000, n = rate / 5 + text.codePointCount(0, text.length()) * rate / 10;
        ByteBuffer w = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        w.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        w.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) w.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 3000));
        return w.array();
    }

    // ───────────── 生成的静态文件 ─────────────

    /** 收款码占位图：size×size 灰度 PNG，方格图案 */
    private static byte[] png(int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(((x / 8 + y / 8) % 2 == 0) ? 0 : 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 0)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t); out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** 安装包占位：一个 zip（PK…），内含版本说明 */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nCreated-By: hty-api stand-in\r\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("assets/version.json"));
            zip.write(version.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }
}
