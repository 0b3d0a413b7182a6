/*
 * Builds device identifiers from whichever platform source answers first. get tries IMEI or MEID
 * (only with phone-state permission), then Build.getSerial, then ANDROID_ID, and tags the first
 * two with IMEI: or SN: prefixes that label strips off again. serialNo tries Build.getSerial, then
 * system properties read by reflection, then ANDROID_ID, filtering the first two through
 * isRealSerial. Each source sits in its own catch, so a missing permission or API moves on to the
 * next one, and an empty string means none answered.
 */
package cn.calrirex.scale.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备唯一标识：IMEI/MEID/SN/ANDROID_ID。可判断是否"未知设备"。
 */
public final class DeviceId {
    private DeviceId() {}

    /** 展示用文案（按来源带简短前缀） */
    public static String label(Context c) {
        String id = get(c);
        if (id == null || id.isEmpty()) return "未知设备";
        // substring(5) drops the five-character IMEI: prefix. An unprefixed value from get can
        // only be an ANDROID_ID.
        if (id.startsWith("IMEI:")) return "IMEI " + id.substring(5);
        if (id.startsWith("SN:")) return "SN " + id.substring(3);
        return "AndroidID " + id;
    }

    /** 取设备唯一码：IMEI/MEID（SIM）> SN > ANDROID_ID；取不到时返回空串 */
    public static String get(Context c) {
        // 1. IMEI / MEID
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && c.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                String id = tm.getImei();  // GSM/SIM
                if (id == null || id.isEmpty()) id = tm.getMeid();  // CDMA
                // An all-zero value is treated as no identifier and falls through to the serial.
                if (id != null && !id.isEmpty() && !id.matches("^0+$")) return "IMEI:" + id;
            }
        } catch (Throwable ignored) {}
        // 2. 序列号 SN
        try {
            String sn = Build.getSerial();
            if (sn != null && !sn.isEmpty() && !"unknown".equals(sn)) return "SN:" + sn;
        } catch (Throwable ignored) {}
        // 3. ANDROID_ID
        try {
            String aid = Settings.Secure.getString(
                    c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Returned without a prefix, which is how label recognises it.
            if (aid != null && !aid.isEmpty()) return aid;
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * 整机序列号：优先 Build.getSerial，其次系统属性，最后 ANDROID_ID 兜底；
     * 与上方 {@link #get} 的"设备去重 id"不同。
     */
    public static String serialNo(Context c) {
        // 1. Build.getSerial（需要相应权限）
        try {
            String sn = Build.getSerial();
            if (isRealSerial(sn)) return sn;
        } catch (Throwable ignored) {}
        // 2. System 属性兜底（反射 android.os.SystemProperties）
        String[] keys = {"ro.serialno", "ro.boot.serialno", "ro.serialno.boot", "ro.build.serialno"};
        for (String k : keys) {
            String v = sysProp(k);
            if (isRealSerial(v)) return v;
        }
        // 3. 兜底（非正式仪器序号）
        try {
            String aid = Settings.Secure.getString(
                    c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid != null && !aid.isEmpty()) return aid;
        } catch (Throwable ignored) {}
        return "";
    }

    private static String sysProp(String key) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            // SystemProperties.get is static, hence the null receiver. Any reflection failure
            // yields an empty string, which isRealSerial rejects.
            Object v = sp.getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable e) {
            return "";
        }
    }

    /** 校验是否像整机序列号。
     *  拒绝空串、过短（少于 6 位）、unknown、0123456789ABCDEF 以及全零串。 */
    public static boolean isRealSerial(String s) {
        if (s == null) return false;
        s = s.trim();
        // Trims first, so "  12345 " becomes 5 characters and is rejected.
        if (s.isEmpty() || s.length() < 6) return false;
        // 明确无效占位
        if ("unknown".equalsIgnoreCase(s)) return false;
        if ("0123456789ABCDEF".equals(s)) return false;
        // 全零串
        if (s.matches("^0+$")) return false;
        return true;
    }

    /** 给 UI 展示用（取不到时提示检查权限）*/
    public static String serialLabel(Context c) {
        String sn = serialNo(c);
        // Checked again because serialNo can end with an ANDROID_ID or an empty string. Only a
        // value that passes the filter gets the SN prefix.
        if (isRealSerial(sn)) return "SN " + sn;
        return "SN未知（请检查权限）";
    }
}
