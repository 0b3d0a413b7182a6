/*
 * Keeps the scale's login data, settings and offline upload queue as static accessors over one
 * private SharedPreferences file, which init must open before any other call, since every accessor
 * reads the static sp. Most setters write with apply(), while every queue write uses commit(), so
 * the stored queue is on disk before the call returns. The queue is a JSON array string. enqueue
 * and removeFromQueue read it, change it and write it back under the class lock, and Sync takes
 * the same lock when it trims items after an upload round.
 */
package cn.calrirex.scale.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地持久化：登录信息、系统设置、离线待上传队列（SharedPreferences） */
public class Store {
    public static final String DEFAULT_API_BASE = "https://api.scale.example/hty-api/";

    private static final String SP = "hty_scale";
    /**
     * Null until init runs; any accessor called earlier fails with a NullPointerException.
     */
    private static SharedPreferences sp;

    public static void init(Context c) { sp = c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE); }

    public static String token() { return sp.getString("token", ""); }
    public static void token(String v) { sp.edit().putString("token", v).apply(); }

    public static String operator() { return sp.getString("operator", ""); }
    public static void operator(String v) { sp.edit().putString("operator", v).apply(); }
    public static int operatorId() { return sp.getInt("operatorId", 0); }
    public static void operatorId(int v) { sp.edit().putInt("operatorId", v).apply(); }
    public static String phone() { return sp.getString("phone", ""); }
    public static void phone(String v) { sp.edit().putString("phone", v).apply(); }

    /** 固定的紧急密码 */
    public static final String EMERGENCY_PWD = "CHANGE_ME";

    /** 固定的默认设置密码 */
    public static String settingsPwdFixed() { return "CHANGE_ME"; }
    /** 本地保存的设置密码（未修改过时为空） */
    public static String settingsPwd() { return sp.getString("settingsPwd", ""); }
    public static void settingsPwd(String v) { sp.edit().putString("settingsPwd", v).apply(); }
    /** 当前生效的设置密码：本地有值（至少 4 位）优先，否则取默认密码 */
    public static String settingsPwdEffective() {
        // A stored value counts only if it has at least 4 characters after trimming, e.g. "  ab "
        // gives the fixed default; a value that counts is returned untrimmed.
        String s = settingsPwd();
        return (s == null || s.trim().length() < 4) ? settingsPwdFixed() : s;
    }
    /** 设置密码是否仍为默认密码 */
    public static boolean settingsPwdIsDefault() {
        // Also true when the stored value is itself equal to the fixed default.
        return settingsPwdEffective().equals(settingsPwdFixed());
    }

    /** 是否使用内置通用账号 */
    public static boolean builtinAccount() { return sp.getBoolean("builtinAccount", false); }
    public static void builtinAccount(boolean v) { sp.edit().putBoolean("builtinAccount", v).apply(); }
    /** 当前绑定/选用的秤 ID（0 = 未绑定） */
    public static long scaleId() { return sp.getLong("scaleId", 0); }
    public static void scaleId(long v) { sp.edit().putLong("scaleId", v).apply(); }
    /** 当前绑定秤所属业务主体/场景名 */
    public static String subjectName() { return sp.getString("subjectName", ""); }
    public static void subjectName(String v) { sp.edit().putString("subjectName", v == null ? "" : v).apply(); }
    /** 当前绑定秤名称 */
    public static String scaleName() { return sp.getString("scaleName", ""); }
    public static void scaleName(String v) { sp.edit().putString("scaleName", v == null ? "" : v).apply(); }

    /** 紧急密码（返回固定值） */
    public static String emergencyPwd() { return EMERGENCY_PWD; }
    /** 校验紧急密码：去掉首尾空白后必须等于固定值 */
    public static boolean checkEmergencyPwd(String input) {
        String p = EMERGENCY_PWD;
        // Surrounding whitespace in the input is ignored, and null input is rejected rather than
        // throwing.
        return input != null && p.equals(input.trim());
    }

    public static String apiBase() { return sp.getString("apiBase", DEFAULT_API_BASE); }
    public static void apiBase(String v) { sp.edit().putString("apiBase", v).apply(); }

    public static boolean voiceOn() { return sp.getBoolean("voiceOn", true); }
    public static void voiceOn(boolean v) { sp.edit().putBoolean("voiceOn", v).apply(); }
    /**
     * 语音发音人：normal（默认）/ slow。
     * 旧值 xiaoyan/xiaofeng 在读取时自动映射为 normal/slow。
     */
    public static String ttsVoice() {
        // Values other than the two legacy names are returned as stored, without being checked
        // against normal or slow.
        String v = sp.getString("ttsVoice", "normal");
        if ("xiaoyan".equals(v))   return "normal";
        if ("xiaofeng".equals(v))  return "slow";
        return v;
    }
    public static void ttsVoice(String v) { sp.edit().putString("ttsVoice", v).apply(); }

    public static String settingsJson() { return sp.getString("settings", "{}"); }
    public static void settingsJson(String v) { sp.edit().putString("settings", v).apply(); }

    public static int configVer() { return sp.getInt("configVer", 0); }
    public static void configVer(int v) { sp.edit().putInt("configVer", v).apply(); }

    /** 串口参数 */
    public static String serialPath() { return sp.getString("serialPath", "/dev/ttyS4"); }
    public static void serialPath(String v) { sp.edit().putString("serialPath", v).apply(); }
    public static int serialBaud() { return sp.getInt("serialBaud", 9600); }
    public static void serialBaud(int v) { sp.edit().putInt("serialBaud", v).apply(); }

    // ====== 离线待上传队列（JSONArray 字符串存放） ======
    public static JSONArray queue() {
        // A missing key reads as "[]". A stored string that fails to parse also yields an empty
        // array, so the next write replaces it.
        try { return new JSONArray(sp.getString("queue", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    public static synchronized void enqueue(JSONObject item) {
        // The read, duplicate check and write all happen under the class lock, so two threads
        // enqueueing at once cannot both read the same array and lose one item.
        JSONArray q = queue();
        // A body whose clientId is already queued is not queued again.
        String id = item.optString("clientId");
        // An item with no clientId reads as an empty string here, skips the check and is always
        // appended.
        if (!id.isEmpty())
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o != null && id.equals(o.optString("clientId"))) return;
            }
        q.put(item);
        sp.edit().putString("queue", q.toString()).commit();
    }
    /**
     * A null array stores an empty queue; otherwise the whole stored array is replaced by q.
     */
    public static void setQueue(JSONArray q) { sp.edit().putString("queue", q == null ? "[]" : q.toString()).commit(); }
    public static void clearQueue() { sp.edit().putString("queue", "[]").commit(); }

    /** 从队列移除指定索引，其余原样保留 */
    public static synchronized void removeFromQueue(int index) {
        try {
            JSONArray q = queue();
            // An out-of-range index leaves the queue unchanged; a valid one shifts later items
            // down by one, e.g. removing 1 from [a,b,c] leaves [a,c].
            if (index < 0 || index >= q.length()) return;
            q.remove(index);
            sp.edit().putString("queue", q.toString()).commit();
        } catch (Exception ignore) { }
    }
}
