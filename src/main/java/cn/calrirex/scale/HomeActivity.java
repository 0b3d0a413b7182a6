/*
 * Runs the scale's home screen. It shows live weight from the base activity's serial callbacks,
 * today's KPIs built on the client from two API responses, and status dots for network, serial
 * port, scanner and config sync. It also routes each function button to its target screen. Some
 * targets first need a login token, an operator choice or a password gate. onCreate binds the
 * views and then starts the clock, update check, KPI fetch and status refreshes; onResume repeats
 * the refreshes, and onDestroy stops the clock and the update manager.
 */
package cn.calrirex.scale;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.ui.PwdGateDialog;
import cn.calrirex.scale.update.LogReporter;
import cn.calrirex.scale.update.UpdateManager;
import cn.calrirex.scale.usb.UsbProbe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：实时重量、今日 KPI 与各功能入口。 */
public class HomeActivity extends BaseActivity {
    private TextView tvWeight, tvStable, tvTare, tvClock, tvScannerDot;
    private View liveBand;
    private TextView tvOrg, tvNetDot, tvSerialDot;
    private TextView tvSyncDot;      // 配置同步状态
    private TextView kpiPurchase, kpiSale, kpiJigong, kpiWorkers, kpiOrders, tvOrderNote;
    private UpdateManager upd;
    /**
     * The no-argument Handler binds to the thread that builds the activity, so clockTick runs on
     * the UI thread and may touch tvClock directly.
     */
    private final Handler clockHandler = new Handler();
    /**
     * Set only by parseTare and used only in tare label text. A failed parse leaves it at 0 or its
     * previous value.
     */
    private double tareKg = 0;                                  // 皮重（settings.tare · 缺省 0）
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            tvClock.setText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
            // Reposting itself keeps one tick per second alive until onDestroy removes the
            // callback.
            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override protected String pageName() { return "首页"; }
    /**
     * Returning true has the base activity drive the serial port, which delivers onWeight and
     * onSerialState below.
     */
    @Override protected boolean useSerial() { return true; }    // 首页使用串口
    /** 首页进入时不检查残留。 */
    @Override protected boolean checkResidualOnEnter() { return false; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);

        tvWeight = findViewById(R.id.tvWeight);
        liveBand = findViewById(R.id.liveBand);
        tvStable = findViewById(R.id.tvStable);
        tvTare = findViewById(R.id.tvTare);
        tvClock = findViewById(R.id.tvClock);
        tvOrg = findViewById(R.id.tvOrg);
        tvOrderNote = findViewById(R.id.tvOrderNote);
        kpiPurchase = findViewById(R.id.kpiPurchase);
        kpiSale = findViewById(R.id.kpiSale);
        kpiJigong = findViewById(R.id.kpiJigong);
        kpiWorkers = findViewById(R.id.kpiWorkers);
        kpiOrders = findViewById(R.id.kpiOrders);
        tvNetDot = findViewById(R.id.tvNetDot);
        tvSyncDot = findViewById(R.id.tvSyncDot);
        tvSerialDot = findViewById(R.id.tvSerialDot);
        tvScannerDot = findViewById(R.id.tvScannerDot);

        // Must follow the view lookups because refreshOrgLine returns early while tvOrg is null.
        refreshOrgLine();                                       // 绑定单位 + 操作员
        tvOrg.setOnClickListener(v -> startActivity(new Intent(this, OperatorActivity.class)));

        // Must follow the tvTare lookup because parseTare writes that view without a null check.
        parseTare();

        // Piece work and sales go through OperatorActivity with a "target" extra, while purchase
        // opens WeighActivity directly with a "type" extra. Both paths send the user to login when
        // the token is empty.
        findViewById(R.id.btnJigong).setOnClickListener(v -> openViaOperator("jigong"));
        findViewById(R.id.btnSale).setOnClickListener(v -> openViaOperator("sales"));
        findViewById(R.id.btnPurchase).setOnClickListener(v -> open("收购"));
        findViewById(R.id.btnOrder).setOnClickListener(v -> startActivity(new Intent(this, OrdersActivity.class)));
        // 快速称重：走计工
        findViewById(R.id.btnQuickWeigh).setOnClickListener(v -> openViaOperator("jigong"));
        // 采集记录 / 报表须先过密码门禁
        findViewById(R.id.btnRecords).setOnClickListener(v -> adminGate(() -> startActivity(new Intent(this, RecordsActivity.class))));
        findViewById(R.id.btnReport).setOnClickListener(v -> adminGate(() -> startActivity(new Intent(this, ReportActivity.class))));
        // 系统设置：同样经密码门禁
        findViewById(R.id.btnSerial).setOnClickListener(v ->
                PwdGateDialog.show(this, () -> startActivity(new Intent(this, SystemSettingsActivity.class))));
        findViewById(R.id.btnUpdate).setOnClickListener(v -> { if (upd != null) upd.check(true); });
        // Finishing this activity after opening login means Back cannot return to the locked home
        // screen.
        findViewById(R.id.btnLock).setOnClickListener(v -> { speak("已返回登录页"); startActivity(new Intent(this, LoginActivity.class)); finish(); });

        upd = new UpdateManager(this);
        // Any Throwable from the startup check is reported to LogReporter instead of crashing the
        // home screen.
        try { upd.check(); } catch (Throwable t) { LogReporter.crash("home-update", t); }
        reportDevice();        // 上送设备型号/分辨率

        LogReporter.event("home", "进入首页（操作员：" + Store.operator() + "）");
        // post rather than postDelayed shows the time at once instead of after the first second.
        clockHandler.post(clockTick);
        // onResume runs right after onCreate and repeats these refreshes, so both KPI requests go
        // out twice on first start.
        refreshKpi();
        refreshSyncDot();
        refreshScannerDot();
    }

    /** 顶栏单位行：绑定单位名 + 操作员（缺失时显示占位提示）。 */
    private void refreshOrgLine() {
        if (tvOrg == null) return;
        StringBuilder sb = new StringBuilder();
        String subject = Store.subjectName();
        // A null or blank subject name shows the placeholder text instead.
        if (subject == null || subject.trim().isEmpty()) sb.append("未获取到绑定单位");
        else sb.append(subject.trim());
        String op = Store.operator();
        // The operator is appended only when non-blank and not the offline emergency label.
        if (op != null && !op.trim().isEmpty() && !"离线应急".equals(op))
            sb.append(" · 操作员 ").append(op.trim());
        tvOrg.setText(sb.toString());
    }

    private void parseTare() {
        // optString turns a numeric tare into text, so {"tare":2} and {"tare":"1.5"} both parse,
        // giving 2.0 and 1.5. Bad JSON or non-numeric text is caught and leaves tareKg unchanged.
        try { tareKg = Double.parseDouble(new JSONObject(Store.settingsJson()).optString("tare", "0").replace("\"", "").trim()); }
        catch (Exception ignored) {}
        tvTare.setText("皮重 " + String.format(Locale.US, "%.2f", tareKg) + "kg 已扣");
    }

    /**
     * Removing clockTick stops the self-reposting loop so the handler no longer holds this
     * activity after it is destroyed.
     */
    @Override protected void onDestroy() { clockHandler.removeCallbacks(clockTick); if (upd != null) upd.destroy(); super.onDestroy(); }

    private void open(String type) {
        if (Store.token().isEmpty()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        Intent it = new Intent(this, WeighActivity.class); it.putExtra("type", type); startActivity(it);
    }

    /** 业务管理类功能门禁：先过密码门禁，通过后执行。 */
    private void adminGate(Runnable onPass) {
        PwdGateDialog.show(this, onPass);
    }

    private void openViaOperator(String target) {
        if (Store.token().isEmpty()) { startActivity(new Intent(this, LoginActivity.class)); return; }
        Intent it = new Intent(this, OperatorActivity.class);
        it.putExtra("target", target);
        startActivity(it);
    }

    /** 今日 KPI：拉 /records/today 客户端聚合（收购/销售/计工重量 + 计工人数）+ /orders/list 派生完成率。 */
    private void refreshKpi() {
        // runOnUiThread lets the callback update views on whatever thread Api delivers it.
        Api.get("/records/today", (ok, json) -> runOnUiThread(() -> {
            // On failure the network dot turns red and the three weight KPIs read as failed. The
            // worker count keeps its last value.
            if (!ok || json.optInt("code", -1) != 0) { setNetDot(false); kpiPurchase.setText("同步失败"); kpiSale.setText("同步失败"); kpiJigong.setText("同步失败"); return; }
            setNetDot(true);
            JSONArray records = json.optJSONArray("data");
            double pc = 0, sl = 0, jg = 0;
            Set<String> workers = new HashSet<>();
            // A missing "data" array skips the loop, so every KPI shows 0.0 kg and 0 people.
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                // Records with no weight add 0, and records whose type matches none of the three
                // categories are ignored.
                double w = r.optDouble("weight", 0);
                String type = r.optString("type", "");
                if ("收购".equals(type)) pc += w;
                else if ("销售".equals(type)) sl += w;
                else if ("计工".equals(type)) {
                    jg += w;
                    String worker = r.optString("workerName", "");
                    // Only piece-work records count workers, and the set removes duplicates: three
                    // records by W1 and one by W2 count as 2 people.
                    if (worker != null && !worker.isEmpty()) workers.add(worker);
                }
            }
            // fmt rounds to one decimal, so 12.34 kg shows as "12.3  kg".
            kpiPurchase.setText(withUnit(fmt(pc), "kg"));
            kpiSale.setText(withUnit(fmt(sl), "kg"));
            kpiJigong.setText(withUnit(fmt(jg), "kg"));
            kpiWorkers.setText(withUnit(String.valueOf(workers.size()), "人"));
        }));
        // 订单 KPI：派生自"进行中"首单的 done/target（target=0 或无进行中订单显示 0%）；
        // 同时刷新副行订单数（指定/进行中）。
        Api.get("/orders/list", (ok, json) -> runOnUiThread(() -> {
            // A failed orders request changes nothing, and only the records request sets the
            // network dot.
            if (!ok || json.optInt("code", -1) != 0) return;
            JSONArray orders = json.optJSONArray("data");
            int designated = 0, processing = 0;
            JSONObject top = null;
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                String st = o.optString("status", "");
                // Designated orders are counted whatever their status, so one order can count
                // toward both totals.
                if (!o.optString("designated", "").isEmpty()) designated++;
                // The first in-progress order in response order becomes the one whose progress is
                // shown.
                if ("进行中".equals(st)) { processing++; if (top == null) top = o; }
            }
            if (top != null) {
                double tgt = top.optDouble("target", 0), done = top.optDouble("done", 0);
                // done 30 and target 120 give 25%. Done 150 and target 100 give 150, capped to
                // 100%. A target of 0 or less gives 0%, which avoids dividing by zero.
                int pct = tgt > 0 ? (int) Math.min(100, Math.round(done / tgt * 100)) : 0;
                kpiOrders.setText(withUnit(pct + "%", fmt(done) + "/" + fmt(tgt) + "kg 进行中"));
            } else {
                kpiOrders.setText(withUnit("0%", "无进行中订单"));
            }
            tvOrderNote.setText("指定 " + designated + " · 进行中 " + processing + "\n扫码溯源码才计入订单");
            refreshScannerDot();   // 顺带复核扫码枪状态
        }));
    }

    /** 单位淡化：单位缩小（0.48×）并着灰色 #5F6F67。 */
    private CharSequence withUnit(String num, String unit) {
        // A null or empty unit returns the number unstyled.
        if (unit == null || unit.isEmpty()) return num;
        String text = num + "  " + unit;
        SpannableString ss = new SpannableString(text);
        // start is one character into the two-space gap, so "12.3  kg" styles " kg" and leaves the
        // number at full size.
        int start = num.length() + 1, end = text.length();
        ss.setSpan(new ForegroundColorSpan(0xFF5F6F67), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Long units such as "30.0/120.0kg 进行中" drop to 0.30 so the subtitle fits under the
        // percentage.
        float scale = unit.length() > 6 ? 0.30f : 0.48f;   // 长单位再缩一档
        ss.setSpan(new RelativeSizeSpan(scale), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
    private String fmt(double v) { return String.format(Locale.US, "%.1f", v); }

    @Override protected void onResume() {
        super.onResume();
        refreshKpi();            // 从称重页返回等场景 KPI 回刷
        parseTare();
        refreshScannerDot();     // 装上/拔下扫码枪后回首页实时反映
        refreshSyncDot();        // 配置同步完成后回首页可见最新版本
    }

    @Override public void onWeight(final double kg, final boolean stable) {
        super.onWeight(kg, stable);
        runOnUiThread(() -> {
            // The placeholder band is hidden on the first reading and never shown again here.
            if (liveBand != null) liveBand.setVisibility(View.GONE);   // 收到重量即隐掉"读取中"占位条
            tvWeight.setText(String.format(Locale.US, "%.2f", kg));
            tvStable.setText(stable ? "● 实时重量 · 已稳定" : "● 实时重量 · 称重中…");
            tvStable.setTextColor(getColor(stable ? R.color.mint : R.color.amber));
            // The consecutive-frames prefix is added only while the reading is stable.
            tvTare.setText((stable ? "连续 5 帧相同 · " : "") + "皮重 " + String.format(Locale.US, "%.2f", tareKg) + "kg 已扣");
        });
    }

    @Override public void onSerialState(final boolean connected, final String detail) {
        runOnUiThread(() -> {
            boolean mock = serial != null && serial.isMockMode();
            boolean native_ = serial != null && serial.hasNativeData();
            if (tvSerialDot != null) {
                // The checks run in order: mock mode first, then disconnected, then native data
                // arriving, otherwise connected but waiting.
                if (mock) { tvSerialDot.setText("⚠ 模拟称重"); tvSerialDot.setTextColor(getColor(R.color.amber)); }
                else if (!connected) { tvSerialDot.setText("○ 串口未连"); tvSerialDot.setTextColor(getColor(R.color.muted)); }
                else if (native_) { tvSerialDot.setText("● 串口采集中"); tvSerialDot.setTextColor(getColor(R.color.mint)); }
                else { tvSerialDot.setText("● 串口已连（等待数据）"); tvSerialDot.setTextColor(getColor(R.color.amber)); }
            }
            // In mock mode this replaces the label set just above with a longer one that also says
            // the port is not connected.
            if (mock && tvSerialDot != null) { tvSerialDot.setText("⚠ 模拟称重（串口未连）"); tvSerialDot.setTextColor(getColor(R.color.amber)); }
            // Every state change is logged with its detail, whichever label was chosen.
            LogReporter.event("serial-state", (mock ? "模拟模式" : "串口状态变化") + "：" + detail);
        });
    }

    private void setNetDot(boolean ok) {
        if (tvNetDot == null) return;
        tvNetDot.setText(ok ? "● 网络已连接" : "● 网络异常");
        tvNetDot.setTextColor(getColor(ok ? R.color.mint : R.color.danger));
    }

    /** 扫码枪 HID 探测：接入=绿·未接入=灰。 */
    private void refreshScannerDot() {
        if (tvScannerDot == null) return;
        // Probes USB on the UI thread each time. A non-null scanner means connected; the orders
        // callback also calls this.
        boolean ok = cn.calrirex.scale.usb.UsbProbe.findScanner(this) != null;
        tvScannerDot.setText(ok ? "● 扫码枪已连(HID)" : "○ 扫码枪未连");
        tvScannerDot.setTextColor(getColor(ok ? R.color.mint : R.color.muted));
    }

    /** 设备信息上送（型号/分辨率/系统版本）。 */
    private void reportDevice() {
        // Any Throwable is swallowed so device reporting cannot break startup.
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            cn.calrirex.scale.update.LogReporter.event("device",
                    "首页启动：" + android.os.Build.MODEL + "（" + android.os.Build.PRODUCT + "） "
                            + dm.widthPixels + "x" + dm.heightPixels + "px @" + dm.densityDpi
                            + "dpi density=" + dm.density + " Android " + android.os.Build.VERSION.RELEASE
                            + " API" + android.os.Build.VERSION.SDK_INT);
        } catch (Throwable ignored) {}
    }

    /** 配置同步状态：已同步=绿含版号 · 未同步=琥珀。 */
    private void refreshSyncDot() {
        if (tvSyncDot == null) return;
        // Any version above 0 counts as synced and shows its number; 0 or less shows pending in
        // amber.
        int v = Store.configVer();
        if (v > 0) { tvSyncDot.setText("● 配置已同步 v" + v); tvSyncDot.setTextColor(getColor(R.color.mint)); }
        else { tvSyncDot.setText("● 待同步"); tvSyncDot.setTextColor(getColor(R.color.amber)); }
    }
}
