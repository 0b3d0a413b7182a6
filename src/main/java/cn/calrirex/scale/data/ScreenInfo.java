/*
 * Gathers display and device facts for one Activity into an ordered map and renders them as a
 * multi-line description or a one-line log summary. collect is the only source: describe and brief
 * just read its keys, so a key added or renamed there must be matched in both. realMetrics,
 * safeInsets, the refresh rate and the cutout check catch failures and fall back to null, -1 or a
 * fallback text. A null Activity gives an empty map, which both renderers check for.
 */
package cn.calrirex.scale.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 屏幕信息采集（用于故障排查 / 适配）。
 *
 * 采集项：
 *   物理分辨率  — getRealMetrics（含状态栏/导航栏）
 *   应用窗口    — getDisplayMetrics（已扣状态栏/导航栏）
 *   density / densityDpi — 像素密度，dp↔px 换算基准
 *   fontScale   — 用户字体缩放
 *   dpW / dpH   — 物理分辨率 ÷ density
 *   safeDpW/H   — 扣掉状态栏 + 刘海/挖孔 + 导航栏后的可用区（API30+ WindowInsets）
 *   cutout      — 是否有异形/刘海（按 insets 粗判）
 *   landscape   — 是否横屏
 *   refresh     — 刷新率
 *   model / android — 机型、版本 / API
 */
public final class ScreenInfo {
    private ScreenInfo() {}

    private static DisplayMetrics appMetrics(Context c) {
        return c.getResources().getDisplayMetrics();
    }

    /**
     * Returns null rather than a half-filled metrics object when the real size cannot be read, and
     * collect then uses the app window size.
     */
    private static DisplayMetrics realMetrics(Activity a) {
        DisplayMetrics m = new DisplayMetrics();
        try {
            a.getWindowManager().getDefaultDisplay().getRealMetrics(m);
            return m;
        } catch (Throwable ignored) { return null; }
    }

    /** 安全区（状态栏 + 刘海/异形 + 导航栏）— 仅 API30+，低版本或取不到时返回 null */
    private static Insets safeInsets(Activity a) {
        try {
            // getInsetsIgnoringVisibility and WindowInsets.Type exist only from API 30 (R), so
            // older devices get null and collect omits the safe keys.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                android.view.WindowInsets wi = a.getWindow().getDecorView().getRootWindowInsets();
                if (wi == null) return null;
                boolean land = a.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                // 横屏：忽略可见性取 insets；竖屏：取当前可见的 insets
                if (land) {
                    // In landscape the bars may be hidden, so insets are taken as if they were
                    // shown. In portrait, bars that are hidden contribute zero.
                    return wi.getInsetsIgnoringVisibility(
                            android.view.WindowInsets.Type.systemBars()
                          | android.view.WindowInsets.Type.displayCutout());
                }
                return wi.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 统一采集：返回有序的 key→value（供 describe / brief 复用）。
     *
     *  约定：
     *    physW/physH  = 物理分辨率（px，状态栏/导航栏也算进去），长边在前
     *    appW/appH    = App 可用窗口（px，已扣状态栏/导航栏），长边在前
     *    dpW/dpH      = 物理分辨率 ÷ density
     *    safeDpW/H    = 扣状态栏+刘海/异形+导航栏后的安全区 dp（WindowInsets，API30+）
     */
    public static Map<String, String> collect(Activity a) {
        Map<String, String> m = new LinkedHashMap<>();
        if (a == null) return m;
        DisplayMetrics app  = appMetrics(a);
        DisplayMetrics real = realMetrics(a);

        // 物理分辨率（含状态栏/导航栏，≈ 设备出厂标称分辨率）
        int physW = (real != null && real.widthPixels > 0) ? Math.max(real.widthPixels, real.heightPixels)
                                                            : Math.max(app.widthPixels, app.heightPixels);
        // Both sizes are ordered long side first whatever the rotation. A real width of 0 or
        // missing real metrics falls back to the app window. Example: real 1080 × 2400 gives physW
        // 2400 and physH 1080.
        int physH = (real != null && real.widthPixels > 0) ? Math.min(real.widthPixels, real.heightPixels)
                                                            : Math.min(app.widthPixels, app.heightPixels);
        m.put("physW", String.valueOf(physW));
        m.put("physH", String.valueOf(physH));

        // App 可用窗口（px，已扣状态栏/导航栏）
        int appW = Math.max(app.widthPixels, app.heightPixels);
        int appH = Math.min(app.widthPixels, app.heightPixels);
        m.put("appW", String.valueOf(appW));
        m.put("appH", String.valueOf(appH));

        m.put("density",   String.valueOf(round2(app.density)));
        m.put("densityDpi", String.valueOf(app.densityDpi));
        // fontScale is recovered as scaledDensity / density, e.g. 3.30 / 2.75 = 1.20. A
        // non-positive scaledDensity reports 1.00.
        m.put("fontScale", String.valueOf(round2(app.scaledDensity > 0 ? app.scaledDensity / app.density : 1f)));

        // ★ 布局 dp（物理分辨率 ÷ density）
        int dpW = physW > 0 ? Math.round(physW / (app.density > 0 ? app.density : 1)) : -1;
        // Divides the long-side-first physical size by density, with 1 standing in for a density
        // of 0. Example: 2400 and 1080 px at 2.75 give round(872.7) = 873 and round(392.7) = 393.
        // A zero size gives -1.
        int dpH = physH > 0 ? Math.round(physH / (app.density > 0 ? app.density : 1)) : -1;
        m.put("dpW", String.valueOf(dpW));
        m.put("dpH", String.valueOf(dpH));

        // ★ 安全区 dp（扣状态栏 + 刘海/异形 + 导航栏 · API30+）
        Insets ins = safeInsets(a);
        // Orientation is read with the same test safeInsets uses, and it decides which dp side is
        // the width.
        boolean land = a.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Without insets (below API 30 or on failure) none of the safe keys are written.
        if (ins != null) {
            m.put("safeTop",    String.valueOf(ins.top));
            m.put("safeBottom", String.valueOf(ins.bottom));
            m.put("safeLeft",   String.valueOf(ins.left));
            m.put("safeRight",  String.valueOf(ins.right));
            // 理论安全区 dp（物理尺寸扣四边 insets ÷ density）。dpW is the long side, so in portrait
            // the width is dpH and the height dpW.
            int sideW = land ? dpW : dpH, sideH = land ? dpH : dpW;
            // Example, portrait at density 2.75: sideW is dpH 393, back to 1080.75 px, and with
            // left and right insets of 0 it stays round(393.0) = 393.
            int safeDpW = sideW > 0 ? Math.round((sideW * app.density - ins.left - ins.right) / (app.density > 0 ? app.density : 1)) : -1;
            // Rebuilds px from the rounded dp, subtracts the insets and converts back. Example:
            // a height of 393 dp at density 2.75 is 1080.75 px. With top 80 and bottom 0 that
            // gives round(363.9) = 364.
            int safeDpH = sideH > 0 ? Math.round((sideH * app.density - ins.top  - ins.bottom) / (app.density > 0 ? app.density : 1)) : -1;
            m.put("safeDpW", String.valueOf(safeDpW));
            m.put("safeDpH", String.valueOf(safeDpH));
        }

        m.put("landscape", String.valueOf(land));
        // 刷新率
        try { m.put("refresh", String.valueOf(Math.round(a.getWindowManager()
                .getDefaultDisplay().getRefreshRate()))); } catch (Throwable ig) { m.put("refresh", "-1"); }

        // Build fields may be null, so safe() substitutes a dash.
        m.put("model",   safe(android.os.Build.MANUFACTURER) + " " + safe(android.os.Build.MODEL));
        m.put("android", safe(android.os.Build.VERSION.RELEASE) + " (API " + android.os.Build.VERSION.SDK_INT + ")");

        // 粗判是否有刘海/挖孔（系统报告的 DisplayCutout；状态栏、导航栏不算）
        try {
            android.view.WindowInsets wi = a.getWindow().getDecorView().getRootWindowInsets();
            // Only reports whether the platform gives a DisplayCutout object. A null root-insets
            // gives the not-obtained text, not an error.
            boolean hasCutout = (wi != null && wi.getDisplayCutout() != null);
            m.put("cutout", hasCutout ? "有" : "无/未取到");
        } catch (Throwable ig) { m.put("cutout", "未知"); }

        return m;
    }

    /** 多行描述 */
    public static String describe(Activity a) {
        Map<String, String> m = collect(a);
        if (m.isEmpty()) return "屏幕信息读取失败";
        StringBuilder sb = new StringBuilder();
        // Keys collect did not write, such as the safe ones when no insets were found, come back
        // null and are appended as the text null. landscape is the raw boolean, put directly
        // before the word landscape.
        sb.append("物理分辨率 ").append(m.get("physW")).append(" × ").append(m.get("physH")).append(" px\n")
          .append("密度 ").append(m.get("densityDpi")).append(" dpi（density=").append(m.get("density"))
          .append("，字体缩放 ").append(m.get("fontScale")).append("）\n")
          .append("布局尺寸 ").append(m.get("dpW")).append(" × ").append(m.get("dpH")).append(" dp\n")
          .append("可用区 ").append(m.get("safeDpW")).append(" × ").append(m.get("safeDpH"))
          .append(" dp（状态栏 ").append(m.get("safeTop")).append("px）\n")
          .append("应用窗口 ").append(m.get("appW")).append(" × ").append(m.get("appH")).append(" px\n")
          .append(m.get("model")).append(" · Android ").append(m.get("android"))
          .append(" · ").append(m.get("landscape")).append("landscape · ").append(m.get("refresh")).append("Hz");
        return sb.toString();
    }

    /** 一行紧凑描述 — 用于日志输出，便于 grep 对比各设备 */
    public static String brief(Activity a) {
        Map<String, String> m = collect(a);
        if (m.isEmpty()) return "screen:collect-failed";
        // Same fields as describe in pipe-separated form, with cutout added and the safe-area px
        // values left out.
        return "screen: " + m.get("model")
                + " | 物理 " + m.get("physW") + "x" + m.get("physH") + "px"
                + " | 窗口 " + m.get("appW") + "x" + m.get("appH") + "px"
                + " | 布局 " + m.get("dpW") + "x" + m.get("dpH") + "dp"
                + " | 可用 " + m.get("safeDpW") + "x" + m.get("safeDpH") + "dp"
                + " | " + m.get("densityDpi") + "dpi(d=" + m.get("density")
                + ",fs=" + m.get("fontScale") + ")"
                + " | cutout=" + m.get("cutout")
                + " | " + m.get("landscape")
                + " | " + m.get("refresh") + "Hz"
                + " | " + m.get("android");
    }

    private static String safe(String s) { return s == null ? "-" : s; }
    private static String round2(float f) {
        // Locale.US forces a dot decimal separator, so 2.75 never prints as 2,75 under a comma
        // locale.
        try { return String.format(Locale.US, "%.2f", f); } catch (Throwable t) { return String.valueOf(f); }
    }
}
