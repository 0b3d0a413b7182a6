/*
 * Shows today's weighing records with a type filter bar, or today's orders when the order filter
 * is chosen. `load` fetches `/records/today`, then either calls `loadOrders` or goes straight to
 * `render`; `loadOrders` keeps only in-progress or completed orders published today and then
 * renders too. `render` redraws the list from the cached `today` or `orders` arrays and recomputes
 * count, weight and amount for the active filter. The shared flags `loadFailed`, `ordersLoaded`
 * and `firstLoad` decide whether orders are re-fetched, whether an error box appears, and whether
 * a voice summary is spoken.
 */
package cn.calrirex.scale;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.ui.SpeakDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 今日数据：分类筛选 + 记录列表(按分类过滤重算小计) + 订单(进行中+已完成，限当日发布)。
 */
public class RecordsActivity extends BaseActivity {

    @Override protected String pageName() { return "今日数据"; }
    @Override protected boolean checkResidualOnEnter() { return false; }
    @Override protected boolean useSerial() { return true; }

    /**
     * Index 0 is the empty string, meaning no filter, and is shown as "全部". Indexes 1 to 4 are
     * record types, and `indexOfType` maps `TYPES[i]` to `i - 1` in the four-entry tag colour
     * arrays; for example "销售" at index 2 uses `TAG_BG[1]` and `TAG_FG[1]`.
     */
    private static final String[] TYPES = {"", "计工", "销售", "收购", "订单"};
    private static final String[] TAG_BG = {"#DFF3E8", "#E3ECFD", "#FFF3D6", "#EFE3FD"};
    private static final String[] TAG_FG = {"#0C3B2E", "#2B6DE8", "#6B4A00", "#6B3FA0"};

    private LinearLayout filters, list, subtotalBox;
    private TextView tvTotalLine, tvSubLeft, tvSubRight;

    /**
     * An empty value shows every record type; "订单" switches `render` over to the order list.
     */
    private String curType = "";
    /**
     * Holds the last successful `/records/today` data; a failed reload keeps the old array and
     * only sets `loadFailed`.
     */
    private JSONArray today = new JSONArray();
    private JSONArray orders = new JSONArray();
    /**
     * Orders are fetched once, then again only on loads made while the order filter is active.
     */
    private boolean ordersLoaded = false;
    /**
     * Limits the spoken summary to the first render that reaches a result; the failure path never
     * clears it.
     */
    private boolean firstLoad = true;
    private final Handler clockHandler = new Handler();
    /**
     * Re-posts itself every second for as long as the activity lives; `onDestroy` removes it.
     */
    private final Runnable clockTick = new Runnable() { @Override public void run() { clockHandler.postDelayed(this, 1000); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_records);
        filters = findViewById(R.id.filters);
        list = findViewById(R.id.list);
        subtotalBox = findViewById(R.id.subtotalBox);
        tvTotalLine = findViewById(R.id.tvTotalLine);
        tvSubLeft = findViewById(R.id.tvSubLeft);
        tvSubRight = findViewById(R.id.tvSubRight);
        // Finishes this screen after starting `HomeActivity` so it closes rather than staying open
        // behind it.
        findViewById(R.id.btnToHome).setOnClickListener(v -> { startActivity(new Intent(this, HomeActivity.class)); finish(); });
        buildFilters();
        load();
        clockHandler.post(clockTick);
    }
    /**
     * Removing the callback ends the self-reposting loop started in `onCreate`.
     */
    @Override protected void onDestroy() { clockHandler.removeCallbacks(clockTick); super.onDestroy(); }

    /**
     * Builds one pill per `TYPES` entry and stores the type string as the view tag, so
     * `refreshFilterStyles` can match pills against `curType` later.
     */
    private void buildFilters() {
        filters.removeAllViews();
        for (String t : TYPES) {
            TextView pill = new TextView(this);
            pill.setText(t.isEmpty() ? "全部" : t);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(dp(28), dp(14), dp(28), dp(14));
            pill.setMinHeight(dp(56));
            stylePill(pill, curType.equals(t));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8);
            pill.setLayoutParams(lp);
            pill.setTag(t);
            // Tapping the active pill clears the filter, so with `curType` "销售", tapping 销售 sets
            // it to "". Every tap restyles the pills, announces the choice and reloads from the
            // server.
            pill.setOnClickListener(v -> { curType = curType.equals(t) ? "" : t; refreshFilterStyles(); speak(curType.isEmpty() ? "显示全部记录" : "已筛选" + t); load(); });
            filters.addView(pill);
        }
    }

    /** 切换筛选后就地刷新各筛选按钮样式,不必重建整个筛选栏。 */
    private void refreshFilterStyles() {
        if (filters == null) return;
        int n = filters.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = filters.getChildAt(i);
            if (child instanceof TextView) {
                Object tg = child.getTag();
                // A pill without a tag counts as the empty "all" type.
                String t = tg == null ? "" : String.valueOf(tg);
                stylePill((TextView) child, curType.equals(t));
            }
        }
    }

    private void stylePill(TextView pill, boolean on) {
        pill.setBackgroundResource(on ? R.drawable.bg_pill_on : R.drawable.bg_pill_off);
        // Opaque white text on the selected background; unselected pills use the `ink2` colour.
        pill.setTextColor(on ? 0xFFFFFFFF : getColor(R.color.ink2));
        pill.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private boolean loadFailed = false;
    private void load() {
        Api.get("/records/today", (ok, d) -> runOnUiThread(() -> {
            // A non-ok response, a null body or a code other than 0 marks failure but leaves
            // `today` unchanged.
            if (!ok || d == null || d.optInt("code", -1) != 0) { loadFailed = true; }
            else { loadFailed = false; today = d.optJSONArray("data") != null ? d.optJSONArray("data") : new JSONArray(); }
            // Orders are re-fetched while the order filter is active, so each tap refreshes them,
            // or if they were never loaded. Otherwise the cached orders are reused and rendering
            // happens at once.
            if ("订单".equals(curType) || !ordersLoaded) loadOrders(); else render();
        }));
    }
    private void loadOrders() {
        Api.get("/orders/list", (ok, d) -> runOnUiThread(() -> {
            // A failed request gives `all` as null, which leaves `orders` empty.
            JSONArray all = (ok && d.optInt("code", -1) == 0) ? d.optJSONArray("data") : null;
            orders = new JSONArray();
            if (all != null) {
                String todayDate = todayStr();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.optJSONObject(i); if (o == null) continue;
                    String st = o.optString("status", "");
                    if (!"进行中".equals(st) && !"已完成".equals(st)) continue;
                    // Drops an order whose first ten characters of `publishTs` differ from today's
                    // date string. An empty or shorter `publishTs` is kept, and so is every order
                    // when `todayStr` returned null.
                    if (todayDate != null) { String publishTs = o.optString("publishTs", ""); if (publishTs != null && publishTs.length() >= 10 && !publishTs.substring(0, 10).equals(todayDate)) continue; }
                    orders.put(o);
                }
            }
            // Set even when the request failed, so later loads outside the order filter do not
            // retry.
            ordersLoaded = true; render();
        }));
    }
    /** 本机当日 yyyy-MM-dd,用于按发布日期筛选订单。异常返回 null 则不过滤。 */
    private String todayStr() { try { return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()); } catch (Throwable e) { return null; } }

    private void render() {
        list.removeAllViews();
        // The order view skips the `loadFailed` check and draws from `orders` alone.
        if ("订单".equals(curType)) { renderOrders(); return; }
        if (loadFailed) {
            list.addView(emptyBox("加载失败，请检查网络后重试"));
            subtotalBox.setVisibility(View.GONE); tvTotalLine.setText(""); speak("数据加载失败，请检查网络"); return;
        }
        JSONArray f = new JSONArray(); double sum = 0, amt = 0;
        for (int i = 0; i < today.length(); i++) {
            JSONObject r = today.optJSONObject(i); if (r == null) continue;
            String ty = r.optString("type", "");
            // The total weight and amount come only from records matching the filter. With
            // `curType` "计工" and two such records weighing 10.5 and 4.25, `cnt` is 2, `sum` is
            // 14.75 and `fmt1` shows "14.8".
            if (curType.isEmpty() || curType.equals(ty)) { f.put(r); sum += r.optDouble("weight", 0); amt += r.optDouble("amount", 0); }
        }
        int cnt = f.length();
        tvTotalLine.setText(cnt == 0 ? "" : "共 " + cnt + " 笔 · " + fmt1(sum) + " kg");
        if (cnt == 0) {
            list.addView(emptyBox("今日暂无" + curType + "记录"));
            subtotalBox.setVisibility(View.GONE);
            if (firstLoad) speak("今日暂无" + curType + "记录");
            firstLoad = false; return;
        }
        // Totals still cover all `cnt` records; only the drawing stops at 200, with a note added
        // below.
        int show = Math.min(cnt, 200);   // 单次最多绘制 200 条
        for (int i = 0; i < show; i++) list.addView(recCard(f.optJSONObject(i), i));
        if (cnt > show) list.addView(emptyBox("仅显示最近 " + show + " 笔，今日共 " + cnt + " 笔"));
        subtotalBox.setVisibility(View.VISIBLE);
        tvSubLeft.setText("今日小计" + (curType.isEmpty() ? "" : "（" + curType + "）"));
        tvSubRight.setText(fmt1(sum) + " kg · " + cnt + " 笔 · ¥" + fmt2(amt));
        if (firstLoad) { speak("今日共" + cnt + "笔，净重" + fmt1(sum) + "千克"); firstLoad = false; }
    }

    /**
     * Builds one record row: a coloured type tag, a title and a meta line on the left, with weight
     * and money on the right.
     */
    private View recCard(JSONObject r, int idx) {
        String type = r.optString("type", "");
        int ti = indexOfType(type);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_rec_card);
        card.setPadding(dp(14), dp(11), dp(14), dp(11));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = dp(9); card.setLayoutParams(cp);
        card.setElevation(dp(1));

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tag = new TextView(this); tag.setText(type.isEmpty() ? "—" : type); tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); tag.setTypeface(Typeface.DEFAULT_BOLD);
        // A type not found in `TYPES` gives -1 and falls back to the first colour pair.
        tag.setTextColor(Color.parseColor(TAG_FG[ti < 0 ? 0 : ti])); tag.setBackgroundColor(Color.parseColor(TAG_BG[ti < 0 ? 0 : ti]));
        tag.setPadding(dp(8), dp(2), dp(8), dp(2)); head.addView(tag);
        String cat = r.optString("category", "");
        String wn = r.optString("workerName", "");
        // Shows "category · worker" when a worker name is present, otherwise the category alone.
        TextView title = tv(wn != null && !wn.isEmpty() ? cat + " · " + wn : cat, 22, true, getColor(R.color.ink));
        title.setPadding(dp(8), 0, 0, 0); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(head);
        // The meta line starts with the record's time and appends each optional field only when it
        // is non-empty; the price is appended only when it is above 0.
        StringBuilder meta = new StringBuilder(timeOf(r));
        if (!r.optString("qr", "").isEmpty()) meta.append(" · 码 ").append(r.optString("qr", ""));
        if (!r.optString("group", "").isEmpty()) meta.append(" · ").append(r.optString("group", ""));
        { String on = r.optString("operatorName", ""); if (on != null && !on.isEmpty()) meta.append(" · 称重员:").append(on); }
        if (!r.optString("label", "").isEmpty()) meta.append(" · 标签 ").append(r.optString("label", ""));
        double price = r.optDouble("price", 0);
        if (price > 0) meta.append(" · ¥").append(fmt2(price)).append("/kg");
        TextView m = tv(meta.toString(), 12, false, getColor(R.color.muted)); m.setTypeface(Typeface.MONOSPACE); m.setPadding(0, dp(3), 0, 0); m.setMaxLines(2); m.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(m); card.addView(left);

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.END);
        TextView w = tv(fmt2(r.optDouble("weight", 0)) + " kg", 22, true, getColor(R.color.ink)); w.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        right.addView(w);
        // 计工 rows show their type in place of money. Other rows show the amount when it is above
        // 0, otherwise a dash.
        String line2 = "计工".equals(type) ? "计工" : r.optDouble("amount", 0) > 0 ? "¥" + fmt2(r.optDouble("amount", 0)) : "—";
        TextView amt = tv(line2, 12, true, getColor(R.color.green700));
        amt.setPadding(0, dp(2), 0, 0); right.addView(amt); card.addView(right);
        return card;
    }

    private void renderOrders() {
        tvTotalLine.setText("");
        if (orders.length() == 0) { list.addView(emptyBox("今日暂无订单")); subtotalBox.setVisibility(View.GONE); if (firstLoad) speak("今日暂无订单"); firstLoad = false; return; }
        for (int i = 0; i < orders.length(); i++) { JSONObject o = orders.optJSONObject(i); list.addView(orderCard(o)); }
        subtotalBox.setVisibility(View.VISIBLE); tvSubLeft.setText("今日小计（订单）"); tvSubRight.setText(orders.length() + " 笔订单 · 点击查看每笔称重明细");
        if (firstLoad) { speak("今日共" + orders.length() + "笔订单"); firstLoad = false; }
    }

    private View orderCard(JSONObject o) {
        String no = o.optString("orderNo", "");
        String st = o.optString("status", "");
        boolean done = "已完成".equals(st);
        double target = o.optDouble("target", 0), doneQ = o.optDouble("done", 0), price = o.optDouble("price", 0);
        // A null or non-positive amount is shown as "待结算" instead of a price.
        boolean hasAmt = !o.isNull("amount") && o.optDouble("amount", 0) > 0;
        double amt = hasAmt ? o.optDouble("amount", 0) : 0;
        String amtStr = hasAmt ? "¥" + fmt2(amt) : "待结算";
        // Progress is capped at 100. With done 30 and target 40 it is 75; with done 50 it is 125,
        // capped to 100; a target of 0 gives 0.
        int pct = target > 0 ? (int) Math.min(100, Math.round(doneQ / target * 100)) : 0;

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(done ? R.drawable.bg_ocard_done : R.drawable.bg_ocard_r);
        card.setPadding(dp(15), dp(13), dp(15), dp(13));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = dp(9); card.setLayoutParams(cp);
        card.setElevation(dp(1));
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(tv(no + " · " + o.optString("buyer", ""), 16, true, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(tv(st, 13, false, 0xFFE7F0EA));
        card.addView(head);
        String meta = o.optString("category", "") + " · 约定 " + fmt1(target) + "kg × ¥" + fmt2(price) + " · 已称 " + fmt1(doneQ) + "/" + fmt1(target) + "kg · " + amtStr;
        card.addView(tv(meta, 13, false, 0xFFE7F0EA));
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(0x47FFFFFF);
        // With a weight sum of 100, the fill's weight equals the share of the bar width it covers.
        bar.setWeightSum(100);   // 进度条按百分比填充
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(6)); blp.topMargin = dp(7); bar.setLayoutParams(blp);
        View fill = new View(this); fill.setBackgroundColor(0xFFFFFFFF);
        // A floor of 1 keeps a thin visible sliver when nothing has been weighed yet.
        bar.addView(fill, new LinearLayout.LayoutParams(0, -1, Math.max(pct, 1)));
        card.addView(bar);
        card.setOnClickListener(v -> viewOrder(no));
        return card;
    }

    /** 该订单当日逐笔称重明细：按称重时间 / 重量 / 标签列出。日期=本机今日。 */
    private void viewOrder(String no) {
        // Uses the same local date format as `todayStr`, so the detail query covers the same day
        // used to filter orders.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The order number is URL-encoded before it goes into the query string; the result is
        // capped at 100 records.
        Api.get("/records/query?orderId=" + Uri.encode(no) + "&from=" + day + "&limit=100", (ok, d) -> runOnUiThread(() -> {
            StringBuilder sb = new StringBuilder("订单 " + no + " · 今日称重明细（按笔）：\n\n");
            JSONArray rs = (ok && d.optInt("code", -1) == 0) ? d.optJSONArray("data") : null;
            // A failed request reads the same as an order with no records today.
            if (rs == null || rs.length() == 0) { sb.append("今日该订单暂无称重记录"); }
            else {
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject x = rs.optJSONObject(i);
                    sb.append("· ").append(timeOf(x))
                      .append("  ").append(fmt2(x.optDouble("weight", 0))).append("kg")
                      .append("  ").append(x.optString("label", "")).append("\n");
                }
            }
            // The collected lines go to `SpeakDialog.alert`, titled "订单明细".
            SpeakDialog.alert(this, sb.toString(), "订单明细", null);
        }));
    }

    /**
     * Searches from index 1 so the empty "all" entry never matches; returns -1 for an unknown or
     * empty type.
     */
    private static int indexOfType(String t) { for (int i = 1; i < TYPES.length; i++) if (TYPES[i].equals(t)) return i - 1; return -1; }
    /**
     * For timestamps laid out as yyyy-MM-dd HH:mm and longer, characters 11 to 16 are the HH:mm
     * part. A shorter string is returned whole.
     */
    private static String timeOf(JSONObject r) { String ts = r.optString("ts", ""); return ts.length() >= 16 ? ts.substring(11, 16) : ts; }

    // helpers
    private TextView tv(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    /**
     * A centred, muted, padded text used for empty, failure and truncation messages.
     */
    private TextView emptyBox(String s) { TextView t = tv(s, 14, false, getColor(R.color.muted)); t.setGravity(Gravity.CENTER); t.setPadding(dp(20), dp(40), dp(20), dp(40)); return t; }
    /**
     * `Locale.US` keeps a dot as the decimal separator whatever the device locale is.
     */
    private String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }
    private String fmt2(double v) { return String.format(Locale.US, "%.2f", v); }
    /**
     * Converts density-independent pixels to whole screen pixels, dropping any fraction.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
