package cn.calrirex.scale.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.R;

/**
 * Shared numeric keypad used by every modal that asks for a number.
 *
 * Keys: 1 2 3 / 4 5 6 / 7 8 9 / C 0 ⌫ / . 取消 确定
 *  - "." disabled when decimals <= 0
 *  - digits / "." go to the optional target TextView; control keys
 *    fire {@link Listener} callbacks instead
 */
public class NumpadView extends LinearLayout {

    public interface Listener {
        void onKey(String key);
        void onBackspace();
        /** Controller-internal clear (pad button "C"). */
        void onClear();
        void onConfirm();
        /** User pressed 取消 button. Default no-op; PIN / single-line
         *  numpads override to close the dialog. */
        default void onCancel() {}
    }

    /** Callback for accessibility TTS. Called for pad keys so the
     *  user gets voice feedback. Caller owns the actual speech call —
     *  keeps numpad decoupled. */
    public interface Speaker { void say(String text); }

    /**
     * Null by default, so the pad stays silent until setSpeaker is called.
     */
    private Speaker speaker = null;
    // Translate a pad token to "say what's on the key".
    // Action keys give their Chinese label; everything else is
    // passed through as it is.
    // Null collapses to empty.
    private static String speakTextOf(String key) {
        // A null key is spoken as an empty string rather than throwing.
        if (key == null) return "";
        switch (key) {
            case "."  : return "小数点";
            case "C"  : return "清除";
            case "⌫"  : return "退格";
            case "取消": return "取消";
            case "确定": return "确定";
            // Digits, letters and symbols are spoken as the key text itself, so "7" is spoken as
            // "7".
            default   : return key;
        }
    }
    public NumpadView setSpeaker(Speaker s) { this.speaker = s; return this; }

    private TextView display, errView;
    private TextView target;
    private Listener listener;
    private String title = "数字输入", hintText = "";
    private int decimals = 0;
    private boolean password = false;
    /**
     * val is never null: setValue maps null to "" and setTarget copies the target's text.
     */
    private String val = "";
    /**
     * When true, the keypad renders a letter/symbol block and zone switch
     * keys in addition to the digits. Pure numeric callers leave this
     * false so the digit layout with 取消/确定 in the last row is preserved.
     */
    private boolean alphaMode = false;
    /** Active letter block: 0 = 小写 (qwertyuiop row), 1 = 大写 (QWERTYUIOP),
     *  2 = 符号 (special chars). Mirrors the zone buttons' current labels. */
    private int letterZone = 0;

    public NumpadView(Context c) { super(c); build(); }
    public NumpadView(Context c, AttributeSet a) { super(c, a); build(); }

    /**
     * display is created in build(), so this only updates the visible title once the view exists.
     */
    public NumpadView setTitle(String t) { this.title = t; if (display != null) refreshTitle(); return this; }
    public NumpadView setDecimals(int d) { this.decimals = d; return this; }
    public NumpadView setPassword(boolean p) {
        this.password = p;
        // Passwords need alphanumeric input — auto-enable alpha mode so the
        // user can type a-z/A-Z.
        this.alphaMode = p;
        rebuild();   // the layout follows alphaMode
        return this;
    }
    /** Force alphanumeric layout (letter block + zone switch keys). */
    public NumpadView setAlphaOnly(boolean a) {
        this.alphaMode = a;
        // Order matters: setPassword(true) after this turns masking back on, while this after
        // setPassword(true) turns masking off.
        this.password = false;  // alpha-only callers want plaintext echo
        rebuild();   // the layout follows alphaMode
        return this;
    }
    public String getValue() { return val; }
    public NumpadView setValue(String v) {
        this.val = v == null ? "" : v;
        if (target != null) target.setText(this.val);
        render();
        return this;
    }
    public NumpadView clear() {
        val = "";
        if (target != null) target.setText("");
        render();
        return this;
    }
    public void setTarget(TextView t) {
        this.target = t;
        // A non-null target's existing text becomes the value. A null target detaches it and keeps
        // val as it is.
        if (t != null) { val = t.getText().toString(); render(); }
    }
    public void setListener(Listener l) { this.listener = l; }
    public NumpadView setHint(String h) { this.hintText = h; render(); return this; }

    private void refreshTitle() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // The title is found by the "np-title" tag set in build(), so that tag and this lookup
            // must stay in sync.
            if (v.getTag() != null && "np-title".equals(v.getTag())) {
                ((TextView) v).setText(title); return;
            }
        }
    }

    /**
     * Runs from both constructors and from rebuild(), and reads alphaMode and letterZone at that
     * moment. If a step throws, it is logged and the pad is left partly built.
     */
    private void build() {
        try {
                setOrientation(VERTICAL);
        // Wrap the whole numpad in a rounded card so the display and
        // buttons don't float loose on the dark overlay.
        setBackgroundResource(R.drawable.bg_numpad_card);
        setPadding(dp(18), dp(18), dp(18), dp(18));

        // Title strip (populated by setTitle)
        TextView titleRow = new TextView(getContext());
        titleRow.setText(title);
        titleRow.setTag("np-title");
        titleRow.setTextColor(Color.parseColor("#8FF0BD"));
        titleRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleRow.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.setGravity(Gravity.CENTER);
        addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Display strip — light/white bg with dark number so it stays
        // readable against the dark modal overlay
        display = new TextView(getContext());
        display.setBackgroundResource(R.drawable.bg_numpad_disp);
        display.setTextColor(Color.parseColor("#16261F"));
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        display.setTypeface(Typeface.MONOSPACE);
        display.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        display.setLetterSpacing(0.1f);
        display.setMinHeight(dp(52));
        display.setPadding(dp(14), dp(8), dp(14), dp(8));
        LayoutParams dlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(10);
        addView(display, dlp);

        // Keypad grid — 3 columns × 5 rows.
        // Use GridLayout with columnSpec.weight so columns distribute evenly
        // even on narrow dialogs.
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(3);
        // In alphaMode the "." key is replaced by the zone keys, so a decimal point can then only
        // come from the symbol block.
        String[][] rows = alphaMode
                ? new String[][]{ {"1","2","3"},{"4","5","6"},{"7","8","9"},
                                  {"C","0","⌫"},{"abc","ABC","符"} }
                : new String[][]{ {"1","2","3"},{"4","5","6"},{"7","8","9"},
                                  {"C","0","⌫"},{".","取消","确定"} };
        for (String[] r : rows) {
            for (String k : r) {
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Width 0 with column weight 1 gives each of the 3 keys an equal share of the row.
                lp.width = 0;
                lp.height = dp(58);
                lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                Button b = key(displayKey(k));
                b.setOnClickListener(v -> onKeyPress(k));   // the key, not its zone label
                b.setLayoutParams(lp);
                grid.addView(b);
            }
        }
        LayoutParams klp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        klp.topMargin = dp(12);
        addView(grid, klp);

        // Letter / symbol block for the current zone — only when alphaMode.
        if (alphaMode) {
            // The letter grid sits between the main grid and the action row, so the child order is
            // title, display, grid, letters, actions, error.
            addView(buildLetterGrid(), lpWrap());
        }

        // Action row (取消 + 确定) — in alphaMode the last grid row holds the
        // zone keys, so the actions get their own row.
        if (alphaMode) {
            LinearLayout actionRow = new LinearLayout(getContext());
            actionRow.setOrientation(HORIZONTAL);
            Button cancelBtn = key("取消");
            Button okBtn     = key("确定");
            actionRow.addView(cancelBtn, lpHalf());
            actionRow.addView(okBtn, lpHalf());
            addView(actionRow, lpWrap());
        }

        // Inline error slot
        errView = new TextView(getContext());
        errView.setTextColor(Color.parseColor("#FF9D9D"));
        errView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errView.setGravity(Gravity.CENTER);
        errView.setMinHeight(dp(18));
        LayoutParams elp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(6);
        addView(errView, elp);

            render();
        } catch (Throwable t) {
            Log.e("NumpadView", "render failed", t);
        }
    }

    private LayoutParams lpHalf() {
        LinearLayout.LayoutParams lp = new LayoutParams(0, dp(58), 1);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        return lp;
    }

    private Button key(String k) {
        Button b = new Button(getContext());
        b.setText(k);
        b.setAllCaps(false);
        if ("确定".equals(k)) {
            b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            b.setBackgroundResource(R.drawable.bg_np_key_ok);
        } else if ("取消".equals(k)) {
            b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            b.setBackgroundResource(R.drawable.bg_np_key_cancel);
        } else if ("C".equals(k) || "⌫".equals(k)) {
            b.setTextColor(Color.parseColor("#16261F"));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            b.setBackgroundResource(R.drawable.bg_np_key_fn);
        } else {
            b.setTextColor(Color.parseColor("#16261F"));
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            b.setBackgroundResource(R.drawable.bg_np_key_white);
            b.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The dimmed "." stays clickable. The press leaves the value unchanged but still reaches
        // onKey.
        if (".".equals(k) && decimals <= 0) b.setAlpha(0.35f);
        b.setOnClickListener(v -> onKeyPress(k));
        return b;
    }

    private void onKeyPress(String key) {
        // Any previous error message is cleared on every key press.
        if (errView != null) errView.setText("");
        // Speaker fires BEFORE key processing. Suppressed for password
        // fields so the typed characters are never spoken.
        if (speaker != null && !password) {
            // A failing speaker is swallowed so speech can never block input.
            try { speaker.say(speakTextOf(key)); } catch (Throwable ignored) {}
        } else if (speaker != null && password
                && ("取消".equals(key) || "确定".equals(key))) {
            // Password fields: still speak the action button name
            // (取消 / 确定) — those carry no value, so user gets confirm-
            // feedback without leaking the PIN. Digits stay silent.
            try { speaker.say(speakTextOf(key)); } catch (Throwable ignored) {}
        }
        // Action buttons
        if ("取消".equals(key)) {
            // 取消 and 确定 return before render(), so the display keeps its text.
            if (listener != null) listener.onCancel();
            return;
        }
        if ("确定".equals(key)) {
            if (listener != null) listener.onConfirm();
            return;
        }
        // Alphabet zone controls (alphaMode only)
        if (alphaMode) {
            if ("abc".equals(key)) { letterZone = 0; rebuild(); return; }
            if ("ABC".equals(key)) { letterZone = 1; rebuild(); return; }
            // 符 toggles between the symbol zone (2) and lowercase (0).
            if ("符".equals(key)) { letterZone = letterZone == 2 ? 0 : 2; rebuild(); return; }
            // Letter keys append directly
            if (key.length() == 1 && Character.isLetter(key.charAt(0)) && !"C".equals(key)) {
                appendChar(key);
                render();
                return;
            }
        }
        // C / ⌫ / . / digit handling
        if ("C".equals(key)) {
            val = "";
            if (target != null) target.setText("");
            if (listener != null) listener.onClear();
        } else if ("⌫".equals(key)) {
            // Backspace on an empty value leaves it empty, but onBackspace still fires.
            if (!val.isEmpty()) val = val.substring(0, val.length() - 1);
            if (target != null) target.setText(val);
            if (listener != null) listener.onBackspace();
        } else if (".".equals(key)) {
            // A "." is accepted only with decimals > 0, no existing point and at least one digit.
            // For example "" stays "" and "12" becomes "12.".
            if (decimals > 0 && !val.contains(".") && !val.isEmpty()) {
                val = val + ".";
                if (target != null) target.setText(val);
            }
            if (listener != null) listener.onKey(key);
        } else {
            // Symbol keys in alphaMode append directly; everything else is
            // treated as a digit.
            if (alphaMode && key.length() == 1 && !Character.isDigit(key.charAt(0))
                    && !".".equals(key) && !",".equals(key)) {
                appendChar(key);
            } else {
                // A lone "0" is replaced rather than extended, so "0" then "5" gives "5", not
                // "05".
                if(val.equals("0")){
                    val = key;
                }else{
                    // The cap is 12 characters ignoring the point, so "12345678901.2" is full. At
                    // the cap the key is dropped, but target and onKey still get the press.
                    if (val.replace(".", "").length() < 12) {
                        if (val.contains(".")) {
                            int i = val.substring(val.indexOf('.')+1).length();
                            // Extra fraction digits are dropped, for example "3.14" with decimals
                            // = 2. This path skips the target update and onKey.
                            if (i >= Math.max(decimals, 1) && decimals>0) {
                                //跳过
                                render();
                                return;
                            }
                        }
                        val = val + key;
                    }
                }
                if (target != null) target.setText(val);
                if (listener != null) listener.onKey(key);
            }
        }
        render();
    }

    private void render() {
        if (display == null) return;
        // The hint wins over both the dash and the password mask while the value is empty.
        if (val.isEmpty() && !hintText.isEmpty()) {
            display.setText(hintText);
        } else if (password) {
            // Masking keeps the length visible, so "1234" shows as "••••".
            display.setText(val.isEmpty() ? "—" : "•".repeat(val.length()));
        } else {
            display.setText(val.isEmpty() ? "—" : val);
        }
    }

    private int dp(int v) {
        // The cast truncates the scaled value toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** Maps the zone-key button label ("abc"/"ABC"/"符") to a display glyph
     *  that reflects the current zone. Identity otherwise. */
    private String displayKey(String key) {
        if (!alphaMode) return key;
        // Each zone key shows the zone it leads to, or 小写 when its own zone is already active.
        if ("abc".equals(key)) return "小写";
        if ("ABC".equals(key)) return letterZone==1?"小写":"大写";
        if ("符".equals(key)) return letterZone==2?"小写":"符号";
        return key;
    }

    /** Standard LinearLayout.LayoutParams(-1,-2) with 6dp top margin. */
    private LayoutParams lpWrap() {
        LinearLayout.LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        return lp;
    }

    /** Build a 10-column GridLayout with the keys of the current zone. */
    private GridLayout buildLetterGrid() {
        // Each letter zone fills one 10-column row. The 14 symbols wrap to a second row of 4.
        String keys = letterZone==1?"QWERTYUIOP":letterZone==2?"@#$%&*+-_=.,?!":"qwertyuiop";
        int n = keys.length();
        GridLayout g = new GridLayout(getContext());
        g.setColumnCount(10);
        for (int i = 0; i < n; i++) {
            String k = String.valueOf(keys.charAt(i));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0; lp.height = dp(46);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            Button b = key(k);
            // Overrides the 26sp size key() gives plain keys so ten of them fit across.
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            b.setLayoutParams(lp);
            g.addView(b);
        }
        return g;
    }

    /** Appends a single character (onKeyPress letter/symbol branch)
     *  with 20-char cap. Shows an error if over limit. */
    private void appendChar(String c) {
        // This 20-char cap applies only to letters and symbols. Digits are capped separately in
        // onKeyPress.
        if (val.length() >= 20) {
            if (errView != null) errView.setText("最多 20 位");
            return;
        }
        val = val + c;
        if (target != null) target.setText(val);
        if (listener != null) listener.onKey(c);
    }

    /** Full rebuild (e.g., on zone switch). */
    private void rebuild() {
        // Fields such as val and letterZone survive. build() recreates the views and its render()
        // restores the display text.
        try { removeAllViews(); build(); } catch (Throwable ignored) {}
    }
}
