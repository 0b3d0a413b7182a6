/*
 * Builds the settings screen of a serial-port weighing terminal and wires each panel to persistent
 * settings in Store, the server Api, speech, USB probing and report upload. onCreate fills the
 * views from Store, attaches every button handler and starts the background reads for the app
 * version, the payment QR address and the USB device list. Network and printer results come back
 * on other threads and are posted to the UI thread before any view is touched. The serial link
 * comes from the inherited serial field, which may be null, and weight and link-state callbacks
 * from BaseActivity update the live readout. The admin password change runs as a chain of numeric
 * keypad dialogs whose callbacks call the next step.
 */
package cn.calrirex.scale;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.tts.CloudTts;
import cn.calrirex.scale.ui.NumpadView;
import cn.calrirex.scale.update.LogReporter;
import cn.calrirex.scale.update.ReportUploader;
import cn.calrirex.scale.update.UpdateManager;

import java.util.Locale;

public class SystemSettingsActivity extends BaseActivity {

    /**
     * Candidate serial device nodes. The spinner shows them in this order, so a spinner position
     * is used directly as an index into this array.
     */
    private static final String[] PATHS = {
            "/dev/ttyS0","/dev/ttyS1","/dev/ttyS2","/dev/ttyS3","/dev/ttyS4",
            "/dev/ttyS5","/dev/ttyS6","/dev/ttyS7","/dev/ttyS8","/dev/ttyUSB0","/dev/ttyUSB1" };
    /**
     * Supported baud rates. The baud spinner is built from this array in the same order, and
     * saveAndOpen indexes it with the spinner position.
     */
    private static final int[] BAUDS = {4800,9600,19200,38400,57600,115200};

    private Spinner spPath, spBaud;
    /**
     * Status and result labels for the serial, scanner, printer and device panels. tvState may be
     * null-checked in onWeight but is used without a check in onSerialState.
     */
    private TextView tvCurrent, tvState, tvScanner, tvPrinter, tvScanResult, tvPrintResult, tvDevice;
    private EditText etDomain;
    // ===== 错误报告相关 =====
    private Spinner spReportCat;
    private EditText etReportNote;
    private TextView tvReportMsg;
    private static final String[] REPORT_CATS = {
            "语音播报","串口称重","扫码设备","打印机","界面显示","其他"};
    /**
     * Upload keys matched to REPORT_CATS by index. doUpload maps spinner position 2 to "usb" and
     * any out-of-range position to "other".
     */
    private static final String[] REPORT_CAT_KEYS = {
            "voice","serial","usb","print","screen","other"};
    /** 启动相册选图（只允许图片） */
    private final androidx.activity.result.ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetContent(), uri -> {
                // A null uri means the picker closed with no choice, so nothing is uploaded and
                // the pending shot is left as it was.
                if (uri == null) { tvReportMsg.setText("已取消选择"); return; }
                tvReportMsg.setText("正在读取图片…");
                // readImage returns null when the image cannot be used, and the message below
                // reports a size or format problem.
                byte[] bytes = ReportUploader.readImage(this, uri);
                if (bytes == null) { tvReportMsg.setText("图片读取失败（可能超过 8MB 或格式不支持）"); return; }
                // The bytes and extension are stored before doUpload runs, because doUpload reads
                // them from these fields and not from parameters.
                pendingShot = bytes; pendingShotExt = guessExt(uri);
                // The size is shown in whole kilobytes by integer division, so 1,500,000 bytes
                // shows as 1464KB.
                tvReportMsg.setText("已选择截图（" + (bytes.length / 1024) + "KB），正在上传…");
                doUpload();
            });
    /**
     * Screenshot waiting to go out with the next upload. The diagnostics button clears it first,
     * and a successful upload clears it.
     */
    private byte[] pendingShot = null;
    /**
     * File extension sent with pendingShot. It is only replaced when a new image is picked, so a
     * failed upload keeps both values.
     */
    private String pendingShotExt = ".jpg";

    @Override protected void onCreate(Bundle s) {
        // Store is set up before anything else, and every Store read below depends on it: path,
        // baud, domain, voice flags and password.
        Store.init(this);
        super.onCreate(s);
        setContentView(R.layout.activity_system_settings);

        spPath = findViewById(R.id.spPath);
        spBaud = findViewById(R.id.spBaud);
        tvCurrent = findViewById(R.id.tvCurrent);
        tvState = findViewById(R.id.tvState);
        tvScanner = findViewById(R.id.tvScanner);
        tvPrinter = findViewById(R.id.tvPrinter);
        tvScanResult = findViewById(R.id.tvScanResult);
        tvPrintResult = findViewById(R.id.tvPrintResult);
        tvDevice = findViewById(R.id.tvDevice);
        tvPwdStep = findViewById(R.id.tvPwdStep);
        tvPwdMsg = findViewById(R.id.tvPwdMsg);

        ArrayAdapter<String> ap = new ArrayAdapter<String>(this, R.layout.item_spinner, PATHS);
        ap.setDropDownViewResource(R.layout.item_spinner);
        spPath.setAdapter(ap);
        // If the stored path is not in PATHS, indexOf falls back to position 0, /dev/ttyS0.
        spPath.setSelection(indexOf(PATHS, Store.serialPath()));

        ArrayAdapter<String> ab = new ArrayAdapter<String>(this, R.layout.item_spinner,
                java.util.Arrays.toString(BAUDS).replaceAll("[\\[\\]]","").split(", "));
        ab.setDropDownViewResource(R.layout.item_spinner);
        spBaud.setAdapter(ab);
        // The int indexOf falls back to position 1, so an unknown stored rate such as 2400 selects
        // 9600.
        spBaud.setSelection(indexOf(BAUDS, Store.serialBaud()));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnOpen).setOnClickListener(v -> saveAndOpen());
        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // Errors from stopReading are swallowed, so the closed toast shows even if stopping
            // failed. Only a null serial gives the not-ready toast.
            if (serial != null) { try { serial.stopReading(); } catch (Throwable ignored) {} toast("串口已关闭"); }
            else toast("串口服务未就绪");
        });
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            // The defaults are written to Store before reopen, because reopen reads path and baud
            // back from Store and not from the spinners.
            Store.serialPath("/dev/ttyS4"); Store.serialBaud(9600);
            spPath.setSelection(indexOf(PATHS, "/dev/ttyS4"));
            spBaud.setSelection(indexOf(BAUDS, 9600));
            reopen(); toast("已恢复默认 /dev/ttyS4 @ 9600");
        });
        // The && short-circuits, so a null serial and a false return from zero() both show the
        // failure toast. tare below follows the same pattern.
        findViewById(R.id.btnZero).setOnClickListener(v -> toast(
                serial != null && serial.zero() ? "置零指令已下发" : "置零失败：串口未连接"));
        findViewById(R.id.btnTare).setOnClickListener(v -> toast(
                serial != null && serial.tare() ? "去皮指令已下发" : "去皮失败：串口未连接"));

        // —— 服务器域名（平台域名） ——
        // 先用 /settings/all 探测连通，通过才持久化；不通过保持原址。
        etDomain = findViewById(R.id.etDomain);
        // The box starts with the stored server base. Only a domain that passes the probe below
        // replaces it.
        etDomain.setText(Store.apiBase());
        findViewById(R.id.btnSaveDomain).setOnClickListener(v -> {
            String domain = etDomain.getText().toString().trim();
            // The domain is trimmed first, so input made only of spaces counts as empty.
            if (domain.isEmpty()) { toast("域名不能为空"); return; }
            if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                toast("域名须以 http:// 或 https:// 开头"); return; }
            // 保存前连通性测试（用 setBaseForTest 临时生效）
            Api.setBaseForTest(domain);
            // The probe runs against the trial base set just above. The callback is posted to the
            // UI thread because it updates views and may show a dialog.
            Api.get("/settings/all", (ok, obj) -> runOnUiThread(() -> {
                // The body must carry code 0 as well as a successful transport, so a reachable
                // server answering with an error code is treated as a failure.
                if (ok && obj != null && obj.optInt("code", -1) == 0) {
                    // The trial override is cleared before saving, so that refreshBase then picks
                    // the new address up from Store.
                    Api.setBaseForTest(null);  // 清除测试覆盖，持久化成功
                    Store.apiBase(domain);
                    Api.refreshBase();         // 重新读取（此时是新地址）
                    LogReporter.event("settings", "保存服务器域名（已验证连通）：" + domain);
                    toast("连接成功并已保存");
                } else {
                    // On failure the override is removed and refreshBase reloads the unchanged
                    // stored address, so later requests keep using the old domain.
                    Api.setBaseForTest(null);
                    Api.refreshBase();         // 确保原地址恢复
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("域名未保存")
                            .setMessage("无法连接到：" + domain
                                + "\n\n原域名保持不变，APP 仍可正常使用。\n请确认地址是否正确（须以 http:// 或 https:// 开头）。")
                            .setPositiveButton("恢复默认域名", (d, w) -> {
                                // The default domain is written without a connectivity probe,
                                // unlike the save path above.
                                Store.apiBase("https://scale-cloud.example/hty-api/");
                                Api.refreshBase();
                                etDomain.setText("https://scale-cloud.example/hty-api/");
                                toast("已恢复默认域名");
                                LogReporter.event("settings", "域名测试失败，已恢复默认");
                            })
                            .setNegativeButton("继续编辑", null)
                            .show();
                    // This log entry is written as soon as the dialog is shown, whichever button
                    // is pressed afterwards.
                    LogReporter.event("settings", "域名测试失败，未保存：" + domain);
                }
            }));
        });

        findViewById(R.id.btnTestScan).setOnClickListener(v -> toggleScanTest());
        // Attach and detach broadcasts are registered once per activity instance and removed in
        // onDestroy.
        registerUsbHotplug();
        findViewById(R.id.btnTestPrint).setOnClickListener(v -> testPrint());

        // —— 收款码配置（PC 后台统一配置，秤端只读显示） ——
        payQrInit();
        findViewById(R.id.btnPayQrSave).setOnClickListener(v -> savePayQr());
        findViewById(R.id.btnPayQrPick).setOnClickListener(v -> pickPayQr());

        // —— 语音播报开关 ——
        android.widget.Button btnV = findViewById(R.id.btnVoiceToggle);
        // The button shows the current state, not the action: "开启" on a green tint while voice is
        // on.
        btnV.setText(Store.voiceOn() ? "开启" : "关闭");
        btnV.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                getColor(Store.voiceOn() ? R.color.green : R.color.danger)));
        btnV.setOnClickListener(v -> {
            // The new state is read back from Store and negated, so the button always follows the
            // stored value and not a local copy.
            boolean on = !Store.voiceOn();
            Store.voiceOn(on);
            btnV.setText(on ? "开启" : "关闭");
            btnV.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    getColor(on ? R.color.green : R.color.danger)));
            if (on) speak("语音播报已开启");               // 开启时明确反馈，关闭时沉默
            LogReporter.event("settings", "语音播报开关 → " + (on ? "开" : "关"));
        });

        // —— 语音风格（语速）：标准/舒缓 ——
        android.widget.Button btnYan = findViewById(R.id.btnVoiceYan);
        android.widget.Button btnFeng = findViewById(R.id.btnVoiceFeng);
        TextView tvEngine = findViewById(R.id.tvVoiceEngine);
        // 两档语速 key：'normal'=标准，'slow'=舒缓
        Runnable refresh = () -> {
            String r = Store.ttsVoice();
            // Only the exact key "slow" counts as slow, so null or any other stored value shows
            // the standard button as selected.
            boolean normal = !"slow".equals(r);
            // 标准=Yan，舒缓=Feng
            btnYan.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    getColor(normal ? R.color.green : R.color.panel)));
            // The selected button gets white text on green, and the other gets mint text on the
            // panel colour. The two branches are mirrored for btnFeng.
            btnYan.setTextColor(normal ? 0xFFFFFFFF : getColor(R.color.mint));
            btnFeng.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    getColor(!normal ? R.color.green : R.color.panel)));
            btnFeng.setTextColor(normal ? getColor(R.color.mint) : 0xFFFFFFFF);
            tvEngine.setText(ttsEngineInfo());   // 显示当前在用的发音引擎
        };
        // The runnable runs once now so the buttons match the stored speed before any tap.
        refresh.run();
        btnYan.setOnClickListener(v -> {
            // The key is stored first, then applySpeed runs, then the buttons refresh, and the
            // confirmation is spoken last.
            Store.ttsVoice("normal"); CloudTts.applySpeed(); refresh.run(); speak("语速已设为标准");
        });
        btnFeng.setOnClickListener(v -> {
            Store.ttsVoice("slow"); CloudTts.applySpeed(); refresh.run(); speak("语速已设为舒缓");
        });
        // 试听：同时刷新「当前引擎」展示
        findViewById(R.id.btnVoiceTest).setOnClickListener(v -> {
            // Refreshing before speaking updates the engine label, so the test shows which engine
            // is about to speak.
            refresh.run();
            // 离线引擎未就绪时只给提示，不阻塞试听
            if (!cn.calrirex.scale.tts.CloudTts.isOfflineReady()) {
                android.widget.Toast.makeText(this, "离线语音引擎正在初始化，请稍候再试（首次需联网激活）",
                        android.widget.Toast.LENGTH_LONG).show();
            }
            // The test phrase is spoken whether or not the offline engine is ready. The toast
            // above only warns.
            speak("语音播报测试，示例市场云秤");
        });

        // —— 错误报告：选类别/写描述/带截图 → 上传 ——
        spReportCat = findViewById(R.id.spReportCat);
        etReportNote = findViewById(R.id.etReportNote);
        tvReportMsg = findViewById(R.id.tvReportMsg);
        ArrayAdapter<String> reportCatAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, REPORT_CATS);
        reportCatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReportCat.setAdapter(reportCatAdapter);
        // The last label is "其他", whose key in REPORT_CAT_KEYS is "other".
        spReportCat.setSelection(REPORT_CATS.length - 1); // 默认"其他"
        findViewById(R.id.btnPickShot).setOnClickListener(v ->
                pickImageLauncher.launch("image/*"));
        findViewById(R.id.btnSendDiag).setOnClickListener(v -> {
            // pendingShot is cleared here, so this button always sends a text-only diagnostic even
            // if a picked image failed to upload earlier.
            pendingShot = null; tvReportMsg.setText("正在上传诊断报告…"); doUpload();
        });

        TextView tvTtsDoc = findViewById(R.id.tvTtsDocMsg);
        // —— 显示当前版本 + 检测最新；按钮可手动检测更新 ——
        UpdateManager upd = new UpdateManager(this);
        this.sysUpdater = upd;   // 保存引用，onDestroy 注销
        findViewById(R.id.btnDownloadTtsDoc).setOnClickListener(v -> upd.check(true)); // 手动检测
        // Any Throwable from the automatic check is swallowed, so the version text, device info
        // and USB refresh below still run.
        try { upd.check(false); } catch (Throwable ignored) {}  // 进页面自动查一次
        showSelfVersion(tvTtsDoc);

        // —— 本地待上传数据：摘要 / 立即上传（显示补传结果）/ 离线说明 ——
        TextView tvQueue = findViewById(R.id.tvQueue);
        tvQueue.setText(cn.calrirex.scale.net.OfflineQueue.summary());
        // Sync.flush reports four counts. For example 10 queued with 7 accepted, 2 rejected and 1
        // failed shows "补传 10 条：成功 7，拒收 2，失败 1", followed by the refreshed queue summary.
        findViewById(R.id.btnQueueFlush).setOnClickListener(v -> cn.calrirex.scale.net.Sync.flush((total, ok, rej, fail) ->
                tvQueue.setText("补传 " + total + " 条：成功 " + ok + "，拒收 " + rej + "，失败 " + fail + "\n" + cn.calrirex.scale.net.OfflineQueue.summary())));
        findViewById(R.id.btnQueueHelp).setOnClickListener(v -> cn.calrirex.scale.net.OfflineNotifier.showOfflineHelp(this));

        // —— 修改管理员密码（流程化一表单：验证手机号 → 输入验证码（纯数字弹 NumpadView，不调系统键盘）→ 输入+确认新密码 → 保存）——
        // 无需记得原密码；全程语音播报引导。
        findViewById(R.id.btnPwdStart).setOnClickListener(v -> startChangePwdFlow());

        // —— 当前安卓设备信息（型号/分辨率/密度/安卓版本/SDK/设备标识） ——
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // The device label combines model, product, screen size in pixels, density, Android
        // release and API level with the DeviceId label.
        String deviceInfo = "设备信息：" + android.os.Build.MODEL + "（" + android.os.Build.PRODUCT + "）"
                + "· " + dm.widthPixels + "×" + dm.heightPixels + " px · " + dm.densityDpi + " dpi · Android "
                + android.os.Build.VERSION.RELEASE + "（API " + android.os.Build.VERSION.SDK_INT + "）"
                + "\n设备标识：" + cn.calrirex.scale.data.DeviceId.label(this);
        tvDevice.setText(deviceInfo);
        // Filled here once. onResume and the hotplug receiver refresh it again later.
        refreshUsb();
        LogReporter.event("device", "进入系统设置：" + android.os.Build.MODEL + " "
                + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi + "dpi Android " + android.os.Build.VERSION.RELEASE);
    }

    /** 显示当前安装版本 + 云端最新版本（读 version.json，纯展示不下载） */
    private void showSelfVersion(android.widget.TextView tv) {
        // A null view ends the call before any thread starts.
        if (tv == null) return;
        new Thread(() -> {   // the latest version is read off the main thread, which may not use the network
        try {
            // 当前安装版本
            String cur = "unknown"; int curCode = 0;
            try {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                cur = pi.versionName; curCode = pi.versionCode;
            } catch (Throwable ignored) {}
            // 云端最新版本（同步读取）
            String latest = "…"; String pubAt = "";
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                        siteBase() + "/hty/apk/version.json").openConnection();
                // The 6 s connect and 8 s read limits bound how long the thread can block before
                // falling back to the placeholder.
                c.setConnectTimeout(6000); c.setReadTimeout(8000);
                if (c.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (java.io.BufferedReader r = new java.io.BufferedReader(
                            new java.io.InputStreamReader(c.getInputStream(), "UTF-8"))) {
                        String ln; while ((ln = r.readLine()) != null) sb.append(ln); }
                    org.json.JSONObject j = new org.json.JSONObject(sb.toString());
                    // Missing fields fall back to "?" and 0. A body of
                    // {"version":"1.2","versionCode":12} shows "v1.2（code 12）".
                    latest = "v" + j.optString("version", "?") + "（code " + j.optInt("versionCode", 0) + "）";
                    pubAt = j.optString("publishedAt", "");
                }
                c.disconnect();
            } catch (Throwable ignored) {}
            StringBuilder t = new StringBuilder();
            t.append("本机版本：v").append(cur).append("（code ").append(curCode).append("）");
            t.append("\n").append("服务器最新：").append(latest);
            // The publish line is added only when publishedAt is present and non-empty.
            if (!pubAt.isEmpty()) t.append("\n").append("发布时间：").append(pubAt);
            t.append("\n\n点上方按钮可手动检测并下载更新。");
            runOnUiThread(() -> tv.setText(t.toString()));
        } catch (Throwable e) {
            // Reached only when building the text itself throws. Network and package errors are
            // caught above and leave their defaults.
            runOnUiThread(() -> tv.setText("版本信息读取失败：" + String.valueOf(e.getMessage())));
        }
        }, "self-version").start();
    }

    /** 版本检查用的站点根（当前服务器地址去掉末尾斜杠） */
    private String siteBase() {
        try {
            String b = cn.calrirex.scale.data.Store.apiBase();
            if (b == null || b.trim().isEmpty()) b = "https://scale-cloud.example/hty-api/";
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            return b;
        } catch (Throwable t) { return "https://scale-cloud.example/hty-api"; }
    }

    /**
     * Kept only so that onDestroy can call destroy on the updater created in onCreate.
     */
    private UpdateManager sysUpdater;

    @Override protected void onResume() {
        super.onResume();
        // The USB list is probed again each time the screen comes back to the front, to catch
        // devices changed while it was hidden.
        refreshUsb();
    }

    // ============================================================
    // 错误报告：上传
    // ============================================================
    /** 触发上传：把当前选类别/描述/截图打包带诊断上传 → 反馈结果 */
    private void doUpload() {
        int pos = spReportCat.getSelectedItemPosition();
        // getSelectedItemPosition can return -1 when nothing is selected. The range check sends
        // that case, and any other out-of-range value, as "other".
        String cat = (pos >= 0 && pos < REPORT_CAT_KEYS.length) ? REPORT_CAT_KEYS[pos] : "other";
        String desc = etReportNote.getText() == null ? "" : etReportNote.getText().toString().trim();
        // The image and extension are copied before the async upload, so the success log reports
        // the image that was actually sent, even if pendingShot changes meanwhile.
        final byte[] img = pendingShot;
        final String ext = pendingShotExt;
        ReportUploader.upload(this, cat, desc, buildDiag(), img, ext, (ok, msg) ->
                runOnUiThread(() -> {
                    tvReportMsg.setText(ok ? ("✅ " + msg + "（可在生产后台「错误报告」页下载）")
                            : ("❌ " + msg));
                    // The note and shot are cleared only on success. After a failure the text
                    // stays for a retry.
                    if (ok) { etReportNote.setText(""); pendingShot = null;
                        LogReporter.event("settings", "错误报告已上传：" + cat + (img != null ? "（含截图）" : "（纯文字）")); }
                }));
    }

    /** 当前设备诊断快照（排障线索）：型号/安卓/分辨率/SN/TTS 引擎/串口/服务器/时间 */
    private String buildDiag() {
        StringBuilder sb = new StringBuilder();
        // Each field is appended in order. If any read throws, the lines gathered so far are kept
        // and an error line is added.
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            sb.append("设备: ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.PRODUCT).append(")\n");
            sb.append("系统: Android ").append(android.os.Build.VERSION.RELEASE).append(" API").append(android.os.Build.VERSION.SDK_INT).append("\n");
            sb.append("屏幕: ").append(dm.widthPixels).append("x").append(dm.heightPixels).append(" @").append(dm.densityDpi).append("dpi\n");
            sb.append("SN: ").append(cn.calrirex.scale.data.DeviceId.label(this)).append("\n");
            sb.append("语音引擎: ").append(ttsEngineInfo()).append("\n");
            sb.append("播报开关: ").append(Store.voiceOn() ? "开" : "关").append(" · 语速: ").append(Store.ttsVoice()).append("\n");
            sb.append("串口: ").append(Store.serialPath()).append("@").append(Store.serialBaud()).append("\n");
            sb.append("服务器: ").append(Store.apiBase()).append("\n");
            // The time is formatted with a fixed pattern and Locale.CHINA, for example "2024-03-05
            // 14:07:09" style text.
            sb.append("当前时间: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                    .format(new java.util.Date())).append("\n");
        } catch (Throwable t) { sb.append("诊断信息采集异常: ").append(String.valueOf(t)).append("\n"); }
        return sb.toString();
    }

    private static String guessExt(Uri uri) {
        try {
            // Only a last path segment ending in ".png", in any letter case, gives ".png". Any
            // other segment, such as a numeric id, or an exception gives ".jpg".
            String p = uri.getLastPathSegment();
            if (p != null && p.toLowerCase().endsWith(".png")) return ".png";
        } catch (Throwable ignored) {}
        return ".jpg";
    }

    // ================== 串口 ==================
    private void saveAndOpen() {
        // Spinner positions index PATHS and BAUDS directly. This depends on both adapters being
        // built from those arrays in the same order.
        String p = PATHS[spPath.getSelectedItemPosition()];
        int b = BAUDS[spBaud.getSelectedItemPosition()];
        // Both values are saved before reopen, which reads them back from Store. They therefore
        // also persist when serial is null.
        Store.serialPath(p); Store.serialBaud(b);
        LogReporter.event("serial-settings", "用户保存串口参数 " + p + "@" + b);
        reopen(); toast("已保存 " + p + " @" + b + "，正在重连…");
    }

    private void reopen() {
        if (serial == null) { toast("串口服务未就绪，参数已保存，返回称重页后自动生效"); return; }
        // A configure failure is ignored and reading still starts, with whatever settings the
        // serial object holds.
        try { serial.configure(Store.serialPath(), Store.serialBaud()); } catch (Throwable ignored) {}
        // startReading runs on its own thread, so a blocking open does not freeze the settings
        // screen. A Throwable is logged as a crash, not shown.
        new Thread(() -> {
            try { serial.startReading(); } catch (Throwable t) {
                LogReporter.crash("serial-reopen", t);
            }
        }, "serial-reopen").start();
    }

    // ================== USB 扫码/打印 ==================
    private void refreshUsb() {
        java.util.List<cn.calrirex.scale.usb.UsbProbe.Dev> devs = cn.calrirex.scale.usb.UsbProbe.scan(this);
        StringBuilder s = new StringBuilder(), pnames = new StringBuilder();
        int scanners = 0, printers = 0;
        for (cn.calrirex.scale.usb.UsbProbe.Dev d : devs) {
            // One device can be flagged as both scanner and printer, and is then counted and
            // listed in both lines. Labels are joined with "；".
            if (d.scanner) { scanners++; if (s.length()>0) s.append("；"); s.append(d.label); }
            if (d.printer) { printers++; if (pnames.length()>0) pnames.append("；"); pnames.append(d.label); }
        }
        tvScanner.setText("连接状态：" + (scanners > 0 ? "已连接（" + s + "）" : "未检测到"));
        tvPrinter.setText("连接状态：" + (printers > 0 ? "已连接（" + pnames + "）" : "未检测到"));
        // 上报 USB 枚举全量清单，便于现场识别设备
        LogReporter.event("usb", "USB 检测：扫码 " + scanners + " 台 / 打印 " + printers
                + " 台 | 全量清单 " + cn.calrirex.scale.usb.UsbProbe.telemetry(this));
    }

    /** 扫码测试模式：开启时才接收键盘模式扫码 */
    private boolean scanTestMode = false;

    /**
     * Keyboard-mode scan input is accepted on this screen only while the scan test is toggled on.
     */
    @Override protected boolean scannerWedgeEnabled() { return scanTestMode; }

    @Override protected void onScannerCode(String code) {
        // Posted to the UI thread because it sets a label and speaks. The caller's thread is not
        // assumed to be the main one.
        runOnUiThread(() -> {
            tvScanResult.setText("扫码成功：" + code);
            speak("扫码成功");
            LogReporter.event("usb", "测试扫码成功：" + code);
        });
    }

    private void toggleScanTest() {
        // Each press flips the mode. Leaving the test also clears the last result line.
        scanTestMode = !scanTestMode;
        android.widget.Button b = findViewById(R.id.btnTestScan);
        if (scanTestMode) {
            b.setText("退出测试扫码");
            tvScanResult.setText("请用扫码设备扫一个二维码…（键盘模式即插即用）");
            speak("请扫码");
        } else {
            b.setText("测试扫码"); tvScanResult.setText("");
        }
    }

    /** USB 插拔监听：插拔设备后刷新连接状态 */
    private final android.content.BroadcastReceiver hotplugReceiver = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context c, android.content.Intent i) {
            // Logs the attach or detach action, then probes the whole USB list again instead of
            // using the device in the intent.
            LogReporter.event("usb", "USB 插拔事件：" + i.getAction());
            refreshUsb();
            toast("检测到 USB 设备变化，已刷新连接状态");
        }
    };
    private void registerUsbHotplug() {
        android.content.IntentFilter f = new android.content.IntentFilter();
        f.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the overload with flags is used, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(hotplugReceiver, f, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hotplugReceiver, f);
        }
    }

    // ================== 收款码配置（PC 后台统一维护，秤端只读显示） ==================
    private EditText etPayQr;
    /**
     * Status line for the payment QR panel. It shows load results, validation messages and save
     * results.
     */
    private TextView tvPayQrMsg;

    /** 页面进入：拉最新收款码地址显示（/settings/all 返回 payQrUrl，公网 URL 或 data:image/） */
    private void payQrInit() {
        etPayQr = findViewById(R.id.etPayQr);
        tvPayQrMsg = findViewById(R.id.tvPayQrMsg);
        Api.get("/settings/all", (ok, obj) -> runOnUiThread(() -> {
            // Either a failed request or a body code other than 0 ends here with a network
            // message, and the box keeps its current text.
            if (!ok || obj.optInt("code", -1) != 0) { tvPayQrMsg.setText("读取失败，请检查网络"); return; }
            org.json.JSONObject d = obj.optJSONObject("data");
            String url = d != null ? d.optString("payQrUrl", "").trim() : "";
            // 容错：若库里残留带引号的字符串，去掉首尾引号
            if (url.length() >= 2 && url.startsWith("\"") && url.endsWith("\"")) url = url.substring(1, url.length() - 1);
            etPayQr.setText(url);
            // Three cases: an empty value, an inline image beginning "data:image/", or a URL shown
            // in full.
            tvPayQrMsg.setText(url.isEmpty() ? "后台尚未配置收款码，销售结算时会提示未配置"
                    : (url.startsWith("data:image/") ? "后台已配置（图片直传）" : ("后台已配置：" + url)));
        }));
    }

    /** 保存：把输入框的地址提交回 settings（仅接受 http:// 或 https://，拒绝空串和 base64 图片） */
    private void savePayQr() {
        String url = etPayQr.getText() == null ? "" : etPayQr.getText().toString().trim();
        // Checks run in order: empty, then inline image data, then scheme. The first one that
        // fails sets the message and nothing is sent.
        if (url.isEmpty()) { tvPayQrMsg.setText("收款码地址不能为空"); return; }
        // 拒绝 base64 图片，图片由 PC 后台上传
        if (url.startsWith("data:image/")) { tvPayQrMsg.setText("请在 PC 后台上传图片，秤端不接收 base64"); return; }
        // 只收 http:// 或 https://
        if (!url.startsWith("http://") && !url.startsWith("https://")) { tvPayQrMsg.setText("收款码地址须以 http:// 或 https:// 开头"); return; }
        tvPayQrMsg.setText("保存中…");
        try {
            // The request body is {"actor":"秤端应急设置","patch":{"payQrUrl":url}}. put can throw
            // JSONException, which the catch below reports.
            org.json.JSONObject patch = new org.json.JSONObject().put("payQrUrl", url);
            Api.post("/settings/update",
                new org.json.JSONObject().put("actor", "秤端应急设置").put("patch", patch),
                (ok, obj) -> runOnUiThread(() -> {
                    // As with loading, success needs both transport ok and code 0. Otherwise the
                    // server's msg is shown, or a retry hint if msg is absent.
                    if (ok && obj.optInt("code", -1) == 0) {
                        tvPayQrMsg.setText("已保存，销售结算将显示该收款码");
                        LogReporter.event("settings", "秤端应急保存收款码 URL");
                        toast("收款码已保存");
                    } else tvPayQrMsg.setText("保存失败：" + obj.optString("msg", "请稍后重试"));
                })
            );
        } catch (Exception ex) { tvPayQrMsg.setText("保存异常，请重试"); LogReporter.crash("payqr-save", ex); }
    }

    /** 收款码配置说明：在 PC 后台上传图片或填写公网图片地址 */
    private void pickPayQr() {
        // Only shows where the QR is configured. No picker or upload happens here.
        new android.app.AlertDialog.Builder(this)
            .setTitle("收款码在哪里配置")
            .setMessage("收款码由 PC 后台统一维护，秤端只读显示。\n\n配置位置：\nPC 后台 → 系统设置 → 收款码\n\n两种方式：\n① 点【上传收款码图片】直接选图上传（推荐，图片会随配置下发到所有云秤）\n② 填一个公网可访问的图片地址（https:// 开头）\n\n配置后，销售称重确认结算即会自动弹出该收款码，人工确认收款后继续称重。")
            .setPositiveButton("知道了", null).show();
    }

    // ================== 打印机：标准 ESC/POS 模块 ==================
    private void testPrint() {
        cn.calrirex.scale.usb.UsbProbe.Dev printer = cn.calrirex.scale.usb.UsbProbe.findPrinter(this);
        // Returns before asking for permission when no printer is detected, leaving the receiver
        // registration unchanged.
        if (printer == null) { tvPrintResult.setText("未检测到打印机，请检查 USB 连接"); return; }
        android.hardware.usb.UsbManager um = (android.hardware.usb.UsbManager) getSystemService(android.content.Context.USB_SERVICE);
        if (um == null) { tvPrintResult.setText("本机不支持 USB Host"); return; }
        tvPrintResult.setText("正在请求 USB 权限…");
        // The broadcast targets this package, and usbReceiver's filter matches it by the
        // ACTION_USB_PERMISSION action string.
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(this, 0,
                new android.content.Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                android.app.PendingIntent.FLAG_MUTABLE);   // Android fills in the device and the answer
        try { unregisterReceiver(usbReceiver); } catch (Throwable ignored) {}   // one receiver, however often pressed
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, new android.content.IntentFilter(ACTION_USB_PERMISSION),
                    android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, new android.content.IntentFilter(ACTION_USB_PERMISSION));
        }
        // The result comes back asynchronously through usbReceiver, which starts the print only if
        // permission was granted.
        um.requestPermission(printer.device, pi);
    }
    /**
     * Private action name shared by the PendingIntent in testPrint and the filter registered for
     * usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "cn.calrirex.scale.USB_PERMISSION";
    private final android.content.BroadcastReceiver usbReceiver = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context c, android.content.Intent i) {
            // Other actions are ignored. Only the permission reply is handled.
            if (ACTION_USB_PERMISSION.equals(i.getAction())) {
                synchronized (this) {
                    android.hardware.usb.UsbDevice dev = i.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
                    // Permission defaults to false when the extra is missing, and a null device is
                    // treated as a refusal too.
                    if (i.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false) && dev != null) {
                        doPrint(dev);
                    } else tvPrintResult.setText("未获得 USB 权限，无法测试打印");
                }
            }
        }
    };

    private void doPrint(android.hardware.usb.UsbDevice dev) {
        new Thread(() -> {
            // send runs on a worker thread because it does blocking USB I/O, and it returns the
            // number of bytes written.
            int n = cn.calrirex.scale.usb.EscPos.send(this, dev,
                    cn.calrirex.scale.usb.EscPos.testTicket("https://scale-cloud.example/hty/ · 测试码"));
            runOnUiThread(() -> {
                // Any positive count counts as success. Zero or a negative value shows the
                // bulk-endpoint failure message.
                if (n > 0) { tvPrintResult.setText("测试打印已发送（" + n + " 字节），请查看打印机");
                    speak("测试打印已发送出");
                    LogReporter.event("usb", "测试打印成功 " + n + "B"); }
                else { tvPrintResult.setText("打印失败：未找到 bulk 端点或写入被拒绝");
                    LogReporter.event("usb", "测试打印失败（无 bulk out 端点）"); }
            });
        }, "usb-print").start();
    }

    // ================== 修改密码：流程化表单（无需记原密码）==================
    // 步骤：① 验证注册手机号 → ② 输入验证码（888888 演示码）→ ③ 输入+确认6位数字新密码 → ④ 保存。
    // 全程语音播报引导。
    private String pwdOld = "", pwdNew = "", pwdNew2 = "";
    /**
     * Message line for the current password step, also used for validation errors.
     */
    private TextView tvPwdMsg;     // 当前步骤提示
    /**
     * Optional progress label. Each step checks it for null before writing.
     */
    private TextView tvPwdStep;    // 进度（"第 N 步 / 共 3 步 · 标题"）
    /** 启动修改密码表单流程 */
    private void startChangePwdFlow() {
        // The stored phone is read here and passed along to the later steps.
        String reg = Store.phone();  // 注册手机号（本地存储）
        tvPwdMsg.setText("第 1 步：验证注册手机号");
        if (tvPwdStep != null) tvPwdStep.setText("第 1 步 / 共 3 步 · 验证注册手机号");
        speakOnce("第一步，输入注册手机号", 3000L);
        // When a check fails, the message is shown and the flow stops. The dialog has already
        // closed, so the user starts again with the button.
        input("输入注册手机号（11 位）", s -> {
            // All whitespace is removed before the check, so "138 0013 8000" becomes
            // "13800138000".
            String m = s == null ? "" : s.replaceAll("\\s", "");
            // The number must be 11 digits starting with 1. "13800138000" passes and "23800138000"
            // fails.
            if (!m.matches("1\\d{10}")) { tvPwdMsg.setText("手机号格式不正确，请重试"); toast("手机号格式不正确"); return; }
            // 第2步：发验证码 + 弹「输验证码」数字键盘
            step2(m, reg);
        });
    }

    private void step2(String tryPhone, String reg) {
        // The SMS request runs fire-and-forget on its own thread. The code dialog opens right away
        // without waiting, and a send failure is only logged.
        new Thread(() -> {
            try {
                Api.post("/auth/smsCode", new org.json.JSONObject().put("phone", tryPhone).put("scene", "chpwd"),
                    (ok, obj) -> { if (!ok || obj.optInt("code", -1) != 0) LogReporter.event("settings", "验证码下发失败：" + obj.optString("msg")); });
            } catch (Throwable ignored) {}
        }, "sms-chpwd").start();
        tvPwdMsg.setText("第 2 步：输入短信验证码（演示码 888888）");
        if (tvPwdStep != null) tvPwdStep.setText("第 2 步 / 共 3 步 · 输入短信验证码");
        speakOnce("第二步，输入短信验证码", 3000L);
        input("输入短信验证码（6 位）", smsCode -> {
            String c = smsCode == null ? "" : smsCode.trim();
            // The length is checked first so a short entry gets its own message. After that the
            // code must equal the demo value shown in the prompt.
            if (c.length() != 6) { tvPwdMsg.setText("验证码为 6 位，请重新输入"); toast("验证码为 6 位"); return; }
            if (!"888888".equals(c)) { tvPwdMsg.setText("验证码不正确（演示环境请填 888888）"); toast("验证码不正确"); return; }
            step3(tryPhone, reg);
        });
    }

    private void step3(String tryPhone, String reg) {
        tvPwdMsg.setText("第 3 步：设置新密码");
        if (tvPwdStep != null) tvPwdStep.setText("第 3 步 / 共 3 步 · 设置新密码");
        speakOnce("第三步，输入新密码", 3000L);
        input("输入新密码（6 位数字）", newPwd -> {
            // isNumeric needs exactly six ASCII digits, so "12345" and "12a456" are both rejected
            // with a spoken prompt.
            if (!isNumeric(newPwd, 6)) { toast("请输入 6 位数字"); speakCritical("请输入六位数字"); return; }
            // The confirm dialog is nested in the first dialog's callback, so the first entry
            // stays available as newPwd for the comparison.
            input("再次输入新密码（确认）", confirmPwd -> {
                if (!newPwd.equals(confirmPwd)) { toast("两次输入不一致"); return; }
                // Matching the default password only shows a warning and logs it. The save below
                // still happens.
                if (newPwd.equals(Store.settingsPwdFixed())) {
                    tvPwdMsg.setText("⚠ 新密码与默认口令相同，建议换一个更安全的密码");
                    LogReporter.event("settings", "新密码与默认密码相同（仅提示，不阻断）");
                }
                // 本地落盘
                Store.settingsPwd(newPwd);
                // The three password fields are blanked once the new password is in Store.
                pwdNew = pwdNew2 = pwdOld = "";
                if (tvPwdStep != null) tvPwdStep.setText("✓ 已完成修改");
                tvPwdMsg.setText("✓ 密码已保存（下次进入系统设置使用新密码）");
                speakOnce("密码已保存，下次进入请使用新密码", 3000L);
                LogReporter.event("settings", "系统设置密码已修改（流程表单）");
                toast("系统设置密码已修改");
            });
        });
    }

    private static boolean isNumeric(String s, int len) {
        // Null or a wrong length fails at once. For example isNumeric("123456", 6) is true and
        // isNumeric("12345", 6) is false.
        if (s == null || s.length() != len) return false;
        // Only ASCII '0'–'9' count, so full-width digits are rejected.
        for (int i = 0; i < len; i++) { char c = s.charAt(i); if (c < '0' || c > '9') return false; }
        return true;
    }

    // ===== 统一数字键盘（NumpadView，按键即播）=====
    private void input(String title, java.util.function.Consumer<String> onOk) {
        try {
            // A full-screen, no-action-bar dialog with a transparent window, so the only visible
            // backdrop is the dimmed layout set below.
            final android.app.Dialog dlg = new android.app.Dialog(this,
                    android.R.style.Theme_DeviceDefault_NoActionBar);
            dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.setGravity(android.view.Gravity.CENTER);
            // Semi-transparent dark fill (alpha 0xB2) behind the centred keypad.
            root.setBackgroundColor(0xB2071A12);
            final NumpadView numpad = new NumpadView(this);
            // If setting the speaker throws, the keypad still opens without spoken key feedback.
            try { numpad.setSpeaker(s -> speak(s)); } catch (Throwable ignored) {}
            numpad.setTitle(title).setDecimals(0);
            numpad.setListener(new NumpadView.Listener() {
                // The trimmed value goes to the caller before dismissing. Cancel closes without
                // calling onOk, which ends that chain of steps.
                @Override public void onConfirm() { onOk.accept(numpad.getValue().trim()); dlg.dismiss(); }
                @Override public void onCancel() { dlg.dismiss(); }
                @Override public void onKey(String k) {} @Override public void onBackspace() {}
                @Override public void onClear() {}
            });
            // 460 dp is converted to pixels, for example 690 px at density 1.5. The height wraps
            // the keypad.
            root.addView(numpad, new android.widget.LinearLayout.LayoutParams(
                    (int)(460 * getResources().getDisplayMetrics().density),
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            dlg.setContentView(root);
            dlg.show();
        } catch (Throwable t) { LogReporter.crash("numpad-open", t); }
    }

    /**
     * Returns 0 for a missing value, so an unknown path selects the first entry.
     */
    private static int indexOf(String[] a, String v) { for (int i=0;i<a.length;i++) if (a[i].equals(v)) return i; return 0; }
    /**
     * Returns 1 for a missing rate, which in BAUDS is 9600.
     */
    private static int indexOf(int[] a, int v) { for (int i=0;i<a.length;i++) if (a[i]==v) return i; return 1; }

    @Override public void onWeight(double weight, boolean stable) {
        super.onWeight(weight, stable);
        runOnUiThread(() -> {
            // Locale.US keeps a dot as the decimal separator. 1.5 shows as "1.50" and 12.345 as
            // "12.35".
            tvCurrent.setText(String.format(Locale.US, "%.2f", weight));
            // The collecting text is shown only once serial reports native data, so weight values
            // alone do not change the state line.
            if (tvState != null && serial != null && serial.hasNativeData())
                tvState.setText("采集中 · 数值随动正常");
        });
    }

    @Override public void onSerialState(boolean connected, String detail) {
        runOnUiThread(() -> {
            boolean mock = serial != null && serial.isMockMode();
            boolean collecting = serial != null && serial.hasNativeData();
            // Prefix precedence is mock, then collecting, then connected, then none. A mock link
            // reads "模拟模式 · " even when it is connected.
            String pre = mock ? "模拟模式 · " : (collecting ? "采集中 · " : (connected ? "已连接 · " : ""));
            tvState.setText(pre + detail);
            LogReporter.event("serial-state", (mock ? "模拟模式" : "串口状态变化") + "：" + detail);
        });
    }

    @Override protected String pageName() { return "系统设置"; }

    @Override protected boolean checkResidualOnEnter() { return false; }

    @Override protected boolean useSerial() { return true; }

    @Override protected void onDestroy() {
        // Each unregister is in its own try, because unregistering a receiver that was never
        // registered throws IllegalArgumentException. usbReceiver is only registered after
        // testPrint has run.
        try { unregisterReceiver(usbReceiver); } catch (Throwable ignored) {}
        try { unregisterReceiver(hotplugReceiver); } catch (Throwable ignored) {}
        try { if (downloadReceiver != null) unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
        try { if (sysUpdater != null) sysUpdater.destroy(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * onDestroy unregisters it only when it is non-null.
     */
    private android.content.BroadcastReceiver downloadReceiver;
}
