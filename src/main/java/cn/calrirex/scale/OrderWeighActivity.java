/*
 * Runs one weighing session against a single in-progress order. It loads the order, the global
 * tolerance and the per-category standard weights in parallel, then takes serial-scale readings
 * and posts a weight to the order only once the reading is stable and a code has been scanned, by
 * wedge scanner or camera. onWeight writes the shared weight and stable fields, the scan entry
 * points set scannedQr and call commitWeigh, and commitWeigh checks the per-piece standard, posts
 * to /orders/orderAdd, saves a record and clears the code. A finished status from the server, or a
 * manual finish at 100%, sets finishing and swaps the screen for a completion mask that returns to
 * the orders list after 3.5 s.
 */
package cn.calrirex.scale;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.ui.SpeakDialog;
import cn.calrirex.scale.update.LogReporter;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单称重：载入指定订单，重量稳定后必须扫码才计入订单。
 *
 *  · GET /orders/detail/{no} 拉订单，仅"进行中"的订单可称重
 *  · 单件标重：订单标重优先，未标定时取品类标重，均未标定则不校验；容差取 /settings/all 的 stdTolerance
 *  · 扫码：扫码枪直扫或摄像头扫码
 *  · 动作：置零、打印标签（建设中）、申请强制完成、取消订单、确认完成
 *  · 计入：POST /orders/orderAdd，订单状态为已完成时展示完成遮罩
 */
public class OrderWeighActivity extends BaseActivity {

    /**
     * Read once in onCreate from the "orderNo" intent extra and used as the key in every request
     * this screen sends.
     */
    private String orderNo;
    /**
     * Null until loadOrder succeeds, and replaced by the data returned from orderAdd; commitWeigh
     * and renderOrder return early while it is null.
     */
    private JSONObject order;
    /**
     * Latest reading and its stability, written on the UI thread in onWeight; stable gates both
     * scan entry points and commitWeigh, and both fields are reset 1.8 s after a commit that does
     * not finish the order.
     */
    private double weight = 0;
    private boolean stable = false;

    /**
     * Copied from the order in renderOrder; price drives the amounts shown and saved, while done
     * and target drive the progress bar and tryFinish.
     */
    private double price = 0, target = 0, done = 0;
    /** 订单标定的单件标准重量（kg），0 = 未标定 */
    private double orderStd = 0;
    /** 标准重量容差（kg），默认 0.05，由 /settings/all 的 stdTolerance 覆盖 */
    private double tolerance = 0.05;
    /** 品类名 → stdWeight（仅存 >0 的标重）—— loadCategoryStd 拉回后存，commitWeigh 读 */
    private final Map<String, Double> catStdMap = new HashMap<>();

    /**
     * Bound in onCreate before the clock starts or any indicator is set, because clockTick and
     * setStabUi write to these views directly.
     */
    private TextView tvOrderTag, tvOrderNo, tvOrderInfo, tvOrderCat, tvOrderStd, tvOrderPrice;
    private TextView tvVoice, tvClock, tvStable, tvResidual, tvWeight, tvAmount, tvProgress;
    /**
     * progFill's width is resized in renderProgress as a share of its parent's width.
     */
    private View stabBox, stabDot, progFill;

    /* —— 扫码 —— */
    private String scannedQr = null;
    /** 已确认完成，禁止继续计入 */
    private boolean finishing = false;
    /** 防双击重复提交 */
    private boolean submitting = false;

    /**
     * Created during activity construction, so it posts to the main looper; it runs the clock, the
     * residual-clear delay, the post-commit reset and the done-mask auto-return, all of which
     * onDestroy removes.
     */
    private final Handler clockHandler = new Handler();

    /** 摄像头扫码 launcher */
    private final ActivityResultLauncher<ScanOptions> camScanner =
            registerForActivityResult(new ScanContract(), result -> {
                String s = result.getContents();
                if (s != null && !s.isEmpty()) {
                    scannedQr = s.trim();
                    commitWeigh();
                } else {
                    // An empty or cancelled scan leaves scannedQr untouched and only shows the
                    // retry prompt.
                    setScanIdle("已取消扫码，请重新扫描", "未扫码不计入");
                }
            });

    /**
     * Reposts itself every 1000 ms, so the clock keeps ticking from the first post in onCreate
     * until onDestroy removes it.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            tvClock.setText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        resetSpeakOnce();                                           // 先于 super.onCreate 重置单次播报
        super.onCreate(b);
        setContentView(R.layout.activity_order_weigh);
        orderNo = getIntent().getStringExtra("orderNo");

        tvOrderCat  = findViewById(R.id.tvOrderCat);
        tvOrderStd  = findViewById(R.id.tvOrderStd);
        tvOrderTag  = findViewById(R.id.tvOrderTag);
        tvOrderNo   = findViewById(R.id.tvOrderNo);
        tvOrderInfo = findViewById(R.id.tvOrderInfo);
        tvOrderPrice= findViewById(R.id.tvOrderPrice);
        tvStable    = findViewById(R.id.tvStable);
        tvResidual  = findViewById(R.id.tvResidual);
        tvWeight    = findViewById(R.id.tvWeight);
        tvAmount    = findViewById(R.id.tvAmount);
        tvProgress  = findViewById(R.id.tvProgress);
        tvVoice     = findViewById(R.id.tvVoice);
        tvClock     = findViewById(R.id.tvClock);
        stabBox     = findViewById(R.id.stabBox);
        stabDot     = findViewById(R.id.stabDot);
        progFill    = findViewById(R.id.progFill);

        // Each button only dispatches to a method below; all state changes happen there.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnScan).setOnClickListener(v -> launchCamScan());
        findViewById(R.id.btnZero).setOnClickListener(v -> onZero());
        findViewById(R.id.btnPrint).setOnClickListener(v -> printLabel());
        findViewById(R.id.btnForce).setOnClickListener(v -> requestForce());
        findViewById(R.id.btnCancel).setOnClickListener(v -> cancelOrder());
        findViewById(R.id.btnFinish).setOnClickListener(v -> tryFinish());

        // The clock and the initial indicators are set before any reading arrives, so the screen
        // shows its idle state while the requests are pending.
        clockHandler.post(clockTick);
        setStabUi(false, "请放上物品");
        setScanIdle("等待重量稳定…", "未扫码不计入");

        // The three requests run concurrently and may return in any order; renderOrder reads
        // catStdMap as it stands, and loadCategoryStd re-renders once the map is filled if the
        // order is already loaded.
        loadOrder();
        loadTolerance();
        loadCategoryStd();   // 拉 /categories/list 品类标准重量，补全 catStdMap
    }

    @Override protected void onDestroy() {
        clockHandler.removeCallbacks(clockTick);
        // Passing null clears every pending runnable on this handler, including the delayed reset,
        // the residual hide and the auto-return, so none of them touches views or starts an
        // activity after destroy.
        clockHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /* ═══════════════════  Header 页面上下文  ═══════════════════ */
    @Override protected String pageName() { return "订单称重"; }
    @Override protected boolean scannerWedgeEnabled() { return true; }   // 接收扫码枪键盘输入
    @Override protected boolean useSerial() { return true; }             // 使用串口秤

    /* ═══════════════════  载入订单  ═══════════════════ */
    private void loadOrder() {
        // The callback is moved to the UI thread; success needs both a transport ok and code 0. A
        // missing data object yields an empty status, which also closes the screen, so renderOrder
        // only ever runs for an order in progress.
        Api.get("/orders/detail/" + orderNo, (ok, resp) -> runOnUiThread(() -> {
            if (ok && resp.optInt("code", -1) == 0) {
                order = resp.optJSONObject("data");
                String status = order == null ? "" : order.optString("status", "");
                // 仅"进行中"的订单可称重
                if (!"进行中".equals(status)) {
                    toast("该订单当前状态「" + status + "」，请先在订单列表设为当前称重订单");
                    finish();
                    return;
                }
                renderOrder();
            } else {
                toast("订单加载失败"); finish();
            }
        }));
    }

    /** 载入全局设置中的容差，缺省 0.05 kg */
    private void loadTolerance() {
        // stdTolerance is read as a string with quotes stripped, so either a number or a quoted
        // string parses, for example "\"0.08\"" becomes 0.08; a parse error restores 0.05, and a
        // failed request keeps the default.
        Api.get("/settings/all", (ok, resp) -> runOnUiThread(() -> {
            if (ok && resp.optInt("code", -1) == 0) {
                JSONObject d = resp.optJSONObject("data");
                if (d != null) {
                    try { tolerance = Double.parseDouble(d.optString("stdTolerance", "0.05").replace("\"", "")); }
                    catch (Exception e) { tolerance = 0.05; }
                }
            }
        }));
    }

    /**
     * Called on first load, again after the category list arrives, and after each commit with the
     * server's updated order, so every call must rebuild all header text from the order alone.
     */
    private void renderOrder() {
        if (order == null) return;
        String buyer = order.optString("buyer", "");
        String cat   = order.optString("category", "");
        price  = order.optDouble("price", 0);
        target = order.optDouble("target", 0);
        done   = order.optDouble("done", 0);
        // 订单单件标重，null 视为未标定
        orderStd = order.isNull("stdWeight") ? 0 : order.optDouble("stdWeight", 0);

        tvOrderTag.setText("指定订单");
        tvOrderNo.setText(orderNo + " · " + buyer);
        // 标重来源：订单优先，品类兜底
        String flowTip;
        // The header tip uses the same priority as commitWeigh: the order standard if positive,
        // else the category standard. With orderStd 0 and a category at 0.5, it reads "0.50kg
        // (category standard)".
        if (orderStd > 0) flowTip = " · 单件标重 " + fmt(orderStd) + "kg（订单标准）";
        else {
            double catStd = categoryStd(cat);
            flowTip = catStd > 0 ? " · 单件标重 " + fmt(catStd) + "kg（品类标准）" : " · 未设标重（不限单件重量）";
        }
        tvOrderInfo.setText(cat + " · 约定 " + fmt1(target) + "kg × ¥" + fmt(price) + " · 交付 "
                + order.optString("deliverBy", "") + " · " + order.optString("place","") + flowTip);
        tvOrderPrice.setText("¥" + fmt(price));
        tvOrderCat.setText(cat.isEmpty() ? "订单未指定品类" : cat);
        // 订单标定单件 vs 品类标准单件 —— 订单级优先，品类级兜底；均未标定仅提示
        if (orderStd > 0) {
            tvOrderStd.setText("订单标定单件 " + fmt(orderStd) + " kg（按订单标准校验）");
        } else {
            double catStd = categoryStd(cat);
            if (catStd > 0) {
                tvOrderStd.setText("品类标准单件 " + fmt(catStd) + " kg（订单未标定，取品类标准）");
            } else {
                tvOrderStd.setText("订单与品类均未标定单件重量 → 按实际称重重量写入订单");
            }
        }
        renderProgress();
    }

    /** 拉品类表，记录各品类 >0 的 stdWeight */
    private void loadCategoryStd() {
        // Only entries with a non-empty name and a positive stdWeight are stored; null or
        // non-positive weights are skipped, so absence in the map means "no standard". The map is
        // only added to, never cleared.
        Api.get("/categories/list", (ok, resp) -> runOnUiThread(() -> {
            if (ok && resp.optInt("code", -1) == 0) {
                JSONArray cs = resp.optJSONArray("data");
                for (int i = 0; cs != null && i < cs.length(); i++) {
                    JSONObject c = cs.optJSONObject(i);
                    String name = c.optString("name", "");
                    if (name.isEmpty() || c.isNull("stdWeight")) continue;
                    double sw = c.optDouble("stdWeight", 0);
                    if (sw > 0) catStdMap.put(name, sw);
                }
            }
            // 品类标重到手后重绘订单
            if (order != null) renderOrder();
        }));
    }

    /** 按品类名查标重，未标定返回 0 */
    private double categoryStd(String catName) {
        // Returns 0 for a null or empty name or an unknown category, which callers treat as "no
        // standard, skip the check".
        if (catName == null || catName.isEmpty()) return 0;
        Double v = catStdMap.get(catName);
        return v == null ? 0 : v;
    }

    private void renderProgress() {
        // With target 100 and done 40, left is 60 and the bar is at 40%; with done 120, left
        // clamps to 0 and the bar caps at 100%; with target 0, the bar stays at 0.
        double left = Math.max(0, target - done);
        double pctProg = target > 0 ? Math.min(100, (done / target) * 100) : 0;
        tvProgress.setText(fmt1(done) + " / " + fmt1(target) + " kg · 剩 " + fmt1(left) + " kg");
        ViewGroup.LayoutParams lp = progFill.getLayoutParams();
        // 父容器尚未布局时宽度为 0，按屏宽 42% 估算
        int pw = progFill.getParent() instanceof View ? ((View) progFill.getParent()).getWidth() : 0;
        if (pw <= 0) pw = (int) (getResources().getDisplayMetrics().widthPixels * 0.42f);
        // With a parent 1000 px wide at 40%, the fill is 400 px; the 2 px floor keeps a sliver
        // visible at 0%.
        lp.width = Math.max(2, (int) (pw * pctProg / 100.0));
        progFill.setLayoutParams(lp);
    }

    /* ═══════════════════  稳定指示  ═══════════════════ */
    private void setStabUi(boolean isStable, String text) {
        tvStable.setText(text);
        stabBox.setBackgroundResource(isStable ? R.drawable.bg_stab_on : R.drawable.bg_stab_idle);
        // One colour is chosen by state and shared by the text and the dot, so the two always
        // match.
        int c = isStable ? 0xFF8FF0BD : 0xFFFFD166;
        tvStable.setTextColor(c);
        stabDot.setBackgroundColor(c);
    }

    /* ═══════════════════  扫码 UI 状态  ═══════════════════ */
    private void setScanIdle(String bar, String cap) {
        // 仅用中央语音条反馈，cap 不显示
        showVoice(bar, false);
    }
    /**
     * Uses the same neutral voice-bar style as setScanIdle; only setScanErr switches to the error
     * style.
     */
    private void setScanReady(String bar) {
        showVoice(bar, false);
    }
    private void setScanErr(String bar, String cap) {
        // 优先展示原因(cap)，无原因时回退到 bar
        String show = (cap != null && !cap.isEmpty()) ? cap : bar;
        showVoice(show, true);
    }

    /** 显示语音条，err 为 true 时用错误样式 */
    private void showVoice(String txt, boolean err) {
        tvVoice.setText(txt);
        tvVoice.setVisibility(View.VISIBLE);
        tvVoice.setBackgroundResource(err ? R.drawable.bg_s9_voice_err : R.drawable.bg_voice);
        tvVoice.setTextColor(err ? 0xFFFFD3D3 : 0xFF8FE3B3);
    }

    /* ═══════════════════  称重回调  ═══════════════════ */
    @Override public void onWeight(double kg, boolean isStable) {
        // The previous stability and weight are captured before the UI post, so the transition and
        // change checks below compare against the state before this reading is applied.
        boolean wasStable = stable;
        double wasWeight = weight;
        runOnUiThread(() -> {
            weight = kg;
            stable = isStable;
            tvWeight.setText(fmt(kg));

            if (isStable) {
                setStabUi(true, "重量已稳定");
                // 尚未扫码时提示扫码
                if (scannedQr == null) setScanIdle("请扫码计入", "未扫码不计入");
            } else {
                setStabUi(false, "称重中…");
                // 不稳定时清掉旧扫码提示
                setScanIdle("等待重量稳定…", "未扫码不计入");
            }
            // The per-piece amount is the clamped weight times the locked order price: 2.5 kg at
            // 12 gives 30.00, and a negative reading shows 0.00.
            tvAmount.setText("本件金额 ¥" + fmt(Math.max(0, kg) * price) + "（按订单锁定价）");

            // 由不稳定变为稳定且重量超过 0.05 kg 时播报一次
            super.onWeight(kg, isStable);
            if (isStable && !wasStable && kg > ZERO_THRESHOLD_KG) {
                speakOnce("重量已稳定，请扫码计入订单", 3000);
            }
            // 重量变化超过 0.05 kg 时允许再次播报
            if (Math.abs(kg - wasWeight) > 0.05) allowSpeakAgain("重量已稳定，请扫码计入订单");
        });
    }

    /** 台面残留重量提示 */
    @Override protected void onResidualFound() {
        // The base handler runs first and updates lastWeightKg, which the warning text then shows.
        super.onResidualFound();
        runOnUiThread(() -> {
            if (tvResidual != null) {
                tvResidual.setText("⚠ 台面有残留重量 "
                        + fmt(lastWeightKg) + " kg\n" + MSG_RESIDUAL);
                tvResidual.setVisibility(View.VISIBLE);
            }
        });
    }
    @Override protected void residualResolved(String trigger) {
        super.residualResolved(trigger);
        // 重量归零后隐藏残留提示
        clockHandler.postDelayed(() -> {
            if (tvResidual != null && "重量已归零".equals(trigger)) {
                tvResidual.setVisibility(View.GONE);
                allowSpeakAgain("重量已稳定，请扫码计入订单");
            }
        }, RESIDUAL_CLEAR_DELAY_MS);
    }
    @Override protected void onZeroFailed() {
        super.onZeroFailed();
        // The danger colour stays until the next setStabUi call, which resets both the text and
        // the colour.
        runOnUiThread(() -> {
            if (tvStable != null) {
                tvStable.setText("⚠ 置零失败，请取下物品后重试");
                tvStable.setTextColor(getColor(R.color.danger));
            }
        });
    }

    /** 置零 */
    private void onZero() {
        // The display is cleared before doZero reports back; its callback then sets the indicator
        // by result and hides the residual warning either way.
        weight = 0;
        tvWeight.setText("0.00");
        // 清零后允许下次稳定再播语音
        allowSpeakAgain("重量已稳定，请扫码计入订单");
        doZero((msg, isFail) -> {
            if (isFail) {
                toast(msg);
                setStabUi(false, "置零失败，请取下物品后重试");
            } else {
                setStabUi(false, "已置零 · 请放上物品");
                setScanIdle("等待重量稳定…", "未扫码不计入");
            }
            if (tvResidual != null) tvResidual.setVisibility(View.GONE);
        });
    }

    /* ═══════════════════  扫码入口 ═══════════════════ */
    @Override protected void onScannerCode(String qr) {
        // A wedge code that arrives while the reading is unstable is dropped, not stored, so the
        // operator must scan again once it is stable.
        runOnUiThread(() -> {
            markUserActed("扫码");
            if (!stable) {
                setScanIdle("请先等待重量稳定，再扫码", "未扫码不计入");
                speak("请先等待重量稳定，再扫码");
                return;
            }
            scannedQr = qr;
            setScanReady("已扫码 " + qr + " · 计入中…");
            commitWeigh();
        });
    }
    private void launchCamScan() {
        // The camera opens only while the reading is stable; the same prompt and speech as the
        // wedge path are used when it is not.
        if (!stable) {
            setScanIdle("请先等待重量稳定，再扫码", "未扫码不计入");
            speak("请先等待重量稳定，再扫码");
            return;
        }
        ScanOptions opts = new ScanOptions();
        // Limited to QR codes, so other barcode types are not returned to the callback.
        opts.setDesiredBarcodeFormats("QR_CODE");
        opts.setPrompt("扫溯源码计入订单");
        opts.setBeepEnabled(true);
        opts.setOrientationLocked(true);
        // Any launch failure, including a missing camera, is caught as a Throwable and only shown
        // as a toast.
        try { camScanner.launch(opts); }
        catch (Throwable t) { toast("相机启动失败"); }
    }

    /* ═══════════════════  提交称重  ═══════════════════ */
    private void commitWeigh() {
        // The guards run in a fixed order: no order, already finishing, a request in flight, no
        // code, unstable, then the per-piece standard. Only a request that passes all of them
        // reaches the network.
        if (order == null) return;
        if (finishing) return;
        if (submitting) { speak("正在计入，请稍候"); return; }
        String qrv = scannedQr;
        if (qrv == null || qrv.isEmpty()) {
            setScanIdle("未扫码不计入，请先扫码", "必扫 · 防伪校验");
            speak("未扫码不计入订单，请先扫码");
            return;
        }
        if (!stable) {
            setScanIdle("重量未稳定，稍候…", "未扫码不计入");
            speak("重量未稳定，请稍候");
            return;
        }

        // 标重：订单优先，订单未标定时取品类；均未标定则不校验
        double catStd = 0;
        // The category is looked up only when the order has no standard of its own, so an order
        // standard always overrides the category.
        if (orderStd <= 0) catStd = categoryStd(order.optString("category", ""));
        double std = orderStd > 0 ? orderStd : catStd;
        // With std 0.50 and tolerance 0.05, 0.58 kg (difference 0.08) is rejected and 0.53 kg is
        // accepted; a difference exactly equal to the tolerance is not rejected, and std 0 skips
        // the check entirely.
        if (std > 0 && Math.abs(weight - std) > tolerance) {
            String stdSource = orderStd > 0 ? "订单单件标准" : "品类标准";
            double diff = Math.abs(weight - std);
            setScanErr("不满足" + stdSource + " " + fmt(std) + "±" + tolerance + "kg",
                    "不满足" + stdSource + " " + fmt(std) + " 千克，误差 "
                    + fmt(diff) + " 千克，无法计入订单");
            speak("不满足" + stdSource + "，无法计入订单");
            return;
        }
        // The weight is rounded to 2 decimals and clamped at 0: 1.236 becomes 1.24, and -0.01
        // becomes 0.
        double net = Math.max(0, Math.round(weight * 100) / 100.0);
        // Set before posting and cleared first thing in the callback on both paths, so a second
        // scan during the request only triggers the "please wait" speech.
        submitting = true;
        try {
            Api.post("/orders/orderAdd", new JSONObject().put("orderNo", orderNo).put("weight", net).put("actor", "秤端"), (ok, resp) -> runOnUiThread(() -> {
                submitting = false;
                // On failure the server's msg is shown if there is a response, otherwise a network
                // message; the failure is also logged with the order number and the weight.
                if (!ok || resp == null || resp.optInt("code", -1) != 0) {
                    String msg = resp != null ? resp.optString("msg", "计入失败") : "网络异常，请检查网络";
                    setScanErr("计入失败：" + msg, "计入失败：" + msg);
                    toast("计入失败：" + msg);
                    speak("计入失败：" + msg);
                    LogReporter.event("order-weigh", "订单计入失败：" + msg + " orderNo=" + orderNo + " net=" + net);
                    return;
                }
                JSONObject data = resp.optJSONObject("data");
                // Completion is taken from the returned order status, and the order is replaced
                // and re-rendered so done and target update on screen.
                boolean finished = data != null && "已完成".equals(data.optString("status", ""));
                if (data != null) { order = data; renderOrder(); }

                // Must run before scannedQr is cleared below, because saveRecord writes the
                // scanned code into the record's qr and label.
                saveRecord(net);

                // 语音报进度
                double doneV = data != null ? data.optDouble("done", 0) : 0;
                double tgtV  = data != null ? data.optDouble("target", 0) : 0;
                // With done 75 and target 100 it reports 75%; the ratio is rounded and capped at
                // 100, and a missing target gives 0.
                int progressPct = tgtV > 0 ? (int) Math.min(100, Math.round((doneV / tgtV) * 100)) : 0;
                setScanReady("✓ 码 " + (scannedQr!=null?scannedQr:"") + " 防伪校验通过，已计入订单");
                showVoice("已计入订单 " + fmt(net) + " kg，订单进度 " + progressPct + "%", false);
                speak("已计入订单，进度百分之" + progressPct);
                // 一次扫码只计入一笔
                scannedQr = null;

                // A finished order shows the mask instead of scheduling the reset, so no new piece
                // is awaited.
                if (finished) {
                    finishing = true;   // a later scan adds nothing to the finished order
                    speakCritical("订单已完成");
                    showDoneMask(doneV);
                } else {
                    // 延时复位重量与稳定状态，等待下一件
                    clockHandler.postDelayed(() -> {
                        // stable is forced to false so a fresh stable reading is needed before the
                        // next scan can commit.
                        weight = 0; stable = false;
                        tvWeight.setText("0.00");
                        setStabUi(false, "请放上物品");
                        setScanIdle("等待重量稳定…", "未扫码不计入");
                    }, 1800);
                }
            }));
        } catch (Exception e) { toast("请求失败"); speak("请求失败，请检查网络"); }
    }

    /** 保存称重流水，上传失败时入离线队列 */
    private void saveRecord(double weightKg) {
        // The record takes category from the updated order and amount rounded to 2 decimals (1.24
        // kg at 12.5 gives 15.5); scaleId is fixed at 1.
        try {
            String pseudoLabel = scannedQr != null ? scannedQr : "";
            JSONObject rec = new JSONObject()
                    .put("type", "订单")
                    .put("category", order.optString("category", ""))
                    .put("weight", weightKg)
                    .put("price", price)
                    .put("amount", Math.round(weightKg * price * 100) / 100.0)
                    .put("operatorName", Store.operator())
                    .put("operatorId", Store.operatorId())
                    .put("qr", pseudoLabel)
                    .put("label", pseudoLabel)
                    .put("orderId", orderNo)
                    .put("scaleId", 1);

            // The callback is not moved to the UI thread and touches no views; any failure,
            // network or non-zero code, queues the record in Store for later upload and logs why.
            Api.post("/records/add", rec, (ok, resp) -> {
                if (!ok || resp == null || resp.optInt("code", -1) != 0) {
                    Store.enqueue(rec);
                    LogReporter.event("order-weigh", "订单流水入离线队列：网络=" + ok + " code=" + (resp == null ? "null" : resp.optInt("code", -1)) + " orderNo=" + orderNo);
                }
            });
        } catch (Exception ignored) {}
    }

    /* ═══════════════════  完成此笔  ═══════════════════ */
    private void tryFinish() {
        // target<=0 时按 0% 处理
        double pp = target > 0 ? (done / target) * 100 : 0;
        // done 98 of target 100 gives 98%, so a dialog blocks finishing; at 100% or more the order
        // is finished locally, with no server request.
        if (pp < 100) {
            SpeakDialog.alert(this,
                    "该笔订单尚未完成无法确认完成（已称 " + fmt1(done) + "/" + fmt1(target) + "kg）。\n" +
                    "可继续称重，或申请强制完成（须采购方小程序确认）。",
                    "未达约定量", null);
            speak("订单尚未完成，无法确认完成");
            return;
        }
        // Setting finishing stops commitWeigh from adding further weights before the mask replaces
        // the screen.
        finishing = true;
        speakCritical("订单已完成");
        showDoneMask(done);
    }

    /** 完成遮罩，3.5 秒后自动回订单列表 */
    private void showDoneMask(double doneKg) {
        // The mask is built in code and replaces the whole content view, so the views bound in
        // onCreate are no longer on screen afterwards.
        FrameLayout mask = new FrameLayout(this);
        // 半透明底色
        View bg = new View(this);
        bg.setBackgroundColor(0xCC0A140F);
        // The -1 sizes make the dimmed background fill the whole mask.
        mask.addView(bg, new LinearLayout.LayoutParams(-1, -1));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        box.setBackgroundResource(R.drawable.bg_done_box);
        box.setPadding(dp(30), dp(28), dp(30), dp(24));

        TextView em = new TextView(this);
        em.setText("🎉");
        em.setTextSize(40f);
        box.addView(em);

        TextView t1 = new TextView(this);
        t1.setText("订单完成！");
        t1.setTextSize(22f);
        t1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t1.setTextColor(getColor(R.color.green900));
        t1.setPadding(0, dp(8), 0, dp(6));
        box.addView(t1);

        TextView t2 = new TextView(this);
        // The amount uses the done weight times price, rounded to 2 decimals: 40.0 kg at 12.5
        // gives 500.00.
        t2.setText(orderNo + " · 实际称重 " + fmt1(doneKg) + " kg · 金额 ¥" + fmt(Math.round(doneKg * price * 100) / 100.0));
        t2.setTextSize(14f);
        t2.setTextColor(getColor(R.color.muted));
        t2.setGravity(android.view.Gravity.CENTER);
        t2.setPadding(0, dp(4), 0, dp(16));
        box.addView(t2);

        TextView btn = new TextView(this);
        btn.setText("回首页看进度");
        btn.setTextSize(15f);
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setTextColor(0xFFFFFFFF);
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setBackgroundResource(R.drawable.bg_pill_on);
        btn.setPadding(dp(30), dp(11), dp(30), dp(11));
        // The button opens the home screen, while the timer below opens the orders list; both
        // paths finish this activity.
        btn.setOnClickListener(v -> {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
        box.addView(btn);

        // The -2 sizes wrap the content box, and it is centred over the dimmed background.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER);
        mask.addView(box, lp);

        setContentView(mask);

        // 自动 3.5 秒回列表
        clockHandler.postDelayed(() -> {
            // Runs 3.5 s after the mask appears unless onDestroy has already removed it from the
            // handler.
            startActivity(new Intent(this, OrdersActivity.class));
            finish();
        }, 3500);
    }

    /* ═══════════════════  打印标签 / 强制完成 / 取消  ═══════════════════ */
    private void printLabel() {
        // 打印尚未实现，仅提示
        toast("标签打印（S10）建设中：请先用系统设置→打印机测试确认 USB 打印");
    }

    /**
     * Sends only a request for the buyer to confirm; no local order state changes, and the result
     * is shown as a toast.
     */
    private void requestForce() {
        SpeakDialog.confirm(this,
                "申请强制完成",
                "当前已称 " + fmt1(done) + "/" + fmt1(target) + "kg，未达约定量。\n" +
                "申请强制完成须采购方在小程序端确认。",
                "确定申请",
                () -> {
                    try {
                        Api.post("/orders/requestForce", new JSONObject().put("orderNo", orderNo).put("actor","秤端"),
                                (ok, resp) -> runOnUiThread(() -> toast(ok && resp.optInt("code", -1) == 0 ? "已申请强制完成，待采购方确认" : "申请失败：" + resp.optString("msg",""))));
                    } catch (Exception e) { toast("请求失败"); }
                },
                "取消", null);
    }

    /**
     * The cancel request always names the processor as the party at fault; only a code 0 response
     * closes the screen.
     */
    private void cancelOrder() {
        SpeakDialog.confirm(this,
                "取消订单",
                "取消订单将按违约扣除保证金。确定取消？",
                "确定取消",
                () -> {
                    try {
                        Api.post("/orders/cancel", new JSONObject().put("orderNo", orderNo).put("faultRole","加工方").put("actor","秤端"),
                                (ok, resp) -> runOnUiThread(() -> { boolean cancelled = ok && resp.optInt("code", -1) == 0;
                                    toast(cancelled ? "订单已取消" : "取消失败：" + resp.optString("msg","")); if (cancelled) finish(); }));
                    } catch (Exception e) { toast("请求失败"); }
                },
                "再想想", null);
    }

    /** 模拟模式且未稳定时提示串口未连 */
    @Override public void onSerialState(boolean connected, String detail) {
        // Only a mock-mode serial link with an unstable reading changes the indicator; the
        // connected and detail arguments are not read here.
        runOnUiThread(() -> {
            if (serial != null && serial.isMockMode() && !stable) {
                setStabUi(false, "⚠ 模拟称重 · 串口未连");
            }
        });
    }

    /* ═══════════════════  工具  ═══════════════════ */
    private String fmt(double v) { return String.format(Locale.US, "%.2f", v); }
    /**
     * Both formatters use Locale.US so the decimal separator is always a dot, whatever the device
     * locale.
     */
    private String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }
    /**
     * Converts dp to pixels by truncating: 30 dp at density 2.75 gives 82 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
}
