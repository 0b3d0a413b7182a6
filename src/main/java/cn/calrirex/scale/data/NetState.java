/*
 * Answers whether the active network claims internet capability. It also builds the long and short
 * notices shown when something was saved locally instead of uploaded, with what spliced in as the
 * name of the saved item.
 */
package cn.calrirex.scale.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * 网络状态与"离线保存"提示文案工具类：
 *   1) 检测是否有网络；
 *   2) 提供统一的弹窗 / Toast 文案，告知用户"当前无网络，已保存至本地，
 *      网络恢复后将自动上传，可在系统设置中查询"。
 */
public final class NetState {
    private NetState() {}

    /** 当前活动网络是否具备互联网能力 */
    public static boolean online(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts as online, matching the catch below. A missing
            // network or missing capabilities count as offline.
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return true;   // 取不到时按有网处理，避免误报
        }
    }

    /** 弹窗用长文案（统一口径，无网时保存说明） */
    public static String offlineHint(String what) {
        return "当前无网络，" + what + "已保存至本地，网络恢复后将自动上传，可在系统设置中查询。";
    }

    /** Toast 用短文案 */
    public static String offlineShort(String what) {
        return "⚠ 无网络 · " + what + "已存本地，恢复后自动上传";
    }
}
