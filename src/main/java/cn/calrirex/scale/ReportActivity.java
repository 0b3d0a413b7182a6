package cn.calrirex.scale;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.net.Api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 今日报表：按 计工/销售/收购/订单 分类型、再按品类汇总笔数、重量与金额，末行合计。 */
public class ReportActivity extends BaseActivity {

    /** 报表类型顺序；其余类型不计入。 */
    private static final String[] TYPES = {"计工", "销售", "收购", "订单"};

    private LinearLayout list;

    @Override protected String pageName() { return "今日报表"; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_report);
        list = findViewById(R.id.list);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        Api.get("/records/today", (ok, d) -> runOnUiThread(() -> {
            list.removeAllViews();
            if (!ok || d == null || d.optInt("code", -1) != 0) {
                // A transport failure carries "error"; a server refusal usually carries "msg".
                String why = d == null ? "网络异常" : !ok ? d.optString("error", "网络异常") : d.optString("msg", "服务器返回错误");
                list.addView(note("报表加载失败：" + why, getColor(R.color.danger)));
                return;
            }
            render(d.optJSONArray("data"));
        }));
    }

    private void render(JSONArray records) {
        // type → (category → {笔数, kg, ¥})，插入顺序即显示顺序
        Map<String, Map<String, double[]>> byType = new LinkedHashMap<>();
        for (String t : TYPES) byType.put(t, new LinkedHashMap<>());
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i); if (r == null) continue;
            Map<String, double[]> cats = byType.get(r.optString("type", ""));
            if (cats == null) continue;
            String cat = r.optString("category", "");
            if (cat.isEmpty()) cat = "—";
            double[] s = cats.get(cat);
            if (s == null) { s = new double[3]; cats.put(cat, s); }
            s[0]++; s[1] += r.optDouble("weight", 0); s[2] += r.optDouble("amount", 0);
        }
        double[] all = new double[3];
        for (Map.Entry<String, Map<String, double[]>> e : byType.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            double[] sub = new double[3];
            for (double[] s : e.getValue().values()) for (int k = 0; k < 3; k++) sub[k] += s[k];
            TextView head = tv(e.getKey() + "　" + line(sub), 22, true, getColor(R.color.green900));
            head.setPadding(0, dp(14), 0, dp(6));
            list.addView(head);
            for (Map.Entry<String, double[]> c : e.getValue().entrySet()) {
                TextView row = tv(c.getKey() + "　" + line(c.getValue()), 18, false, getColor(R.color.ink));
                row.setPadding(dp(20), dp(4), 0, dp(4));
                list.addView(row);
            }
            for (int k = 0; k < 3; k++) all[k] += sub[k];
        }
        if (all[0] == 0) { list.addView(note("今日暂无记录", getColor(R.color.muted))); return; }
        TextView total = tv("合计　" + line(all), 22, true, getColor(R.color.ink));
        total.setPadding(0, dp(18), 0, dp(8));
        list.addView(total);
    }

    /** 「N 笔 · x.xx kg · ¥y.yy」 */
    private String line(double[] s) { return (int) s[0] + " 笔 · " + fmt2(s[1]) + " kg · ¥" + fmt2(s[2]); }

    // helpers
    private TextView tv(String s, float sp, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    private TextView note(String s, int color) { TextView t = tv(s, 18, false, color); t.setGravity(Gravity.CENTER); t.setPadding(dp(20), dp(40), dp(20), dp(40)); return t; }
    /**
     * Locale.US keeps "." as the decimal separator whatever the device locale is.
     */
    private String fmt2(double v) { return String.format(Locale.US, "%.2f", v); }
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
