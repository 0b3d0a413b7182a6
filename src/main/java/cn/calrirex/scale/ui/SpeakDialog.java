/*
 * Builds full-screen, non-cancelable dialogs in code. A dimmed root centres a card holding an
 * optional large text line, a bold title, an optional message and a row of one or two buttons.
 * alert, confirm and the public show all pass into one private show. confirmInput builds the same
 * card with an optional text field and hands the trimmed input to its callback. Small helpers make
 * the buttons, layout params and dp conversions. After showing, each dialog reads out its message,
 * or the title when there is no message, through the hosting BaseActivity. Any error while
 * building is swallowed, so a dialog may simply not appear.
 */
package cn.calrirex.scale.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.BaseActivity;
import cn.calrirex.scale.R;

public class SpeakDialog {
    /**
     * Only the static entry points are used; no instance is ever created.
     */
    private SpeakDialog() {}

    /**
     * Callback for confirmInput. It receives the trimmed field text, or an empty string when no
     * field was shown or reading it failed.
     */
    public interface OnInput { void onInput(String text); }

    /** 仅"确定"按钮 */
    public static void alert(Activity act, String msg, String title, OnClick onOk) {
        // Takes the message before the title, unlike confirm and show. A null title becomes "提示",
        // and since cancelText is null only the OK button is built.
        show(act, title == null ? "提示" : title, msg, null, null, "确定", onOk, null, null);
    }

    /** 标准"确定/取消"双按钮 */
    public static void confirm(Activity act, String title, String msg,
                               String okText, OnClick onOk,
                               String cancelText, OnClick onCancel) {
        // Passes null for bigText, so no large text row is added. A null cancelText here also
        // gives a single-button dialog.
        show(act, title, msg, null, null, okText, onOk, cancelText, onCancel);
    }

    /**
     * 完整版：标题 / 大字符（如 emoji 状态图）/ 消息 / 双按钮
     */
    public static void show(Activity act, String title, String message,
                            String bigText,
                            String okText, OnClick onOk,
                            String cancelText, OnClick onCancel) {
        // Public overload that only inserts null for the extra parameter before delegating to the
        // private builder.
        show(act, title, message, bigText, null, okText, onOk, cancelText, onCancel);
    }

    /**
     * - title 永远显示
     * - 朗读：有 message 读 message，否则读 title
     */
    private static void show(Activity act, String title, String message,
                             String bigText,        // 大字符显示区（emoji/状态点），可 null
                             String dummy,          // 未使用
                             String okText, OnClick onOk,
                             String cancelText, OnClick onCancel) {
        // Returns without showing anything when there is no Activity or it is already finishing.
        if (act == null || act.isFinishing()) return;
        try {
            final Dialog d = new Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar);
            // The window background is made transparent so that only the root colour and the card
            // drawable paint the dialog.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Must run before setContentView, because window features can only be requested before
            // content is set.
            d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xB2071A12);

            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_numpad_card);
            // dp truncates to whole pixels. At density 2.0, 24 dp gives 48 px of horizontal
            // padding, with 22 dp on top and 18 dp below.
            int p = dp(act, 24);
            card.setPadding(p, dp(act, 22), p, dp(act, 18));

            // 大字符（emoji/状态）
            if (bigText != null && !bigText.isEmpty()) {
                TextView big = new TextView(act);
                big.setText(bigText);
                big.setTextSize(30);
                big.setGravity(Gravity.CENTER);
                card.addView(big, lp(act));
            }

            // 标题（永远显示）
            TextView tv = new TextView(act);
            // The title row is added even when title is null, so the card always has this row.
            tv.setText(title);
            tv.setTextColor(0xFF8FF0BD);   // 浅绿
            tv.setTextSize(17);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER);
            card.addView(tv, lp(act));

            // 正文
            if (message != null && !message.isEmpty()) {
                TextView tv2 = new TextView(act);
                tv2.setText(message);
                tv2.setTextColor(0xFFE7F0EA);
                tv2.setTextSize(15);
                tv2.setGravity(Gravity.CENTER);
                tv2.setLineSpacing(0, 1.3f);
                LinearLayout.LayoutParams lp2 = lp(act);
                lp2.topMargin = dp(act, 10);
                card.addView(tv2, lp2);
            }

            // 按钮
            LinearLayout btnWrap = new LinearLayout(act);
            btnWrap.setOrientation(LinearLayout.HORIZONTAL);
            btnWrap.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bwlp = lp(act);
            bwlp.topMargin = dp(act, 18);
            card.addView(btnWrap, bwlp);

            // The cancel button is added first, so it sits on the left. It dismisses before
            // running onCancel, so the callback can open another dialog.
            if (cancelText != null) {
                Button bCancel = btn(act, cancelText, 0xFF546E7A, v -> { d.dismiss(); if (onCancel != null) onCancel.onClick(); });
                btnWrap.addView(bCancel, btnLp(act, true));
            }
            // With a cancel button, both buttons are weighted and share the row equally. Without
            // one, OK takes the full row width. A null okText falls back to "确定".
            Button bOk = btn(act, okText == null ? "确定" : okText, 0xFF0F9D58, v -> { d.dismiss(); if (onOk != null) onOk.onClick(); });
            btnWrap.addView(bOk, btnLp(act, cancelText != null));

            // The card is fixed at half the screen width and grows in height with its content:
            // 1080 px wide gives a 540 px card.
            root.addView(card, new LinearLayout.LayoutParams(
                    (int) (act.getResources().getDisplayMetrics().widthPixels * 0.5),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            d.setContentView(root);
            // Back presses and outside touches do nothing, so the dialog closes only through its
            // buttons.
            d.setCancelable(false);
            d.show();

            // TTS：有 message 读 message，否则读 title
            speak(act, (message != null && !message.isEmpty()) ? message : title);
        } catch (Throwable ignored) {}
    }

    /**
     * 单输入框版对话框：标题 / 提示文 / 输入框 / 取消-确定。
     * @param inputHint 输入框上方的说明文字；为空则不显示输入框
     * @param preset 预填内容
     * @param numeric true=数字键盘（可输小数，多行）；false=单行文本键盘
     */
    public static void confirmInput(Activity act, String title, String message,
                                    String inputHint, String preset,
                                    boolean numeric, String okText, OnInput onOk,
                                    String cancelText) {
        // Same guard and card as show, minus the large text row. The differences are the optional
        // input field and an OK callback that receives text.
        if (act == null || act.isFinishing()) return;
        try {
            final Dialog d = new Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xB2071A12);

            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_numpad_card);
            int p = dp(act, 24);
            card.setPadding(p, dp(act, 22), p, dp(act, 18));

            TextView tv = new TextView(act);
            tv.setText(title);
            tv.setTextColor(0xFF8FF0BD);
            tv.setTextSize(17);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER);
            card.addView(tv, lp(act));

            if (message != null && !message.isEmpty()) {
                TextView tv2 = new TextView(act);
                tv2.setText(message);
                tv2.setTextColor(0xFFE7F0EA);
                tv2.setTextSize(15);
                tv2.setGravity(Gravity.CENTER);
                tv2.setLineSpacing(0, 1.3f);
                LinearLayout.LayoutParams lp2 = lp(act);
                lp2.topMargin = dp(act, 10);
                card.addView(tv2, lp2);
            }

            EditText inputField = null;
            // The hint text also switches the field on or off. A null or empty hint means no
            // field, and OK then delivers "".
            if (inputHint != null && !inputHint.isEmpty()) {
                TextView hint = new TextView(act);
                hint.setText(inputHint);
                hint.setTextColor(0xFF9AB8AC);
                hint.setTextSize(13);
                LinearLayout.LayoutParams hlp = lp(act);
                hlp.topMargin = dp(act, 16);
                card.addView(hint, hlp);

                EditText input = new EditText(act);
                input.setText(preset == null ? "" : preset);
                input.setTextColor(0xFFFFFFFF);
                input.setTextSize(20);
                input.setGravity(Gravity.CENTER);
                // Numeric mode is multi-line and text mode is single-line, as the numeric doc
                // describes.
                input.setSingleLine(!numeric);
                // Numeric mode accepts digits and a decimal point but no sign, because
                // TYPE_NUMBER_FLAG_SIGNED is not set.
                input.setInputType(numeric
                        ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_CLASS_TEXT);
                input.setBackgroundColor(0x33FFFFFF);
                int ip = dp(act, 12);
                input.setPadding(ip, ip, ip, ip);
                LinearLayout.LayoutParams ilp = lp(act);
                ilp.topMargin = dp(act, 6);
                card.addView(input, ilp);
                inputField = input;
            }

            LinearLayout btnWrap = new LinearLayout(act);
            btnWrap.setOrientation(LinearLayout.HORIZONTAL);
            btnWrap.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bwlp = lp(act);
            bwlp.topMargin = dp(act, 18);
            card.addView(btnWrap, bwlp);

            if (cancelText != null) {
                // Cancel here only dismisses. confirmInput takes no cancel callback, so callers
                // see a cancel only as OK never firing.
                Button bCancel = btn(act, cancelText, 0xFF546E7A, v -> d.dismiss());
                btnWrap.addView(bCancel, btnLp(act, true));
            }
            // 确定时读取输入框内容（无输入框则为空串）
            EditText capturedInput = inputField;

            // The lambda captures capturedInput because inputField is reassigned above and so
            // cannot be captured. The text is read and trimmed before dismiss, so " 12.5 " arrives
            // as "12.5".
            Button bOk = btn(act, okText == null ? "确定" : okText, 0xFF0F9D58, v -> {
                String val = "";
                try { val = (capturedInput != null) ? capturedInput.getText().toString().trim() : ""; }
                catch (Throwable ignore) {}
                d.dismiss();
                if (onOk != null) onOk.onInput(val);
            });
            btnWrap.addView(bOk, btnLp(act, cancelText != null));

            root.addView(card, new LinearLayout.LayoutParams(
                    (int) (act.getResources().getDisplayMetrics().widthPixels * 0.5),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            d.setContentView(root);
            d.setCancelable(false);
            d.show();
            // Same speaking rule as show: the message if present, otherwise the title.
            speak(act, (message != null && !message.isEmpty()) ? message : title);
        } catch (Throwable ignored) {}
    }

    /**
     * Speech happens only when the Activity is a BaseActivity. For any other Activity, or if speak
     * throws, nothing is said and the dialog stays up.
     */
    private static void speak(Activity act, String text) {
        try { if (act instanceof cn.calrirex.scale.BaseActivity) {
            ((cn.calrirex.scale.BaseActivity) act).speak(text);
        } } catch (Throwable ignored) {}
    }

    /**
     * Shared button factory: white 16 sp text, no forced capitals, and a flat background colour
     * that replaces the default button drawable.
     */
    private static Button btn(Activity act, String text, int color, View.OnClickListener l) {
        Button b = new Button(act);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(16);
        b.setAllCaps(false);
        b.setBackgroundColor(color);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Height is 52 dp truncated, e.g. 143 px at density 2.75. Weighted buttons get zero width,
     * weight 1 and an 8 dp right margin, so two weighted buttons split the row. An unweighted
     * button matches the parent width.
     */
    private static LinearLayout.LayoutParams btnLp(Activity act, boolean weighted) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                weighted ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (act.getResources().getDisplayMetrics().density * 52));
        if (weighted) { lp.weight = 1f; lp.rightMargin = dp(act, 8); }
        return lp;
    }

    /**
     * Full-width, content-height params shared by every card row.
     */
    private static LinearLayout.LayoutParams lp(Activity act) {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Multiplies by display density and truncates: 18 dp at density 1.5 gives 27 px.
     */
    private static int dp(Activity act, int dp) {
        return (int) (dp * act.getResources().getDisplayMetrics().density);
    }

    /**
     * Button callback for show, alert and confirm. It runs on the click, after the dialog has been
     * dismissed.
     */
    public interface OnClick { void onClick(); }
}
