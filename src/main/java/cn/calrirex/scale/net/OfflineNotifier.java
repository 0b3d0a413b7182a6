/*
 * Announces network loss and recovery. Speech goes through whichever BaseActivity is in front, and
 * a loss also shows a dialog on the foreground Activity. Pages register themselves through attach
 * and detach, which keep only a weak reference, so the notifier never keeps a closed page alive.
 * Speech and the loss dialog are posted to the main thread, so callers may be on any thread.
 */
package cn.calrirex.scale.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.calrirex.scale.BaseActivity;
import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

import java.lang.ref.WeakReference;

/**
 * 断网 / 网络恢复 的提示统一管理。
 *
 * <h3>播报语</h3>
 * <ul>
 *   <li>断网：「网络已断开，数据将保存至本地，网络恢复后自动上传」（另有弹窗）</li>
 *   <li>恢复：「网络已恢复，本地数据正在自动上传」（仅语音）</li>
 * </ul>
 *
 * <p>线程：调用可来自任意线程，界面操作统一 {@code post} 到主线程。</p>
 */
public final class OfflineNotifier {

    private static final String TAG = "OfflineNotifier";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static final String OFFLINE_SPEECH  = "网络已断开，数据将保存至本地，网络恢复后自动上传";
    public static final String BACKONLINE_SPEECH = "网络已恢复，本地数据正在自动上传";

    private OfflineNotifier() { }

    // ===================== 网络事件入口 =====================

    /**
     * 断网时调用：立即语音播报 +（前台有 Activity 时）延迟弹窗提示。
     * pendingCount &gt; 0 时弹窗里显示待上传条数。
     */
    public static void onOffline(Context ctx, int pendingCount) {
        speak(OFFLINE_SPEECH);
        // The Activity is taken at call time; if none is registered or it is finishing, only
        // speech happens.
        Activity act = topActivity(ctx);
        if (act == null) return; // 无前台 Activity → 只播报，不弹窗
        // Because the speech task was posted first, it runs before the dialog. The page is checked
        // again since it may have closed during the 600 ms wait.
        MAIN.postDelayed(() -> {
            if (act.isFinishing()) return;
            try {
                AlertDialog d = new AlertDialog.Builder(act)
                        .setTitle("网络已断开")
                        .setMessage(buildOfflineText(pendingCount))
                        .setPositiveButton("知道了", null)
                        .setCancelable(false)
                        .create();
                // Button styling is done in the show listener because getButton returns null
                // before the dialog is shown; any failure there is ignored.
                d.setOnShowListener(di -> {
                    try {
                        // 按钮主色
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF116045);
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(17);
                    } catch (Throwable ignore) { }
                });
                d.show();
            } catch (Throwable t) {
                Log.w(TAG, "离线弹窗失败: " + t.getMessage());
            }
        }, 600);
    }

    /** 恢复时调用：仅语音播报，不弹窗。 */
    public static void onBackOnline(Context ctx, int pendingCount) {
        // ctx and pendingCount are not used.
        speak(BACKONLINE_SPEECH);
    }

    /** 构造断网弹窗文案 */
    private static String buildOfflineText(int pending) {
        StringBuilder sb = new StringBuilder();
        sb.append("网络已断开，可以继续称重。\n\n");
        sb.append("称重数据会保存在本机，网络恢复后**自动上传**，不会丢失。\n");
        // Only a positive count is shown, e.g. 3 gives "当前本地待上传：3 条"; 0, or the -1 passed from
        // Api, gives the no-data line.
        if (pending > 0) {
            sb.append("\n当前本地待上传：").append(pending).append(" 条");
        } else {
            sb.append("\n当前本地没有待上传数据");
        }
        sb.append("\n\n可到「系统设置」查看本地数据。");
        return sb.toString();
    }

    // ===================== 设施 =====================

    /** 播报：尝试 BaseActivity.speak；若当前前台不是 BaseActivity，忽略。 */
    private static void speak(String text) {
        try {
            // The front page is looked up when the posted task runs on the main thread, not when
            // speak is called. If that page is not a BaseActivity, the text is dropped.
            MAIN.post(() -> {
                try {
                    Activity top = topActivity(null);
                    if (top instanceof BaseActivity) {
                        ((BaseActivity) top).speak(text);
                    }
                } catch (Throwable ignore) { }
            });
        } catch (Throwable ignore) { }
    }

    // ===================== 前台 Activity 追踪（弹窗用） =====================
    // 弹窗需要 Activity context，网络回调里拿不到，故由页面通过 attach/detach 登记前台 Activity。
    private static volatile WeakReference<Activity> foreground = new WeakReference<>(null);

    /** 登记当前前台 Activity */
    public static void attach(Activity a) { foreground = new WeakReference<>(a); }
    public static void detach(Activity a) {
        Activity cur = foreground.get();
        // Clears only when the leaving page is the registered one, so a late detach from an older
        // page does not erase a newer attach; e.g. attach A, attach B, detach A keeps B.
        if (cur == a) foreground = new WeakReference<>(null);
    }

    private static Activity topActivity(Context ctx) {
        // ctx is not used, and a registered page that is finishing counts as none.
        Activity a = foreground.get();
        if (a != null && !a.isFinishing()) return a;
        return null;
    }

    // ===================== 离线说明弹窗 =====================

    /** 弹一个「离线数据说明」对话框：本地待上传条数、网络恢复后自动上传。 */
    public static void showOfflineHelp(Activity a) {
        // Builds and shows the dialog directly, so it has to be called on the main thread.
        // Failures are reported through LogReporter.event rather than thrown.
        try {
            new AlertDialog.Builder(a)
                    .setTitle("离线数据说明")
                    .setMessage(buildOfflineText(Store.queue() == null ? 0 : Store.queue().length()))
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable t) {
            LogReporter.event("offline", "离线说明弹窗失败 " + t.getMessage());
        }
    }
}
