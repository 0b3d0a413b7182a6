/*
 * Shows a full-screen dialog that guards settings behind a password typed on a password-mode
 * NumpadView. Confirming calls verify, which compares the trimmed input with
 * Store.settingsPwdEffective() at that moment. Only an exact match dismisses the dialog and runs
 * onPassed, while empty input, a missing password or a mismatch keep it open with a new title.
 * Each outcome is logged through LogReporter.
 */
package cn.calrirex.scale.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.update.LogReporter;

public class PwdGateDialog {
    public static void show(final Activity act, final Runnable onPassed) {
        final Dialog dlg = new Dialog(act,
            android.R.style.Theme_DeviceDefault_NoActionBar);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        final LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xB2071A12);
        // Read here only to size the hint, for example a 6-character password gives "请输入 6 位设置密码";
        // verify reads it again on confirm.
        final String s = Store.settingsPwdEffective();
        final TextView title = new TextView(act);
        title.setText("系统设置验证\n请输入设置密码");
        title.setTextColor(0xFFF6F4EF); title.setTextSize(18); title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 24);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        final NumpadView np = new NumpadView(act);
        // setPassword(true) also switches the pad to the alphanumeric layout and rebuilds it, so
        // this runs before the hint is set.
        np.setTitle("请输入系统设置密码").setPassword(true);
        if (s != null && !s.isEmpty()) np.setHint("请输入 " + s.length() + " 位设置密码");
        // With no speaker, no key is spoken, not even 取消 or 确定.
        np.setSpeaker(null);
        np.setListener(new NumpadView.Listener() {
            @Override public void onKey(String k) {}
            @Override public void onBackspace() {}
            @Override public void onClear() {}
            @Override public void onConfirm() { verify(act, np, dlg, onPassed); }
            @Override public void onCancel() { dlg.dismiss(); }
        });
        // 460 dp is converted to pixels by hand, so density 2.0 gives a 920 px wide pad.
        root.addView(np, new LinearLayout.LayoutParams((int)(460*act.getResources().getDisplayMetrics().density), -2));
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(root); dlg.show();
    }
    private static void verify(Activity act, NumpadView np, Dialog dlg, Runnable onPassed) {
        final String inp = np.getValue().trim();
        final String s = Store.settingsPwdEffective();
        if (inp.isEmpty()) { np.setTitle("请输入密码"); return; }
        // An unset password refuses entry instead of letting any input through.
        if (s == null || s.isEmpty()) {
            LogReporter.event("settings", "系统设置密码未配置，拒绝进入");
            np.setTitle("密码未配置，无法进入").clear(); return;
        }
        final boolean ok = inp.equals(s);
        if (ok) {
            LogReporter.event("settings", "系统设置密码验证通过");
            // The gate is dismissed before onPassed runs, so that callback may open its own
            // screen.
            dlg.dismiss(); if (onPassed != null) onPassed.run();
        } else {
            LogReporter.event("settings", "系统设置密码验证失败");
            np.setTitle("密码错误，请重新输入"); np.clear();
        }
    }
}
