/*
 * Runs the weighing screen for three modes chosen by the "type" extra: 计工 piece-work tallying, 销售
 * sales and 收购 purchases. Readings arrive through onWeight and update the shared weight and stable
 * fields, which drive the stability banner, spoken prompts and renderCalc's amount and button
 * states. In 计工, a wedge scan is accepted only while stable and goes through checkQrReuse, then
 * onScanned, then saveRecord. In 销售/收购, a unit price from the numpad or autoFillPrice is needed
 * before doSettle (or doAcc plus settleWithAcc in 销售) posts records and afterSettle resets the
 * screen. The parallel category lists filled by loadCats are indexed by catIdx everywhere, so they
 * must stay the same length.
 */
package cn.calrirex.scale;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.ui.NumpadView;
import cn.calrirex.scale.update.LogReporter;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 称重页 · 计工 / 销售 / 收购。onWeight 驱动稳定态切换，
 * 稳定时语音播报（计工/销售不同话术）。
 * 销售/收购：单价通过数字键盘输入，或由后台品类价自动带入。
 */
public class WeighActivity extends BaseActivity {
    /**
     * View references are filled by bindViews. The scan-card group is assigned null there, so the
     * methods that use those views test for null before touching them.
     */
    private TextView tvWeight, tvStab, tvSub, tvMode, tvHead, tvClock, tvVoice, tvNotice, tvResidual;
    private TextView tvCat, tvCatLabel;
    private TextView tvScan, tvScanLabel, tvScanHint;          // 计工扫码
    private View scanCard;                                    // 扫码工人码整卡
    private TextView tvTickCnt, tvTickSum, tvTickPeople, tvTickCat;   // 计工本件记录
    private TextView tgSingle, tgCont, tvModeDesc, tvPriceUnit;
    private View stabBox, stabDot, ticksBox, priceBox, toggleBox, btnMain, btnSettle, btnScanCam;
    private Button btnAcc;
    private View btnZero;
    private EditText etPrice;
    private View catChipsScroll;
    private LinearLayout catChips;
    private TextView tvTradeNote;
    private View accListBox;          // 销售多品种累加列表容器
    private LinearLayout accListInner;// 累加行容器
    private TextView accTotal;
    private TextView tvAmount;

    /**
     * Compared literally against "计工", "销售" and "收购" throughout. onCreate replaces it only when
     * the intent extra is present and non-empty.
     */
    private String type = "计工";
    /**
     * weight is the latest reading in kg, written by onWeight and cleared by resetScaleState and
     * onZero. tare starts at 0 and is what the four-argument saveRecord passes on as the tare.
     */
    private double weight = 0, tare = 0;
    private boolean stable = false;
    private boolean contMode = false;   // 默认单次计工
    private int catIdx = 0;
    /**
     * On-screen tally of scanned pieces. sum is re-rounded to two decimals on every addition, so
     * float drift never builds up in the shown total.
     */
    private int cnt = 0; private double sum = 0;
    /**
     * cats, stdWeights, buyPrices, salePrices and piecePrices are parallel lists indexed by
     * catIdx. loadCats clears and refills all five in one pass, so they keep equal length.
     * stdWeights uses -1 for "no standard weight", and the two trade price lists use NaN for "not
     * set".
     */
    private final List<String> cats = new ArrayList<>();
    private final List<Double> stdWeights = new ArrayList<>();
    private final List<Double> buyPrices = new ArrayList<>();
    // 各品类销售参考价（与收购价并列）
    private final List<Double> salePrices = new ArrayList<>();
    // 用户已在单价框手输过，再切品类时不再自动覆盖；结算后清零
    private boolean priceTouched = false;
    // 各品类计件单价
    private final List<Double> piecePrices = new ArrayList<>();
    /**
     * Replaced by stdTolerance from /settings/all in loadCats, with 0.05 as the fallback when the
     * value cannot be parsed.
     */
    private double tolerance = 0.05;
    /**
     * Per-kg unit price. A value of 0 or less means "not entered": renderCalc disables the
     * buttons, and doAcc and doSettle open the numpad instead. It is set by the numpad confirm or
     * autoFillPrice and reset to 0 in afterSettle.
     */
    private double price = 0;

    /**
     * Created with the no-argument constructor during field initialization on the main thread, so
     * clockTick runs on the UI thread and may write tvClock directly.
     */
    private final android.os.Handler clockHandler = new android.os.Handler();
    /**
     * Holds the delayed tasks: settle wrap-up, re-arming the stable prompt and hiding the residual
     * hint. onDestroy cancels every one of them with a single null-token call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean settling = false;   // 结算重入保护（双击/防抖期间再次点击丢弃）

    // QR 前缀 → 工人名缓存
    private final Map<String, String> qrPrefixToWorker = new HashMap<>();

    // 今日计工参与者去重集合：每次扫码成功 add 后刷新 tvTickPeople
    private final Set<String> todayWorkers = new HashSet<>();

    // 销售累加记录（每笔 category/weight/price/amount/tare）
    private final List<JSONObject> accList = new ArrayList<>();

    /**
     * registerForActivityResult has to be called before the activity is started, which a field
     * initializer guarantees. The scan library reports a cancelled scan as null contents, handled
     * here the same as an empty result.
     */
    private final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(
            new ScanContract(),
            result -> {
                String contents = result.getContents();
                if (contents == null || contents.isEmpty()) {
                    setScanIdle("已取消扫码");
                } else {
                    // Trimmed so stray whitespace from the scanner does not end up in the saved qr
                    // value or shift the dash lookup in onScanned.
                    onScanned(contents.trim());
                }
            });

    /**
     * Reposts itself every 1000 ms, so one post in onCreate keeps the HH:mm:ss clock running until
     * onDestroy removes the callback.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            tvClock.setText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
            clockHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Steps run in this order: read the mode, bind views, configure per-mode visibility, wire
     * listeners, start the async loads, then set the initial mode, stability and accumulation
     * display. The views must be bound before anything touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 进入页面时清 speakOnce 去重状态
        resetSpeakOnce();
        // setContentView has to precede bindViews, because findViewById can only find views after
        // the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weigh);

        String t = getIntent().getStringExtra("type");
        if (t != null && !t.isEmpty()) type = t;
        // These flags are computed once. The lambdas below capture isBuy, so the numpad title for
        // the price field is fixed for the life of the activity.
        boolean isSale = "销售".equals(type);
        boolean isBuy = "收购".equals(type);
        boolean counting = "计工".equals(type);

        bindViews();
        tvMode.setText("⚖ " + type + "称重");
        // 收购专属角标配色，其余模式用普通角标
        if (isBuy) {
            tvMode.setTextColor(0xFFFFD166);
            tvMode.setBackgroundResource(R.drawable.bg_badge_buy);
        } else {
            tvMode.setTextColor(0xFF8FF0BD);
            tvMode.setBackgroundResource(R.drawable.bg_badge_normal);
        }
        // Shows 未验证 when Store.operator() returns an empty string.
        tvHead.setText(type + "称重 · "
                + (Store.operator().isEmpty() ? "未验证" : Store.operator()));

        // 计工专属：连续/单次开关（销售/收购强制单次，隐藏）
        toggleBox.setVisibility(counting ? View.VISIBLE : View.GONE);
        tvModeDesc.setVisibility(counting ? View.VISIBLE : View.GONE);
        // 品类标题随模式：计工的连续/单次语义不同；销售/收购统一 chip 一次点
        tvCatLabel.setText(counting ? "当前品类（连续模式固定，单次可换）"
                                    : "当前品类（点击下方 chip 选择）");
        // 品类统一用芯片条选择，tvCat 隐藏
        boolean multiCat = isSale || isBuy;
        // The chip strip is used in every mode, and tvCat stays hidden. showCat still writes
        // tvCat, so its text is ready if it is ever shown.
        catChipsScroll.setVisibility(View.VISIBLE);
        tvCat.setVisibility(View.GONE);
        // The price box, notice, settle button, amount and trade note appear only for 销售 and 收购.
        // 计工 has no price input, and renderCalc skips its amount logic in that mode.
        priceBox.setVisibility(multiCat ? View.VISIBLE : View.GONE);
        tvPriceUnit.setText(isBuy ? "元/kg · 收购价（必填）" : "元/kg · 销售价（必填）");
        // 操作说明横条：仅销售/收购
        tvNotice.setVisibility(multiCat ? View.VISIBLE : View.GONE);
        tvNotice.setText(isBuy
                ? "收购流程与销售一致，但结算方向相反：点击【确认结算】→ 生成正式订单 → 向对方付款（无收款码）。"
                : "销售流程：选择品类并输入实时单价 → 称重稳定 → 确认结算（弹收款码，人工确认收款）。");
        // 结算主按钮：计工不用；收购同样走结算
        btnSettle.setVisibility(multiCat ? View.VISIBLE : View.GONE);
        // 累加按钮：仅销售
        btnAcc.setVisibility(isSale ? View.VISIBLE : View.GONE);
        if (isSale) { btnMain.setVisibility(View.GONE); }
        tvAmount.setVisibility(multiCat ? View.VISIBLE : View.GONE);
        if (scanCard != null) scanCard.setVisibility(View.GONE);
        // 底部"返回首页"按钮（销售页隐藏）
        btnMain.setVisibility(isSale ? View.GONE : View.VISIBLE);
        ((android.widget.TextView) btnMain).setText("返回首页");
        // Opens HomeActivity and then finishes this one, so the back stack does not keep a
        // weighing page behind home.
        btnMain.setOnClickListener(v -> {
            speak("返回首页");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
        // 累加小票：仅计工显示
        ticksBox.setVisibility(counting ? View.VISIBLE : View.GONE);
        // 右栏注释
        tvTradeNote.setVisibility(multiCat ? View.VISIBLE : View.GONE);
        tvTradeNote.setText(isBuy
                ? "确认结算后该笔即成为正式订单（向对方付款）"
                : "确认结算后该笔即成为正式订单（向客户收款）");

        // priceTouched is set as soon as the field is tapped, before the numpad opens. Cancelling
        // still counts as a manual edit, so later category switches no longer auto-fill the price
        // until afterSettle clears the flag.
        etPrice.setOnClickListener(v -> {
            priceTouched = true;   // 用户主动改价，切品类不再覆盖
            openNumpad(etPrice, isBuy ? "输入收购价（元/kg）" : "输入实时单价（元/kg）", true);
        });
        btnZero.setOnClickListener(v -> onZero());
        // In 销售 with accumulated rows, a positive current price is still required, then the
        // reconciliation list is shown. In every other case doSettle handles the single current
        // weight and runs its own price check.
        btnSettle.setOnClickListener(v -> {
            if ("销售".equals(type) && !accList.isEmpty()) {
                if (price <= 0) {
                    speakCritical("请先输入单价");
                    showNotice("请先输入单价，可在价格框输入或由后台品类价自动带入");
                    openNumpad(etPrice, "输入实时单价（元/kg）", true);
                    return;
                }
                settleWithAcc();
            }
            else doSettle();
        });
        btnAcc.setOnClickListener(v -> doAcc());
        // 累加界面返回首页
        findViewById(R.id.btnAccBack).setOnClickListener(v -> {
            speak("返回首页");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });

        // The toggle listeners are attached only in 计工. setMode also forces contMode to false in
        // other modes, so continuous mode cannot be reached there.
        if (counting) {
            tgSingle.setOnClickListener(v -> setMode(false));
            tgCont.setOnClickListener(v -> setMode(true));
        }

        // 异步加载品类，fallback 默认
        loadCats();
        // 加载工人列表 + 今日计工参与者
        loadWorkers();
        // loadCats, loadWorkers and loadTodayParticipants fire independent requests. Each callback
        // hops to the UI thread and updates only its own state, so their completion order does not
        // matter.
        loadTodayParticipants();

        clockHandler.post(clockTick);
        // setMode(false) also calls renderCalc. In 销售/收购 with price still 0, this leaves the
        // settle and accumulate buttons disabled until a price exists.
        setMode(false);   // 默认单次计工
        setStabUi(false, "请放上物品");
        // 销售累加区初始态：显示"尚未累加"提示
        renderAccList();
    }

    @Override
    protected void onDestroy() {
        // 清时钟回调 + 清所有延迟任务（结算收尾、单次计工延迟重置等）
        clockHandler.removeCallbacks(clockTick);
        // The null token removes every pending Runnable on mainHandler. A settle whose 400 ms
        // wrap-up has not yet run therefore shows no pay dialog once the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindViews() {
        tvWeight = findViewById(R.id.tvWeight);
        tvStab = findViewById(R.id.tvStab);
        tvSub = findViewById(R.id.tvSub);
        tvMode = findViewById(R.id.tvMode);
        tvHead = findViewById(R.id.tvHead);
        tvClock = findViewById(R.id.tvClock);
        tvVoice = findViewById(R.id.tvVoice);
        tvNotice = findViewById(R.id.tvNotice);
        tvResidual = findViewById(R.id.tvResidual);
        tvCat = findViewById(R.id.tvCat);
        tvCatLabel = findViewById(R.id.tvCatLabel);
        // These views are assigned null rather than looked up, so setScanIdle, setScanReady and
        // setScanErr return at their first check.
        tvScan = null; tvScanLabel = null; tvScanHint = null; scanCard = null;  // 无卡片
        tvTickCnt = findViewById(R.id.tvTickCnt);
        tvTickSum = findViewById(R.id.tvTickSum);
        tvTickPeople = findViewById(R.id.tvTickPeople);
        tvTickCat = findViewById(R.id.tvTickCat);
        tgSingle = findViewById(R.id.tgSingle);
        tgCont = findViewById(R.id.tgCont);
        tvModeDesc = findViewById(R.id.tvModeDesc);
        stabBox = findViewById(R.id.stabBox);
        stabDot = findViewById(R.id.stabDot);
        priceBox = findViewById(R.id.priceBox);
        toggleBox = findViewById(R.id.toggleBox);
        tvPriceUnit = findViewById(R.id.tvPriceUnit);
        ticksBox = findViewById(R.id.ticksBox);
        etPrice = findViewById(R.id.etPrice);
        btnMain = findViewById(R.id.btnMain);
        btnSettle = findViewById(R.id.btnSettle);
        btnZero = findViewById(R.id.btnZero);
        btnScanCam = null;  // 无拍照按钮
        catChips = findViewById(R.id.catChips);
        catChipsScroll = findViewById(R.id.catChipsScroll);
        tvTradeNote = findViewById(R.id.tvTradeNote);
        accListBox = findViewById(R.id.accBox);
        accListInner = findViewById(R.id.accList);
        accTotal = findViewById(R.id.accTotal);
        tvAmount = findViewById(R.id.tvAmount);
        btnAcc = findViewById(R.id.btnAcc);
    }

    /** 相机扫码入口（当前页面无按钮调用）。 */
    private void openCameraScan() {
        // Beep is turned off and orientation is locked for the camera scanner. A launch failure is
        // caught and routed to setScanErr instead of crashing.
        ScanOptions o = new ScanOptions();
        o.setPrompt("将工人码放入框内");
        o.setBeepEnabled(false);
        o.setOrientationLocked(true);
        try { scanner.launch(o); }
        catch (Throwable e) { setScanErr("无法启动相机，请改用扫码枪"); }
    }

    // ===== 模式 =====
    private void setMode(boolean cont) {
        // contMode can become true only in 计工. In other modes the toggle views are left untouched,
        // and the method only refreshes renderCalc.
        contMode = cont && "计工".equals(type);
        if ("计工".equals(type)) {
            tgSingle.setBackgroundResource(contMode ? R.drawable.bg_toggle_off : R.drawable.bg_toggle_on);
            tgCont.setBackgroundResource(contMode ? R.drawable.bg_toggle_on : R.drawable.bg_toggle_off);
            tgSingle.setTextColor(contMode ? getColor(R.color.muted) : 0xFFFFFFFF);
            tgCont.setTextColor(contMode ? 0xFFFFFFFF : getColor(R.color.muted));
            tvModeDesc.setText(contMode
                    ? "连续：品类固定不换 · 超重语音提示"
                    : "单次：每件可换品类 · 不提示「请放入下一件」");
            // 品类标题随连续/单次切换：连续提示"品类固定"，单次提示"可换"
            tvCatLabel.setText(contMode ? "当前品类（连续模式固定）" : "当前品类（单次可换）");
        }
        renderCalc();
    }

    /**
     * Returns exactly the text onWeight passes to speakOnce for the current mode.
     * allowSpeakAgain(stableKey()) therefore re-arms that specific prompt and no other.
     */
    private String stableKey() {
        return "计工".equals(type) ? "重量已稳定，请扫码" : "重量已稳定，请确认结算";
    }

    // ===== 稳定态 =====
    private void setStabUi(boolean isStable, String subText) {
        // The same colour is used for the label and the dot: green when stable, amber while
        // settling or idle.
        tvStab.setText(subText);
        stabBox.setBackgroundResource(isStable ? R.drawable.bg_stab_on : R.drawable.bg_stab_idle);
        int col = isStable ? 0xFF8FF0BD : 0xFFFFD166;
        tvStab.setTextColor(col);
        stabDot.setBackgroundColor(col);
        // 计工扫码卡：仅稳定后才能扫码
        if ("计工".equals(type)) {
            // In 计工 the scan card follows stability, so a scan is advertised as ready only while
            // the weight is stable.
            if (isStable) setScanReady("请扫码", "工人码 · 一次性");
            else setScanIdle("等待重量稳定…");
        }
    }

    /**
     * setScanIdle, setScanReady and setScanErr differ only in background, text colour and hint
     * text. All three return immediately when scanCard or tvScan is null.
     */
    private void setScanIdle(String subText) {
        if (scanCard == null || tvScan == null) return;
        scanCard.setBackgroundResource(R.drawable.bg_scan_idle);
        tvScan.setTextColor(getColor(R.color.ink));
        tvScan.setText(subText);
        if (tvScanHint != null) tvScanHint.setText("工人码 · 一次性");
    }
    private void setScanReady(String title, String sub) {
        if (scanCard == null || tvScan == null) return;
        scanCard.setBackgroundResource(R.drawable.bg_scan_ready);
        tvScan.setTextColor(getColor(R.color.green900));
        tvScan.setText(title);
        if (tvScanHint != null) tvScanHint.setText(sub);
    }
    private void setScanErr(String sub) {
        if (scanCard == null || tvScan == null) return;
        scanCard.setBackgroundResource(R.drawable.bg_scan_err);
        tvScan.setTextColor(0xFF7A1F1F);
        tvScan.setText(sub);
        if (tvScanHint != null) tvScanHint.setText("请调整后重新称重");
    }

    // ===== 品类 =====
    private void loadCats() {
        // On a successful reply with code 0, all five lists are cleared and rebuilt together. On
        // failure nothing changes: the lists stay as they were (empty at start), showCat is not
        // called from here, and renderCalc falls back to the label 统货一级.
        Api.get("/categories/list", (ok, r) -> runOnUiThread(() -> {
            if (ok && r.optInt("code", -1) == 0) {
                JSONArray arr = r.optJSONArray("data");
                cats.clear(); stdWeights.clear(); piecePrices.clear(); buyPrices.clear(); salePrices.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    cats.add(it.optString("name"));
                    // An explicit JSON null maps to -1. A missing key gives optDouble's NaN
                    // default, which the s > 0 tests in showCat and renderCatChips also treat as
                    // "no standard weight".
                    stdWeights.add(it.isNull("stdWeight") ? -1 : it.optDouble("stdWeight"));
                    piecePrices.add(it.optDouble("piecePrice", 0));
                    // JSON null maps to NaN, and a missing key maps to 0. autoFillPrice skips both
                    // because it rejects NaN and any value of 0 or less.
                    buyPrices.add(it.isNull("buyPrice") ? Double.NaN : it.optDouble("buyPrice", 0));
                    salePrices.add(it.isNull("salePrice") ? Double.NaN : it.optDouble("salePrice", 0));
                }
                // A single default category is inserted so catIdx 0 is always valid after a
                // successful load that returns no items.
                if (cats.isEmpty()) {
                    cats.add("统货一级");
                    stdWeights.add(-1.0); piecePrices.add(0.0);
                    buyPrices.add(Double.NaN); salePrices.add(Double.NaN);
                }
                // catIdx is reset because the new list may be shorter than the old index. showCat
                // then runs before autoFillPrice, so the chips and label already show the category
                // whose price gets filled.
                catIdx = 0;
                showCat();
                autoFillPrice();
                return;
            }
        }));
        // 标准容差
        Api.get("/settings/all", (ok, r) -> runOnUiThread(() -> {
            if (ok && r.optInt("code", -1) == 0) {
                JSONObject d = r.optJSONObject("data");
                if (d != null) {
                    // parseNum strips double quotes, so a setting stored as a quoted string such
                    // as "\"0.08\"" still parses to 0.08.
                    tolerance = parseNum(d.optString("stdTolerance", "0.05"), 0.05);
                    renderCalc();
                }
            }
        }));
    }

    private void loadTodayParticipants() {
        // The set is replaced wholesale from the server. Names added locally in onScanned survive
        // only until the next refresh, which runs after each successful save and after each
        // settle.
        Api.get("/records/today", (ok, r) -> runOnUiThread(() -> {
            if (ok && r.optInt("code", -1) == 0) {
                JSONArray arr = r.optJSONArray("data");
                todayWorkers.clear();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    String w = arr.optJSONObject(i).optString("workerName", "");
                    if (w != null && !w.isEmpty()) todayWorkers.add(w);
                }
                // The count shown is the number of distinct non-empty workerName values in today's
                // records.
                tvTickPeople.setText(todayWorkers.size() + " 人");
            }
        }));
    }

    private void loadWorkers() {
        // Builds the QR-prefix-to-name map. Entries without a qrPrefix are skipped, and a repeated
        // prefix keeps the last name put. The map is never cleared, so an empty prefix from
        // onScanned can never match.
        Api.get("/hr/workers", (ok, r) -> runOnUiThread(() -> {
            if (ok && r.optInt("code", -1) == 0) {
                JSONArray arr = r.optJSONArray("data");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject w = arr.optJSONObject(i);
                    String pre = w.optString("qrPrefix", "");
                    if (!pre.isEmpty())
                        qrPrefixToWorker.put(pre, w.optString("name", ""));
                }
            }
        }));
    }

    /**
     * Assumes catIdx is within the lists. Callers set it either to 0 after a load or to a chip
     * index taken from the same list.
     */
    private void showCat() {
        if (cats.isEmpty()) return;
        String name = cats.get(catIdx);
        double s = stdWeights.get(catIdx);
        // With a standard weight the label reads like "name   标重 5.00kg". Without one (-1 or NaN)
        // only the name is shown.
        tvCat.setText(s > 0 ? (name + "   标重 " + fmt(s) + "kg") : name);
        tvTickCat.setText(name);
        renderCatChips();   // 同步重排芯片条（active 样式切换）
        // 芯片容器真实宽度在布局前为 0；首次渲染后下一帧用实测宽再排一次
        if (catChipsScroll != null) {
            // The posted Runnable runs after the next layout pass, when the scroll view has a real
            // width. reRenderChipsWithMeasuredWidth rebuilds the chips only if that width differs
            // from the one last used.
            catChipsScroll.post(new Runnable() { @Override public void run() { reRenderChipsWithMeasuredWidth(); } });
        }
        renderCalc();
    }

    /** 自动带入品类收购价/销售价（按当前 type）。用户手输过则不覆盖。 */
    private void autoFillPrice() {
        // Guards run in order: no field, not a trade mode, categories not loaded, manual edit,
        // price list too short, price unset. Only when every guard passes does the price change.
        // For example, buyPrices[catIdx] = 3.2 in 收购 sets price to 3.2, shows "3.20" and announces
        // it.
        if (etPrice == null) return;
        boolean isBuy = "收购".equals(type);
        boolean isSale = "销售".equals(type);
        if (!isBuy && !isSale) return;
        if (catIdx < 0 || catIdx >= cats.size()) return;   // 品类未加载完
        if (priceTouched) return;   // 手输过，保留
        List<Double> src = isBuy ? buyPrices : salePrices;
        if (catIdx >= src.size()) return;
        Double p = src.get(catIdx);
        if (p == null || p.isNaN() || p <= 0) return;   // 该品类未设价，不带入
        price = p; etPrice.setText(fmt2(p));
        renderCalc();
        // 语音提示已带入的价格，提醒核价
        speak("已带入" + cats.get(catIdx) + "价格 " + fmt2(p) + "元每公斤，可修改");
    }

    // 芯片容器可用宽度（首次为 0 时按屏宽估算，重排后用实测）
    private int chipContainerW = 0;
    /** 品类芯片条：每品类一芯，点击直接切换。 */
    private void renderCatChips() {
        // Rebuilds every chip on each call. Chips are laid out in horizontal LinearLayout rows
        // that wrap by estimated width, because a plain LinearLayout does not wrap by itself.
        if (catChips == null) return;
        catChips.removeAllViews();
        if (cats.isEmpty()) return;
        // 动态换行：每行累加 chip 估算宽，超出容器宽即折到下一行。
        // 首次渲染时容器 width=0 拿不到真实值，用屏宽 / 2.62 估算，
        // layout 后再用实测宽重排一次（见 showCat / reRenderChipsWithMeasuredWidth）。
        int maxW = chipContainerW > 0 ? chipContainerW
                : (int) (getResources().getDisplayMetrics().widthPixels / 2.62f);
        // Until a measured width exists, the width is estimated from the screen. For example, 1920
        // px / 2.62 gives 732 px per row.
        if (maxW <= 0) return;
        LinearLayout row = null;
        int rowW = 0;
        for (int i = 0; i < cats.size(); i++) {
            String name = cats.get(i);
            double s = stdWeights.get(i);
            final boolean active = (i == catIdx);
            TextView chip = new TextView(this);
            chip.setText(s > 0 ? (name + " 标重") : (name));
            chip.setSingleLine(false);
            chip.setTextSize(21f);
            chip.setTypeface(android.graphics.Typeface.DEFAULT, Typeface.BOLD);
            chip.setTextColor(active ? 0xFFFFFFFF : 0xFF16261F);
            chip.setBackgroundResource(active ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            chip.setPadding(dp(14), dp(7), dp(14), dp(7));
            chip.setClickable(true); chip.setFocusable(true);
            final int idx = i;
            // Tapping the active chip does nothing. Switching runs showCat, which rebuilds the
            // chip strip and so replaces this very view, then autoFillPrice, then announces the
            // chosen name.
            chip.setOnClickListener(v -> {
                if (catIdx == idx) return;
                catIdx = idx;
                showCat();
                autoFillPrice();   // 收购/销售模式切品类自动带价（计工无价框则跳过）
                speak("已选择" + name);
            });
            // 文字宽 + 左右 padding + 右 margin 估算 chip 占用，放不下就换行
            TextPaint tp = new TextPaint();
            // setTextSize(21f) on the chip is in sp, so the measuring paint uses 21 ×
            // scaledDensity px to match the rendered width.
            tp.setTextSize(21f * getResources().getDisplayMetrics().scaledDensity);
            tp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // Estimated width = text width + 14 dp padding on both sides + 8 dp margin. For
            // example, 120 px of text at density 2 gives 120 + 56 + 16 = 192 px.
            int chipW = (int) tp.measureText(chip.getText().toString()) + dp(14) * 2 + dp(8);
            // chip 本身比容器宽 → 限为容器宽的 3/4
            if (chipW > maxW) chipW = Math.max(maxW * 3 / 4, 1);
            // A new row starts for the first chip, or when adding this chip would pass maxW. rowW
            // then restarts at 0 and counts each chip's width plus another 8 dp.
            if (row == null || (rowW + chipW) > maxW) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                catChips.addView(row);
                rowW = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(chipW, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            row.addView(chip);
            rowW += chipW + dp(8);
        }
        // 按行数设定芯片滚动区高度
        applyCatChipsHeight();
    }

    /** 累加列表项删除确认：点任一累加行弹出；红色确认按钮 + 后果文案，防误删。
     *  idx 为 accList 下标。 */
    private void confirmDeleteAcc(final int idx) {
        // Rejects an index that no longer exists in accList, since rows may have been deleted
        // since the view was drawn.
        if (idx < 0 || idx >= accList.size()) { return; }
        final org.json.JSONObject row = accList.get(idx);
        try {
            // The dialog is built in code. Its window background is made transparent, so the
            // root's white fill forms the visible card.
            final android.app.Dialog d = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            try { if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0)); } catch (Throwable ignore) {}
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(26), dp(24), dp(26), dp(20));
            // 窗口背景透明 → 内容视图自带白底
            root.setBackgroundColor(0xFFFFFFFF);
            TextView title = new TextView(this); title.setText("删除这笔累加？");
            title.setTextSize(24f); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setTextColor(0xFF16261F); root.addView(title);
            TextView body = new TextView(this);
            body.setText((idx + 1) + ". " + row.optString("category", "") + "   "
                    + fmt(row.optDouble("weight", 0)) + " kg × ¥" + fmt2(row.optDouble("price", 0))
                    + " = ¥" + fmt2(row.optDouble("amount", 0)));
            body.setTextSize(19f); body.setTextColor(0xFF3D4F46); body.setPadding(0, dp(14), 0, 0);
            root.addView(body);
            TextView note = new TextView(this);
            note.setText("删除后无法恢复。"); note.setTextSize(17f);
            note.setTextColor(0xFF8A5200); note.setPadding(0, dp(10), 0, dp(18));
            root.addView(note);
            LinearLayout btnRow = new LinearLayout(this); btnRow.setOrientation(LinearLayout.HORIZONTAL);
            Button btnCancel = new Button(this);
            btnCancel.setText("取消"); btnCancel.setTextSize(19f);
            btnCancel.setTextColor(0xFF16261F); btnCancel.setBackgroundResource(R.drawable.bg_btn_tare);
            btnCancel.setMinHeight(dp(54));
            LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lpC.rightMargin = dp(10);
            btnCancel.setLayoutParams(lpC);
            btnCancel.setOnClickListener(v -> d.dismiss());
            Button btnOk = new Button(this);
            btnOk.setText("确认删除"); btnOk.setTextSize(19f); btnOk.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            btnOk.setTextColor(0xFFFFFFFF); btnOk.setBackgroundColor(0xFFD84A4A); btnOk.setMinHeight(dp(54));
            btnOk.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
            // Removes by the captured index, then re-renders. renderAccList rebuilds all rows with
            // fresh numbers and tags, so later rows shift down by one.
            btnOk.setOnClickListener(v -> {
                accList.remove(idx); renderAccList();
                speak("已删除第" + (idx + 1) + "笔");
                d.dismiss();
            });
            btnRow.addView(btnCancel); btnRow.addView(btnOk);
            root.addView(btnRow);
            d.setContentView(root);
            // 窗宽 = 屏宽 58%
            try {
                android.view.Window w = d.getWindow();
                if (w != null) {
                    android.view.WindowManager.LayoutParams lp = w.getAttributes();
                    // The dialog window is sized to 58% of the screen width. Failures in window
                    // sizing are ignored, leaving the default size.
                    lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.58f);
                    w.setAttributes(lp);
                }
            } catch (Throwable ignore) {}
            // Tapping outside or pressing back dismisses the dialog without deleting anything.
            d.setCancelable(true);
            d.show();
            speak("确认删除第" + (idx + 1) + "笔吗");
        } catch (Throwable e) {
            // If building or showing the dialog throws, the row is deleted at once so the
            // accumulation flow is not blocked.
            accList.remove(idx); renderAccList();   // 弹框失败则直接删，不卡流程
            speak("已删除第" + (idx + 1) + "笔");
        }
    }

    /** 品类芯片滚动区高度 = 行数 × 芯片高，封顶屏高 30%；超出可滚。 */
    private void applyCatChipsHeight() {
        // Each child of catChips is one row, so the child count is the row count.
        if (catChipsScroll == null || catChips == null) return;
        final int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.3f);
        // 每行芯片高 = padding 7+7 + 字号 21*scaledDensity；按行数估总高，封顶 maxH
        int rows = catChips.getChildCount();
        if (rows <= 0) return;
        // For example, at density 2 and scaledDensity 2, a row is 14 + 42 + 14 = 70 px. Four rows
        // give 280 px, under a cap of 30% of 1080 = 324 px, so the height becomes 280.
        int chipH = dp(7) + (int) (21f * getResources().getDisplayMetrics().scaledDensity) + dp(7);
        int total = Math.min(rows * chipH, maxH);
        ViewGroup.LayoutParams p = catChipsScroll.getLayoutParams();
        // Layout params are reassigned only when the height changes, which avoids an extra layout
        // request on every render.
        if (p != null && p.height != total) {
            p.height = total; catChipsScroll.setLayoutParams(p);
        }
        catChipsScroll.setVerticalScrollBarEnabled(false);
    }

    /** layout 后用实测宽重排芯片（首次 0 宽时按估算宽排过） */
    private void reRenderChipsWithMeasuredWidth() {
        // If the measured width is 0 or unchanged, only the height is recomputed and the chips are
        // not rebuilt.
        if (catChipsScroll == null) return;
        int w = catChipsScroll.getWidth();
        if (w > 0 && w != chipContainerW) { chipContainerW = w; renderCatChips(); }
        else applyCatChipsHeight();
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 14 dp at density
     * 2.625 is 36.75, plus 0.5 gives 37.25, which becomes 37.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    // ===== 计算区 =====
    private void renderCalc() {
        // Outside 销售/收购 only the status line is updated. The amount, settle and accumulate states
        // are left as they are.
        if (!"销售".equals(type) && !"收购".equals(type)) {
            tvSub.setText(stable ? "重量已稳定，可扫码计工" : "请等待重量稳定");
            return;
        }
        String cat = cats.isEmpty() ? "统货一级" : cats.get(catIdx);
        // Without a price, settling and accumulating are both disabled and the amount shows ¥
        // 0.00.
        if (price <= 0) {
            tvSub.setText("⚠ 未输入" + ("收购".equals(type) ? "收购价" : "单价") + "，结算不可用");
            tvAmount.setText("¥ 0.00");
            btnSettle.setEnabled(false);
            if (btnAcc != null) btnAcc.setEnabled(false);
            return;
        }
        // The amount uses the raw reading, not the rounded value used at settle time. For example,
        // 2.5 kg × ¥8 shows ¥ 20.00.
        double amount = weight * price;
        tvSub.setText(cat + " × ¥" + fmt(price) + "/kg");
        tvAmount.setText("¥ " + fmt2(amount));
        // 结算：重量稳定或已有累加项时可用
        btnSettle.setEnabled(stable || !accList.isEmpty());
        if (btnAcc != null) btnAcc.setEnabled(stable);
    }

    // ===== 计工扫码 =====
    @Override protected boolean scannerWedgeEnabled() { return "计工".equals(type); }
    /**
     * The callback may arrive off the UI thread, so all handling is posted there. A scan taken
     * before the weight is stable is dropped with a prompt.
     */
    @Override protected void onScannerCode(String code) {
        runOnUiThread(() -> {
            markUserActed("扫码");
            if (!stable) { setScanIdle("请先等待重量稳定，再扫码"); return; }
            checkQrReuse(code);
        });
    }

    /**
     * Before a code is accepted, the server is asked whether the same code already has records
     * today. Any hit rejects the scan.
     */
    private void checkQrReuse(String code) {
            setScanIdle("校验码有效性…");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The from value is today's yyyy-MM-dd, then an encoded space (%20), then 00:00:00, giving
        // local midnight by the device clock. The count in the message is the number of records
        // returned, which limit=5 asks the server to cap at 5.
        Api.get("/records/query?qr=" + Uri.encode(code) + "&from=" + today + "%2000:00:00&limit=5", (ok, r) -> runOnUiThread(() -> {
            // A network failure or non-zero code rejects the scan. Nothing is recorded, so the
            // worker has to rescan once the network is back.
            if (!ok || r == null || r.optInt("code", -1) != 0) {
                setScanErr("校验失败，请检查网络后重试");
                speak("网络异常，码校验失败，请检查网络");
                return;
            }
            JSONArray arr = r.optJSONArray("data");
            if (arr != null && arr.length() > 0) {
                setScanErr("此码当日已有计工记录 " + arr.length() + " 次，请确认后换码");
                speak("此码当日已有计工记录，请确认本次为新的称重");
                return;
            }
            onScanned(code);
        }));
    }

    /**
     * The worker prefix is the text before the first dash. For example, "W03-0117" gives "W03". A
     * code with no dash, or one starting with a dash, gives "", which never matches, and the name
     * falls back to 工人.
     */
    private void onScanned(String code) {
        int dash = code.indexOf('-');
        String pre = dash > 0 ? code.substring(0, dash) : "";
        String worker = qrPrefixToWorker.containsKey(pre) ? qrPrefixToWorker.get(pre) : "";
        if (worker.isEmpty()) worker = "工人";
        // The weight is rounded to cents and floored at zero. For example, 1.234 kg → 123.4 → 123
        // → 1.23, and a negative drift reading becomes 0.
        double w = Math.max(0, Math.round(weight * 100) / 100.0);
        cnt++; sum = Math.round((sum + w) * 100) / 100.0;
        // The local add updates the people count immediately, before the server refresh after
        // saveRecord replaces the set.
        todayWorkers.add(worker);
        tvTickCnt.setText(String.valueOf(cnt));
        tvTickSum.setText(fmt1(sum));
        tvTickPeople.setText(todayWorkers.size() + " 人");
        setScanReady(worker + " ✓ 码 " + code + " 已记录", "本件已入账");
        speak(worker + " 已称重 " + fmt(w) + " 千克，" + (contMode ? "请放入下一件" : "已保存"));
        // 计工 records pass unit price 0, so saveRecord stores amount 0 along with the code and
        // worker name.
        saveRecord(w, 0, code, worker);
        // 重置稳定播报去重，下个新读数可再次播报
        allowSpeakAgain(stableKey());

        // Single mode clears the reading and returns to waiting. The tally counters cnt and sum
        // are kept.
        if (!contMode) {
            // 单次：当前重量归零、回到等待；累加小票保留，下一件继续计数
            setStabUi(false, "单次完成 · 可换品类称下一件");
            resetScaleState();
            // Re-arms the stable prompt again after 1800 ms. The task lives on mainHandler, so
            // onDestroy cancels it if the page closes first.
            mainHandler.postDelayed(() -> allowSpeakAgain(stableKey()), 1800);
        }
    }

    /** 逻辑归零称重显示（保存/累加/结算后等待下一件）。 */
    private void resetScaleState() {
        // Changes only the page's own state and display, not the scale. The next onWeight call
        // overwrites weight and stable.
        weight = 0; stable = false;
        if (tvWeight != null) tvWeight.setText("0.00");
        if (tvStab != null) tvStab.setText("请放上物品");
    }

    // ===== 置零 =====
    private void onZero() {
        // The local weight is cleared and the stable prompt re-armed before asking the base class
        // to zero. The callback then shows either success or the failure hint and hides the
        // residual banner.
        weight = 0;
        tvWeight.setText("0.00");
        allowSpeakAgain(stableKey());
        doZero((msg, failed) -> {
            setStabUi(false, failed ? "置零失败，请取下物品后重试" : "已置零 · 请放上物品");
            if (tvResidual != null) tvResidual.setVisibility(android.view.View.GONE);
            renderCalc();
        });
    }

    // ============ 累加：点一次记当前重量，然后继续称下一件，放稳后再点
    private void doAcc() {
        // Checks run in this order: stability, non-zero net weight, price. The offline check below
        // only warns and does not stop the accumulation.
        if (!stable) { toast("重量未稳定，请稍候"); speak("重量未稳定，请稍候"); return; }
        double netWeight = Math.max(0, Math.round(weight * 100) / 100.0);
        if (netWeight <= 0) { toast("净重为 0，无法累加"); speak("净重为零，无法累加"); return; }
        if (price <= 0) {
            speakCritical("请先输入单价");
            showNotice("请先输入单价，可在价格框输入或由后台品类价自动带入");
            // 弹数字键盘让用户输入单价
            openNumpad(etPrice, "销售".equals(type) ? "输入实时单价（元/kg）" : "输入收购价（元/kg）", true);
            return;
        }
        // Accumulated rows stay in memory until settle, so being offline here only produces a
        // spoken and shown warning.
        if (!cn.calrirex.scale.data.NetState.online(this)) { speak(cn.calrirex.scale.data.NetState.offlineHint("累加")); showVoice(cn.calrirex.scale.data.NetState.offlineShort("累加"), true); }
        try {
            // Each row stores its own category, weight, price and rounded amount. Later price or
            // category changes do not alter rows already added.
            org.json.JSONObject o = new org.json.JSONObject()
                    .put("category", cats.isEmpty() ? "" : cats.get(catIdx))
                    .put("weight", netWeight).put("price", price)
                    .put("amount", Math.round(price * netWeight * 100) / 100.0)
                    .put("tare", 0);   // 累加记录不带去皮
            accList.add(o);
        } catch (Exception e) { LogReporter.crash("weigh-acc-add", e); }
        renderAccList();
        // 播报第几笔，并提示可换品种继续称
        speak("已累加第" + accList.size() + "笔，" + fmt(netWeight)
                + "千克，可更换品种继续称重");
        // 累加后重置称重显示，避免同一件重复累加
        resetScaleState();
        // Stability is reset so the same stable reading cannot be accumulated twice. stable
        // becomes true again only from a fresh onWeight reading.
        setStabUi(false, "已累加 · 请放上下一件");
        renderCalc();
    }

    /** 绘制累加列表（仅销售显示）；最后一笔加 "▎" 标记并加粗。
     *  accBox 控显隐，行放在 accListInner。每行点击弹删除确认。 */
    private void renderAccList() {
        // The accumulation box is hidden outside 销售. In 销售 all rows are rebuilt from accList on
        // every call.
        if (accListBox == null) return;
        boolean isSale = "销售".equals(type);
        accListBox.setVisibility(isSale ? View.VISIBLE : View.GONE);
        if (!isSale) return;
        accListInner.removeAllViews();
        if (accList.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("尚未累加。称重稳定后点【累加】可换品种继续称，多笔一并结算。");
            hint.setTextSize(14f); hint.setTextColor(0x99F6F4EF); hint.setPadding(0, dp(10), 0, dp(10));
            accListInner.addView(hint);
        }
        double totalW = 0, totalP = 0;
        // The totals here are raw sums of the stored values. accTotalWeight and accTotalAmount
        // round their sums to cents.
        for (int i = 0; i < accList.size(); i++) {
            JSONObject it = accList.get(i);
            double w = it.optDouble("weight", 0), p = it.optDouble("price", 0), a = it.optDouble("amount", 0);
            TextView tv = new TextView(this);
            totalW += w; totalP += a;
            tv.setText((i + 1) + ". " + it.optString("category", "")
                    + "  " + fmt(w) + "kg × ¥" + fmt2(p) + " = ¥" + fmt2(a));
            tv.setTextSize(17f); tv.setTextColor(0xFF173404); tv.setPadding(dp(12), dp(9), dp(12), dp(9));
            // 整行可点：弹删除确认
            tv.setTag(i);
            // The most recent row is drawn highlighted and bold with a bar marker so the last
            // addition stands out.
            boolean cur = (i == accList.size() - 1);
            tv.setBackgroundResource(cur ? R.drawable.bg_acc_row_cur : R.drawable.bg_acc_row_dark);
            tv.setTextColor(cur ? 0xFFFFFFFF : 0xFF173404);
            tv.setTypeface(android.graphics.Typeface.DEFAULT, cur ? Typeface.BOLD : Typeface.NORMAL);
            tv.setText((cur ? "▎" : "") + (i + 1) + ". " + it.optString("category", "") + "  "
                    + fmt(w) + "kg × ¥" + fmt2(p) + " = ¥" + fmt2(a));
            // The index is read from the tag at click time and checked against the current list
            // size before the delete dialog opens.
            tv.setOnClickListener(v -> { int ti = (Integer) v.getTag(); if (ti >= 0 && ti < accList.size()) confirmDeleteAcc(ti); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(4);
            tv.setLayoutParams(lp);
            accListInner.addView(tv);
        }
        // The footer shows the row count, total kg and total amount.
        accTotal.setText("合计 " + accList.size() + " 笔 · " + fmt(totalW) + " kg · ¥" + fmt2(totalP) + "（点击某笔可删除）");
    }

    /** 累加多品种结算：弹对账清单（列表限高可滚 + 合计），确认后逐笔提交 /records/add。 */
    private void settleWithAcc() {
        // With nothing accumulated, this falls back to settling the current weight directly.
        if (accList.isEmpty()) { doSettle(); return; }
        // Totals are computed once and passed to commitAccRecords, so the amounts posted and shown
        // on the pay dialog match this list.
        double tw = accTotalWeight(), tp = accTotalAmount();
        speak("本次共" + accList.size() + "笔，合计" + fmt(tw) + "千克，" + fmt2(tp) + "元，请核对");
        LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(16), dp(20), dp(8)); ll.setBackgroundResource(R.drawable.bg_acc_dialog_dark);
        TextView hd = new TextView(this); hd.setText("对账清单 · 共 " + accList.size() + " 笔");
        hd.setTextSize(24f); hd.setTypeface(Typeface.DEFAULT, Typeface.BOLD); hd.setTextColor(0xFF0C3B2E);
        hd.setPadding(0, 0, 0, dp(4)); ll.addView(hd);
        TextView hint = new TextView(this); hint.setText("请逐笔核对，确认无误后再收款");
        hint.setTextSize(17f); hint.setTextColor(0xFF4A5A52); hint.setPadding(0, 0, 0, dp(8)); ll.addView(hint);
        ScrollView sv = new ScrollView(this); LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL); sv.addView(inner);
        // 列表只读：品种 + 重量 + 单价 + 金额
        int n = 0;
        for (org.json.JSONObject r : accList) {
            TextView tv = new TextView(this); n++;
            tv.setText(n + ". " + r.optString("category", "") + "   " + fmt(r.optDouble("weight", 0)) + " kg × ¥" + fmt2(r.optDouble("price", 0)) + " = ¥" + fmt2(r.optDouble("amount", 0)));
            tv.setTextSize(19f); tv.setTextColor(0xFF173404); tv.setPadding(dp(12), dp(10), dp(12), dp(10));
            tv.setBackgroundResource(R.drawable.bg_acc_row_dark);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rlp.bottomMargin = dp(6); tv.setLayoutParams(rlp);
            inner.addView(tv);
        }
        // 列表限高为屏高 45%
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.45f));
        // The list is capped at 45% of the screen height and scrolls inside its ScrollView, so
        // long lists keep the total and the buttons on screen.
        sv.setLayoutParams(lp);
        ll.addView(sv);
        // 合计
        TextView tot = new TextView(this); tot.setText("合计   " + fmt(tw) + " kg   ¥" + fmt2(tp));
        tot.setTextSize(34f); tot.setTypeface(Typeface.DEFAULT, Typeface.BOLD); tot.setTextColor(0xFF8A5200);
        tot.setGravity(Gravity.CENTER); tot.setPadding(0, dp(14), 0, dp(10));
        tot.setBackgroundResource(R.drawable.bg_subtotal);
        ll.addView(tot);

        // Both buttons are given null listeners in the builder. AlertDialog returns its buttons
        // from getButton only after show(), so styling and the real confirm handler come
        // afterwards.
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).setView(ll).setCancelable(true).setNegativeButton("返回修改", null).setPositiveButton("确认结算", null).create();
        dlg.show();
        Button ok = dlg.getButton(android.app.Dialog.BUTTON_POSITIVE); ok.setTextColor(0xFFFFFFFF); ok.setBackgroundColor(0xFFA86800); ok.setTextSize(20f); ok.setText("确认结算");
        Button bk = dlg.getButton(android.app.Dialog.BUTTON_NEGATIVE); bk.setTextColor(0xFF16261F); bk.setBackgroundColor(0xFFE8E6DF); bk.setTextSize(20f);
        // The window is sized to 78% of the screen width. Sizing errors are ignored.
        try { android.view.Window w = dlg.getWindow(); if (w != null && w.getDecorView() != null) w.getDecorView().setPadding(0, 0, 0, 0); android.view.WindowManager.LayoutParams lpd = w.getAttributes(); lpd.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f); w.setAttributes(lpd); } catch (Throwable ignore) {}
        for (Button b : new Button[]{ok, bk}) { b.setMinWidth(dp(150)); b.setMinHeight(dp(52)); b.setPadding(dp(18), dp(8), dp(18), dp(8)); }
        // Only confirming commits. Cancel, back or tapping outside closes the dialog and leaves
        // accList untouched for editing.
        ok.setOnClickListener(v -> { dlg.dismiss(); commitAccRecords(tw, tp); });
    }

    /** 逐笔提交累加记录，再走结算收尾（销售弹收款码）。 */
    private void commitAccRecords(double tw, double tp) {
        // Each row is posted with its own weight, price and category, an empty qr and an empty
        // worker. The row's stored tare of 0 is passed on, falling back to the field only if the
        // key were missing.
        for (org.json.JSONObject r : accList) {
            saveRecord(r.optDouble("weight", 0), r.optDouble("price", 0), "", "",
                    r.optString("category", ""), r.optDouble("tare", tare));
        }
        // The list is cleared right after the posts are issued. The posts complete asynchronously,
        // and any that fail are queued by saveRecord.
        accList.clear();
        renderAccList();
        // The empty order number means the pay dialog title reads just 请收款.
        afterSettle(tw, tp, "");
    }

    /**
     * Summed and then rounded to cents. For example, 1.1 + 2.2 = 3.3000000000000003 becomes 3.3.
     */
    private double accTotalWeight() { double t = 0; for (org.json.JSONObject r : accList) t += r.optDouble("weight", 0); return Math.round(t * 100) / 100.0; }
    private double accTotalAmount() { double t = 0; for (org.json.JSONObject r : accList) t += r.optDouble("amount", 0); return Math.round(t * 100) / 100.0; }

    // ===== 结算 =====
    private void doSettle() {
        // settling blocks a second settle until afterSettle's delayed task clears it.
        if (settling) { speak("正在结算，请稍候"); return; }   // 防重入（双击/防抖）
        if (price <= 0) {
            speakCritical("请先输入单价");
            openNumpad(etPrice, "销售".equals(type) ? "输入实时单价（元/kg）" : "输入收购价（元/kg）", true);
            return;
        }
        // Being offline only warns. saveRecord queues the record if the post fails.
        if (!cn.calrirex.scale.data.NetState.online(this)) { speak(cn.calrirex.scale.data.NetState.offlineHint("结算")); showVoice(cn.calrirex.scale.data.NetState.offlineShort("结算"), true); }
        if (!stable) { toast("重量未稳定，请稍候"); speak("重量未稳定，请稍候"); return; }
        double netWeight = Math.max(0, Math.round(weight * 100) / 100.0);
        if (netWeight <= 0) { toast("净重为 0，无法结算"); speak("净重为零，无法结算，请放上物品"); return; }
        // The amount is rounded to cents from the rounded net weight. For example, 1.23 kg × ¥4 =
        // 4.92.
        double amount = Math.round(price * netWeight * 100) / 100.0;
        settling = true;   // 上锁；afterSettle 延迟任务中解锁
        speak("确认结算，" + fmt(netWeight) + "千克，" + fmt2(amount) + "元");
        saveRecord(netWeight, price, "", "");
        // The callers here pass an empty order number, so showPayCode omits the order line.
        afterSettle(netWeight, amount, "");
    }

    /** 结算后收尾（延迟 400ms）：清空单价、回到非稳定态，销售则弹收款码；
     *  settling=false 解锁重入保护。 */
    private void afterSettle(double netWeight, double amount, String orderNo) {
        // The wrap-up runs 400 ms later on mainHandler, and the settle lock is released inside
        // that task. onDestroy cancelling the task also drops the pay dialog.
        mainHandler.postDelayed(() -> {
            settling = false;
            // 清空单价，下一笔需重新输入（price<=0 时结算被拦截）
            price = 0; priceTouched = false; etPrice.setText("");
            resetScaleState();
            setStabUi(false, "请放上物品");
            renderCalc();
            renderAccList();   // 结算后刷新累加区
            // Refreshes the participant count shown in the ticks box after the settle.
            loadTodayParticipants();
            // The pay-code dialog is shown only in 销售. 收购 settles without showing one.
            if ("销售".equals(type)) showPayCode(netWeight, amount, orderNo);
        }, 400);
    }

    /** 销售结算收款弹窗：显示应收金额与后台配置的收款码（/settings/all 的 payQrUrl），
     *  由人工确认收款；未配置收款码时只显示提示文案。 */
    private void showPayCode(double netWeight, double amount, String orderNo) {
        final Drawable[] qrDrawable = { null };
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(18)); box.setBackgroundResource(R.drawable.bg_done_box);
        TextView t1 = new TextView(this);
        // An empty orderNo gives the plain 请收款 title and leaves the "already booked" line out of
        // the text below.
        t1.setText(orderNo.isEmpty() ? "请收款" : ("请收款 · 订单 " + orderNo));
        t1.setTextSize(19f); t1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t1.setTextColor(getColor(R.color.green900));
        box.addView(t1);
        TextView t2 = new TextView(this);
        t2.setText("应收金额  ¥" + fmt2(amount));
        t2.setTextSize(34f); t2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t2.setTextColor(getColor(R.color.danger));
        t2.setPadding(0, dp(10), 0, dp(2)); box.addView(t2);
        TextView t3 = new TextView(this);
        t3.setText("净重 " + fmt(netWeight) + " kg" + (orderNo.isEmpty() ? "" : "\n该笔已入账，可继续称下一件"));
        t3.setTextSize(14f); t3.setTextColor(getColor(R.color.ink2));
        t3.setGravity(Gravity.CENTER); t3.setPadding(0, 0, 0, dp(14)); box.addView(t3);
        // 收款码区占位（异步加载后台配置的收款码，拿不到显示明确提示）
        android.widget.ImageView qrIv = new android.widget.ImageView(this);
        qrIv.setLayoutParams(new LinearLayout.LayoutParams(dp(150), dp(150)));
        qrIv.setBackgroundColor(0xFFFFFFFF); qrIv.setContentDescription("收款码");
        box.addView(qrIv);
        // The dialog cannot be cancelled, so it closes only through the confirm button.
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setView(box).setCancelable(false)
                .setPositiveButton("已收款，继续称重", null)
                .create();
        // The code image is requested before the dialog is shown. The request callbacks run later
        // on the UI thread and add either the image or a hint.
        loadMerchantQr(qrIv, qrDrawable, dlg);
        dlg.show();
        Button ok = dlg.getButton(android.app.Dialog.BUTTON_POSITIVE);
        ok.setTextColor(0xFFFFFFFF); ok.setBackgroundColor(0xFFA86800); ok.setTextSize(19f);
        ok.setTypeface(Typeface.DEFAULT, Typeface.BOLD); ok.setMinWidth(dp(200)); ok.setMinHeight(dp(56)); ok.setPadding(dp(20), dp(8), dp(20), dp(8));
        // 窗宽 = 屏宽 70%
        try {
            android.view.Window w = dlg.getWindow();
            if (w != null) {
                android.view.WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.70f);
                w.setAttributes(lp);
            }
        } catch (Throwable ignore) {}
        // Replaces the default button handler: announces the receipt, then dismisses.
        ok.setOnClickListener(v -> {
            speak("已确认收款，请继续称重");
            dlg.dismiss();
        });
    }

    /** 结算页异步取收款码：从后台 /settings/all 的 payQrUrl 拉图装载。
     *  后台配置为图片 URL 或 data:image/...base64；未配置或加载失败时显示提示。 */
    private void loadMerchantQr(final android.widget.ImageView iv, final Drawable[] holder,
                                final android.app.AlertDialog dlg) {
        // The URL stays empty on a failed request, missing data or a missing key, and all of these
        // lead to the "not configured" hint.
        Api.get("/settings/all", (ok, r) -> runOnUiThread(() -> {
            String url = "";
            if (ok && r.optInt("code", -1) == 0) {
                JSONObject d = r.optJSONObject("data");
                if (d != null) url = d.optString("payQrUrl", "").trim();
            }
            // 值被引号包裹时去掉一层引号
            if (url.length() >= 2 && url.startsWith("\"") && url.endsWith("\"")) url = url.substring(1, url.length() - 1);
            if (url.isEmpty()) {
                TextView t = new TextView(this);
                t.setText("⚠ 后台未配置收款码\n请在 PC 后台「系统设置 → 收款码」中上传后重试");
                t.setTextSize(14f); t.setTextColor(getColor(R.color.danger));
                t.setGravity(Gravity.CENTER); t.setPadding(0, dp(20), 0, dp(20));
                ((LinearLayout) iv.getParent()).addView(t);
                // Logs the "not configured" case as an event, separate from the load-failure crash
                // report below.
                LogReporter.event("pay-qr", "后台未配置收款码，结算页显示占位提示");
                return;
            }
            final String finalUrl = url;
            // Network access and decoding run on a new thread, because URL.openStream blocks. The
            // image or error text is posted back with runOnUiThread.
            new Thread(() -> {
                try {
                    Bitmap bm;
                    if (finalUrl.startsWith("data:image/")) {
                        // A data URL carries its payload after the first comma, which is decoded
                        // as Base64. A missing comma is treated as a load failure.
                        int comma = finalUrl.indexOf(',');
                        if (comma < 0) throw new IllegalArgumentException("base64 格式错误");
                        byte[] bytes = Base64.decode(finalUrl.substring(comma + 1), Base64.DEFAULT);
                        bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } else {
                        // try-with-resources closes the stream even when decoding throws.
                        try (java.io.InputStream in = new URL(finalUrl).openStream()) { bm = BitmapFactory.decodeStream(in); }
                    }
                    // BitmapFactory returns null for data it cannot decode. That is turned into an
                    // exception so it takes the failure path.
                    if (bm == null) throw new IllegalStateException("图片解码为空");
                    final Bitmap shown = bm;
                    runOnUiThread(() -> iv.setImageBitmap(shown));
                } catch (Throwable e) {
                    runOnUiThread(() -> {
                        TextView t = new TextView(this);
                        t.setText("⚠ 收款码加载失败\n请在后台重新上传收款码");
                        t.setTextSize(12f); t.setTextColor(getColor(R.color.danger));
                        t.setGravity(Gravity.CENTER);
                        ((LinearLayout) iv.getParent()).addView(t);
                    });
                    // Any failure, whether a malformed URL, IO error, bad Base64 or an undecodable
                    // image, shows the hint and is reported.
                    LogReporter.crash("pay-qr-load", e);
                }
            }).start();
        }));
    }

    // ===== 记录落库 =====
    private void saveRecord(double netWeight, double unitPrice, String qr, String workerName) {
        // Fills in the current category (or 统货一级 when none are loaded) and the tare field, then
        // delegates to the full overload.
        saveRecord(netWeight, unitPrice, qr, workerName, cats.isEmpty() ? "统货一级" : cats.get(catIdx), tare);
    }

    /** 提交一条 /records/add；失败则入离线队列。品类为空时取当前品类。 */
    private void saveRecord(double netWeight, double unitPrice, String qr, String workerName,
                            String catName, double tareNow) {
        try {
            String cat = (catName == null || catName.trim().isEmpty())
                    ? (cats.isEmpty() ? "统货一级" : cats.get(catIdx)) : catName;
            // The amount is recomputed here from unitPrice × netWeight, rounded to cents, so it
            // matches the values shown before settling.
            JSONObject body = new JSONObject()
                    .put("type", type).put("category", cat)
                    .put("weight", netWeight).put("tare", 0)   // tare 固定记 0
                    .put("price", unitPrice)
                    .put("amount", Math.round(unitPrice * netWeight * 100) / 100.0)
                    .put("operatorName", Store.operator()).put("operatorId", Store.operatorId())
                    .put("workerName", workerName == null ? "" : workerName)
                    .put("qr", qr).put("scaleId", 1);
            // Success means ok plus code 0. It shows a saved message and refreshes today's
            // participants.
            Api.post("/records/add", body, (ok, r) -> runOnUiThread(() -> {
                if (ok && r.optInt("code", -1) == 0) {
                    showVoice((workerName != null && !workerName.isEmpty() ? workerName + " 已称重 " : "已称重 ") + fmt(netWeight) + " 千克，已保存", false);
                    loadTodayParticipants();
                } else {
                    // Any failure, whether transport or a non-zero code, puts the same body on
                    // Store's offline queue.
                    Store.enqueue(body);   // 提交失败：入离线队列
                    showVoice(cn.calrirex.scale.data.NetState.offlineShort("本笔记录"), true);
                }
            }));
        } catch (Exception e) { LogReporter.crash("weigh-save", e); }
    }

    /**
     * Toast errors are swallowed so a notice can never interrupt the settle or accumulate path.
     */
    private void showNotice(String text) {
        try { toast(text); } catch (Throwable ignore) {}
    }

    /**
     * The err flag switches the banner between the normal and error backgrounds and text colours.
     */
    private void showVoice(String text, boolean err) {
        tvVoice.setText(text);
        tvVoice.setVisibility(View.VISIBLE);
        tvVoice.setBackgroundResource(err ? R.drawable.bg_voice_err : R.drawable.bg_voice);
        tvVoice.setTextColor(err ? 0xFFFFD3D3 : 0xFF8FE3B3);
    }

    // ===== 串口读数 =====
    @Override
    public void onWeight(final double kg, final boolean isStable) {
        // The previous values are captured before posting, so the stability transition and change
        // size are judged against the state at the moment this reading arrived.
        final double prevWeight = weight;
        final boolean prevStable = stable;
        runOnUiThread(() -> {
            // Stored first so renderCalc and the base class see the new reading.
            weight = kg; stable = isStable;
            tvWeight.setText(fmt(kg));
            if (isStable) {
                setStabUi(true, "计工".equals(type) ? "重量已稳定 · 请扫码" : "重量已稳定");
            } else {
                setStabUi(false, "称重中…");
            }
            renderCalc();
            // The base handling runs after the page has updated its own state.
            super.onWeight(kg, isStable);
            // 由不稳定转为稳定且有物品时播报
            if (isStable && !prevStable && kg > ZERO_THRESHOLD_KG) {
                // A prompt is spoken only on the change from unstable to stable, and only when the
                // reading exceeds ZERO_THRESHOLD_KG, so an empty platter stays silent.
                if ("计工".equals(type)) {
                    speakOnce("重量已稳定，请扫码", 3000L);
                    // 连续模式：超出品类标重时语音提示
                    try {
                        // Continuous mode warns when the net reading exceeds the category's
                        // standard weight. For example, a standard of 5.00 kg with a 5.30 kg
                        // reading triggers the warning. Categories without a standard (-1 or NaN)
                        // never do.
                        if (contMode && !stdWeights.isEmpty()) {
                            double s = stdWeights.get(catIdx);
                            if (s > 0 && Math.max(0, kg - tare) > s)
                                speakOnce("超重提示：本件 " + fmt(kg) + " 千克，超出 "
                                        + cats.get(catIdx) + "标准 " + fmt(s) + " 千克，请核实", 10000L);
                        }
                    } catch (Throwable ignore) {}
                } else {
                    speakOnce("重量已稳定，请确认结算", 3000L);
                }
            }
            // A change larger than 0.05 kg re-arms the stable prompt. For example, 2.00 → 2.04
            // does not, but 2.00 → 2.10 does.
            if (Math.abs(kg - prevWeight) > 0.05) {
                allowSpeakAgain(stableKey());
            }
        });
    }

    /**
     * The banner shows the base class's last reading with its residual message.
     */
    @Override protected void onResidualFound() {
        super.onResidualFound();
        runOnUiThread(() -> {
            if (tvResidual != null) {
                tvResidual.setText("⚠ 台面有残留重量 " + fmt(lastWeightKg) + " kg\n" + MSG_RESIDUAL);
                tvResidual.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * After RESIDUAL_CLEAR_DELAY_MS, the banner is hidden and the prompt re-armed only when the
     * trigger is 重量已归零. Other triggers leave the banner visible.
     */
    @Override protected void residualResolved(String trigger) {
        super.residualResolved(trigger);
        mainHandler.postDelayed(() -> {
            if (tvResidual != null && "重量已归零".equals(trigger)) {
                tvResidual.setVisibility(android.view.View.GONE);
                allowSpeakAgain(stableKey());
            }
        }, RESIDUAL_CLEAR_DELAY_MS);
    }
    /**
     * The failure is shown in the stability label in the danger colour until the next setStabUi
     * call overwrites it.
     */
    @Override protected void onZeroFailed() {
        super.onZeroFailed();
        runOnUiThread(() -> { if (tvStab != null) { tvStab.setText("⚠ 置零失败，请取下物品后重试"); tvStab.setTextColor(getColor(R.color.danger)); } });
    }

    // ============ 数字键盘弹窗（输入单价） ============
    private void openNumpad(final TextView target, final String title, final boolean allowDot) {
        // Every call site passes allowDot true, so the numpad starts from the field's current text
        // and a confirm writes the price.
        try {
            final Dialog dlg = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
            // The transparent window lets the root's translucent dark fill act as the backdrop
            // behind the centred numpad.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xB2071A12);
            NumpadView np = new NumpadView(this);
            np.setTitle(title).setDecimals(2);
            np.setSpeaker(text -> speak(text));
            np.setValue(target != null && allowDot ? target.getText().toString() : "");
            np.setListener(new NumpadView.Listener() {
                @Override public void onConfirm() {
                    String s = np.getValue().trim();
                    if (allowDot && target != null) {
                        // Empty or unparsable input becomes 0, which clears the price and leaves
                        // settling disabled.
                        double v = parseNum(s, 0);
                        // 价格范围 0～9999，越界拒收
                        if (v < 0 || v > 9999) {
                            np.setTitle("价格无效（0～9999 元/kg）");
                            return;
                        }
                        // The price is set directly from the numpad. The field shows it with two
                        // decimals, for example "12.5" → 12.50, or stays blank for empty input.
                        price = v;
                        target.setText(s.isEmpty() ? "" : fmt2(v));
                        markUserActed("输入价格");
                    }
                    dlg.dismiss();
                    renderCalc();
                }
                @Override public void onCancel() { dlg.dismiss(); }
                @Override public void onKey(String k) {}
                @Override public void onBackspace() {}
                @Override public void onClear() {}
            });
            float d = getResources().getDisplayMetrics().density;
            // The numpad is 460 dp wide, converted with the raw density factor.
            root.addView(np, new LinearLayout.LayoutParams((int)(460*d), ViewGroup.LayoutParams.WRAP_CONTENT));
            dlg.setContentView(root); dlg.show();
        } catch (Throwable t) { LogReporter.crash("numpad-open", t); }
    }
    /**
     * Strips every double quote before parsing and returns def on any parse failure.
     */
    private double parseNum(String s, double def) { try { return Double.parseDouble(s.replace("\"", "")); } catch (Exception e) { return def; } }
    /**
     * fmt and fmt2 both give two decimals with Locale.US, so the decimal separator is always a
     * dot. fmt1 gives one decimal and is used for the tally sum.
     */
    private String fmt(double v) { return String.format(Locale.US, "%.2f", v); }
    private String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }
    private String fmt2(double v) { return String.format(Locale.US, "%.2f", v); }

    /**
     * In mock mode, the warning replaces the stability label only while no stable reading is held.
     */
    @Override public void onSerialState(boolean opened, String msg) {
        runOnUiThread(() -> {
            if (serial != null && serial.isMockMode() && !stable) {
                tvStab.setText("⚠ 模拟称重 · 串口未连");
                tvStab.setTextColor(getColor(R.color.amber));
            }
            renderCalc();
        });
    }

    /**
     * Includes the mode, so the three modes report distinct page names.
     */
    @Override protected String pageName() { return type + "称重"; }
    /**
     * Tells the base class that this page consumes serial scale readings.
     */
    @Override protected boolean useSerial() { return true; }
}
