/*
 * Drives the scale terminal's login screen. On create it wires views and listeners and asks for
 * READ_PHONE_STATE. Once the permission question is settled, it reads the device serial number and
 * either shows the offline emergency panel or posts the serial to the auto-register endpoint, then
 * switches to the bound or unbound panel from the reply. A bound reply's scale number is kept in
 * currentScaleNo, and the heartbeat sends it and stores the returned settings in Store. Login
 * checks the password against the local emergency password when offline, or against the login
 * endpoint when online, and on success writes session fields to Store and opens HomeActivity.
 */
package cn.calrirex.scale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.crash.CrashLogActivity;
import cn.calrirex.scale.crash.HtyApp;
import cn.calrirex.scale.data.DeviceId;
import cn.calrirex.scale.data.ScreenInfo;
import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.net.Sync;
import cn.calrirex.scale.ui.NumpadView;
import cn.calrirex.scale.ui.PwdGateDialog;
import cn.calrirex.scale.update.LogReporter;
import cn.calrirex.scale.update.UpdateManager;

import java.io.File;

import org.json.JSONObject;

/**
 * 登录页 —— 设备账号登录：
 *   进页即向服务端自动登记本机 SN，按返回结果分流：
 *     1) 无网：离线应急登录（校验本地应急密码，数据保存在本地）
 *     2) 联网未绑定：显示本机 SN，提示「联系管理员注册，并把 SN 告知」
 *     3) 已绑定：显示企业名称 + 设备密码输入框 + 「登录」按钮
 *   语音：关键状态（绑定/未绑定/登录失败/离线应急）均有 TTS 提示。
 *   更新：进页检查一次版本更新。
 */
public class LoginActivity extends BaseActivity {

    /** 默认手机号 */
    private static final String DEFAULT_PHONE = "";

    /**
     * Filled by checkBindAndRender and sent in the auto-register and login requests; it is also
     * shown in the unbound hint and the register dialog. It stays empty until the permission step
     * has started a bind check.
     */
    private String mySn = "";            // 设备序列号
    /**
     * Set only from a bound auto-register reply; while empty, boundScaleNo substitutes a fixed
     * value for the heartbeat.
     */
    private String currentScaleNo = "";

    private TextView etPwd, tvErr, tvNet;
    /**
     * Three panels of which showBox keeps exactly one visible; the offline emergency state reuses
     * boxBound.
     */
    private View boxBound, boxUnbound, boxLoading;
    private TextView tvSubject, tvPwdRule, tvSnHint;
    private Button btnRegister;

    /** 版本更新 */
    private UpdateManager updater;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Store is set up before the crash-log check and super.onCreate, and before any callback
        // in this activity reads or writes it.
        Store.init(this);
        // 上次崩溃的日志非空 → 先打开「崩溃日志」页
        try {
            File crashLog = HtyApp.logFile(this);
            // Only a non-empty crash log opens the viewer; startActivity does not stop this
            // method, so the login screen still builds underneath it.
            if (crashLog.exists() && crashLog.length() > 0) {
                startActivity(new Intent(this, CrashLogActivity.class));
            }
        } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        // An inflation failure is reported and then rethrown, so the activity fails instead of
        // running with missing views.
        try { setContentView(R.layout.activity_login); }
        catch (Throwable t) { LogReporter.crash("login-inflate", t); throw t; }

        // Any failure in the required view setup is logged as login-init and rethrown. The inner
        // try blocks wrap only optional steps, such as the screen probe, the welcome speech and
        // the update check, so none of those can abort setup.
        try {
        etPwd = findViewById(R.id.etPwd);
        tvErr = findViewById(R.id.tvErr);
        tvNet = findViewById(R.id.tvNet);
        boxBound = findViewById(R.id.boxBound);
        boxUnbound = findViewById(R.id.boxUnbound);
        boxLoading = findViewById(R.id.boxLoading);
        tvSubject = findViewById(R.id.tvSubject);
        tvPwdRule = findViewById(R.id.tvPwdRule);
        tvSnHint = findViewById(R.id.tvSnHint);
        btnRegister = findViewById(R.id.btnRegister);

        findViewById(R.id.btnLogin).setOnClickListener(v -> doLogin());
        btnRegister.setOnClickListener(v -> showRegisterHint());

        // 左上角版本
        ((TextView) findViewById(R.id.tvMeta)).setText(appVerName());
        // 设备识别号
        ((TextView) findViewById(R.id.tvDeviceId)).setText(DeviceId.label(this));

        // 屏幕信息快照写入日志
        try { LogReporter.event("screen", ScreenInfo.brief(this)); }
        catch (Throwable t) { LogReporter.crash("screen-probe", t); }

        // 启动 TTS 欢迎提示
        try {
            // The welcome line is spoken 600 ms later on the main looper rather than during
            // onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                speak("欢迎使用青禾秤系统");
            }, 600);
        } catch (Throwable ignored) {}

        // 登录密码输入框点击 → 弹出密码键盘
        etPwd.setOnClickListener(v -> openNumpad(etPwd, "输入设备登录密码", 1));

        // 「设备序列号」按钮 → 需通过密码验证后才进入系统设置
        findViewById(R.id.btnSerialSettings).setOnClickListener(v ->
                PwdGateDialog.show(this, () ->
                        startActivity(new Intent(this, SystemSettingsActivity.class))));

        // 申请读取手机状态权限，之后检查绑定状态
        requestPhoneState();
        // 版本更新检查
        try {
            // The updater is kept in a field so onDestroy can release it; if construction throws,
            // the field stays null, which onDestroy checks for.
            updater = new UpdateManager(this);
            updater.check();
        } catch (Throwable t) { LogReporter.crash("login-update", t); }
        // 机型/分辨率快照 + 启动日志
        reportDevice();
        LogReporter.event("login", "打开登录页（" + appVerName() + "）");
        }
        catch (Throwable t) { LogReporter.crash("login-init", t); throw t; }
    }

    /** 在全屏对话框中弹出 NumpadView 输入；kbType 1 = 密码，2 = 仅字母 */
    private void openNumpad(TextView target, String title, int kbType) {
        try {
            // A full-screen, title-less dialog with a transparent window background; root supplies
            // the translucent backdrop and centres the keypad.
            final Dialog dlg = new Dialog(this,
                    android.R.style.Theme_DeviceDefault_NoActionBar);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(android.view.Gravity.CENTER);
            root.setBackgroundColor(0xB2071A12);

            NumpadView kb = new NumpadView(this);
            kb.setTitle(title).setTarget(target);
            // kbType 1 masks input as a password and 2 limits it to letters; any other value
            // leaves NumpadView at its defaults.
            if (kbType == 1) kb.setPassword(true);
            else if (kbType == 2) kb.setAlphaOnly(true);
            kb.setSpeaker(text -> speak(text));
            // Only confirm and cancel act here, and both just dismiss the dialog; the key,
            // backspace and clear callbacks are empty.
            kb.setListener(new NumpadView.Listener() {
                @Override public void onKey(String k) {}
                @Override public void onBackspace() {}
                @Override public void onClear() {}
                @Override public void onConfirm() { dlg.dismiss(); }
                @Override public void onCancel() { dlg.dismiss(); }
            });

            int sw = getResources().getDisplayMetrics().widthPixels;
            // Keypad width is the smaller of 460 dp and 92% of the screen width. Example: on a 720
            // px screen at density 2.0, 460 dp is 920 px and 92% is 662 px, so the keypad is 662
            // px wide.
            int dw = Math.min((int) (460 * getResources().getDisplayMetrics().density),
                              (int) (sw * 0.92f));
            root.addView(kb, new LinearLayout.LayoutParams(dw, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            // requestWindowFeature has to come before setContentView, or Android throws.
            dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dlg.setContentView(root);
            dlg.show();
        } catch (Throwable t) { LogReporter.crash("numpad-open", t); }
    }

    /** 取 "v" + versionName，失败返回 unknown */
    private String appVerName() {
        // Any exception yields "unknown", which then appears in the top-left label and in the
        // register payload's appVersion.
        try { return "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "unknown"; }
    }

    /** 未授权则申请 READ_PHONE_STATE（授权结果回来后再检查绑定）；已授权直接检查绑定 */
    private void requestPhoneState() {
        try {
            // Without the permission, the bind check waits for onRequestPermissionsResult; with
            // it, the check runs at once. An exception here is swallowed and starts no bind check.
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1001);
            } else {
                checkBindAndRender();
            }
        } catch (Throwable ignored) {}
    }

    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        // The result array is not consulted, so the bind check runs whether the permission was
        // granted or denied; an empty serial then leads to the missing-SN message.
        if (rc == 1001) checkBindAndRender();
    }

    /** 同步心跳：拉取并保存最新配置 */
    private void syncNow() {
        try {
            // The heartbeat identifies the scale through boundScaleNo, so it carries a real scale
            // number only after a bound auto-register reply.
            JSONObject body = new JSONObject().put("scaleNo", boundScaleNo());
            // The callback is moved to the UI thread before it touches tvNet.
            Api.post("/scales/heartbeat", body, (ok, resp) -> runOnUiThread(() -> {
                // Success needs ok, code 0 and a data.settings object; every other outcome falls
                // through to the failure text and the sync log entry.
                if (ok && resp.optInt("code", -1) == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null && data.optJSONObject("settings") != null) {
                        JSONObject settings = data.optJSONObject("settings");
                        Store.settingsJson(settings.toString());
                        // configVer defaults to 1 when settings lack it, so the status line then
                        // reads "v1".
                        Store.configVer(settings.optInt("configVer", 1));
                        tvNet.setText("● 网络已连接 · 配置已同步 v" + Store.configVer());
                        return;
                    }
                }
                tvNet.setText("⚠ 数据同步失败，请检查网络后重试");
                LogReporter.event("sync", "心跳/配置同步失败");
            }));
        } catch (Exception e) { tvNet.setText("⚠ 网络异常"); }
    }

    /** 取缓存的设备账号；为空则返回 DEFAULT */
    private String curPhone() {
        String p = Store.phone();
        // Returns DEFAULT_PHONE when Store holds a null or empty phone.
        return (p == null || p.isEmpty()) ? DEFAULT_PHONE : p;
    }

    /* ================= 设备账号 / 自动登记分流 =================
         - 联网 + 已绑定       → 显示企业名称 + 设备密码（仅此输入项）+ 「登录」
         - 联网 + 未绑定       → 「未绑定，请联系管理员」提示
         - 无网               → 离线应急登录入口 */

    /** 取本机 SN，向服务端自动登记并按绑定状态分流 */
    private void checkBindAndRender() {
        // The serial is re-read on every bind check, and login and the hints use this value.
        mySn = DeviceId.serialNo(this);
        // The loading panel is shown first and stays until one of the branches below replaces it.
        showBox(boxLoading);
        // An empty serial stops here before any network use, so nothing is registered.
        if (mySn.isEmpty()) {
            showUnbound("未取到本机设备序列号，请检查权限或联系管理员");
            return;
        }
        // Offline skips the register request and goes straight to the emergency panel.
        if (!Sync.online(this)) {
            // 离线：进入应急登录
            showOfflineEmergency();
            syncNow();   // fails without a network, and tvNet says so
            return;
        }
        // appVersion removes every "v" from appVerName, so "v1.2" becomes "1.2" and "unknown"
        // stays "unknown".
        try {
            // 设备自报登记：未绑定时由管理员在后台按 SN 完成绑定
            JSONObject body = new JSONObject()
                    .put("sn",         mySn)
                    .put("model",      Build.MODEL == null ? "" : Build.MODEL)
                    .put("brand",      Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                    .put("appVersion", appVerName().replace("v", ""))
                    .put("agent",      "云秤终端");
            Api.post("/scale/autoRegister", body, (ok, resp) -> runOnUiThread(() -> {
                // A transport failure and a nonzero code are both shown as the unbound panel with
                // a retry message.
                if (!ok || resp.optInt("code", -1) != 0) {
                    showUnbound("设备信息上报失败，请检查网络后重试");
                    syncNow();   // no scale number is known: the heartbeat fails too, and tvNet says so
                    return;
                }
                JSONObject data = resp.optJSONObject("data");
                if (data == null) { showUnbound("设备信息异常，请联系管理员"); return; }
                // isNew only adds a log entry; bound alone decides which panel appears.
                boolean isNew = data.optBoolean("isNew", false);
                boolean bound = data.optBoolean("bound", false);
                if (isNew) LogReporter.event("login", "新设备已自动登记，等待管理员绑定：" + mySn);
                if (bound) {
                    // scaleNo defaults to empty, which boundScaleNo then replaces for the
                    // heartbeat.
                    currentScaleNo = data.optString("scaleNo", "");
                    Store.subjectName(data.optString("subjectName", ""));
                    showBound(data.optString("subjectName", ""), currentScaleNo);
                    // The heartbeat carries this scale's number, so its own settings are stored.
                    syncNow();
                } else {
                    // The server's msg reaches showUnbound but is only logged; the speech and the
                    // SN line do not use it.
                    showUnbound(data.optString("msg", "本秤尚未绑定企业，请联系管理员进行设备注册"),
                            data.optBoolean("suspectDuplicate", false));
                }
            }));
        } catch (Exception e) {
            // Catches exceptions thrown while building the JSON body or by Api.post itself;
            // callback failures are handled inside the callback.
            showUnbound("设备信息上报异常：" + e.getMessage());
        }
    }

    /** 同一时刻只显示 loading/bound/unbound 中一个 */
    private void showBox(View toShow) {
        // runOnUiThread runs at once when already on the UI thread, so the panel switch lands
        // before the caller's own runOnUiThread block; the null checks cover views that were not
        // found.
        runOnUiThread(() -> {
            if (boxLoading != null)  boxLoading.setVisibility(toShow == boxLoading  ? View.VISIBLE : View.GONE);
            if (boxBound   != null)  boxBound.setVisibility(toShow   == boxBound    ? View.VISIBLE : View.GONE);
            if (boxUnbound != null)  boxUnbound.setVisibility(toShow == boxUnbound  ? View.VISIBLE : View.GONE);
        });
    }

    /** 已绑定态：显示企业名称 + 录入设备密码 + 「登录」 */
    private void showBound(String subject, String scaleNo) {
        showBox(boxBound);
        // Stored again here so the heartbeat that follows sends this number.
        this.currentScaleNo = scaleNo;
        runOnUiThread(() -> {
            // An empty subject name shows a placeholder, but the log and speech below use the raw
            // empty value.
            if (tvSubject != null) tvSubject.setText(subject.isEmpty() ? "（企业名称未登记）" : subject);
            // 设备密码由管理员下发/重置；不展示任何默认口令
            if (tvPwdRule != null) tvPwdRule.setText("设备登录密码由管理员下发或重置");
            LogReporter.event("login", "设备已绑定企业：" + subject + "（" + scaleNo + "）");
            speak("本秤已绑定 " + subject + "，请输入设备登录密码");
        });
    }

    /** 联网未绑定态：SN 提示 + 语音 */
    private void showUnbound(String msg) { showUnbound(msg, false); }

    private void showUnbound(String msg, boolean suspectDuplicate) {
        showBox(boxUnbound);
        runOnUiThread(() -> {
            // SN 始终露出便于管理员比对；疑似登记错误再叠一行提示
            if (tvSnHint != null) tvSnHint.setText("本机 SN：" + shortSn()
                    + (suspectDuplicate ? "\n⚠ 与后台已登记的设备串码仅差一个字符，请管理员核对是否登记错误" : ""));
            LogReporter.event("login", "设备未绑定：" + msg + (suspectDuplicate ? "（疑似串码登记错误）" : ""));
            speak(suspectDuplicate ? "本机串码与后台登记不一致，请管理员核对" : "本秤尚未绑定企业，请联系管理员进行设备注册");
        });
    }

    /** 离线应急入口：网络不通时，允许使用管理员设置的应急密码登录（数据保存在本地） */
    private void showOfflineEmergency() {
        // The emergency mode relabels the bound panel, reusing its password field and login
        // button.
        showBox(boxBound);
        runOnUiThread(() -> {
            if (tvSubject != null) tvSubject.setText("离线应急登录");
            if (tvPwdRule != null) tvPwdRule.setText("网络不可用，请使用管理员设置的应急口令（恢复网络后请重新登录）");
            LogReporter.event("login", "离线应急登录入口");
            speak("网络已断开，可使用应急密码登录，数据将保存在本地");
        });
    }

    /** SN 友好展示：≤16 字符全显；超长取首 8 + … + 尾 6 */
    private String shortSn() {
        if (mySn == null || mySn.isEmpty()) return "未知";
        if (mySn.length() <= 16) return mySn;
        // SNs of 16 characters or fewer appear whole; longer ones show the first 8 and last 6
        // around an ellipsis, so a 20-character SN shows 14 of its characters.
        return mySn.substring(0, 8) + "…" + mySn.substring(mySn.length() - 6);
    }

    /** 设备注册入口 — 仅提示，真正绑定需管理员后台操作 */
    private void showRegisterHint() {
        // Unlike tvSnHint, the dialog shows the full, unshortened mySn.
        new AlertDialog.Builder(this)
                .setTitle("设备尚未注册")
                .setMessage("请联系管理员进行设备注册。\n\n请把本机 SN 告知管理员：\n"
                        + mySn + "\n\n管理员在后台完成绑定后，本机即可用企业名称 + 设备密码登录。")
                .setPositiveButton("知道了", null)
                .setCancelable(true)
                .show();
        speak("请联系管理员进行设备注册");
        LogReporter.event("login", "点击设备注册按钮（SN=" + mySn + "）");
    }

    /* ================= 提交登录 ================= */
    private void doLogin() {
        String pwd = etPwd.getText().toString().trim();
        // An empty password sets an error, speaks it and reopens the keypad instead of submitting.
        if (pwd.isEmpty()) {
            tvErr.setText("请输入设备登录密码");
            speakCritical("请输入设备登录密码");
            openNumpad(etPwd, "输入设备登录密码", 1);
            return;
        }

        // 离线分支：校验本地应急密码，通过则按离线应急进入
        if (!Sync.online(this)) {
            // Connectivity is checked again at submit time, so this branch follows the network
            // now, not the panel chosen earlier.
            if (!Store.checkEmergencyPwd(pwd)) {
                tvErr.setText("应急密码不正确");
                speakCritical("应急密码不正确");
                LogReporter.event("login-fail", "离线应急密码错误");
                return;
            }
            // 会话 token 清空，operator 写入离线标识作来源
            Store.operator("离线应急");
            Store.token("");
            speak("离线应急登录成功，数据将保存在本地，网络恢复后自动上传");
            LogReporter.event("login", "离线应急登录成功");
            startActivity(new Intent(this, HomeActivity.class));
            // finish after startActivity removes the login page from the back stack.
            finish();
            return;
        }

        // 联网分支：服务端校验设备密码，返回 token 与 scaleId
        tvErr.setText("登录中…");
        try {
            JSONObject body = new JSONObject()
                    .put("sn", mySn)
                    .put("password", pwd);
            Api.post("/scale/login", body, (ok, resp) -> runOnUiThread(() -> {
                if (ok && resp.optInt("code", -1) == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    // optString without a default stores an empty string when the reply has no
                    // token.
                    Store.token(data.optString("token"));
                    Store.scaleName(data.optString("name", ""));
                    Store.operator("");
                    // scaleId defaults to 0 when the reply lacks it.
                    Store.scaleId(data.optLong("scaleId", 0));
                    Store.phone(mySn); // phone 字段存本机 SN

                    boolean defaultPwd = data.optBoolean("pwdIsDefault", false);
                    if (defaultPwd) {
                        tvErr.setText("提示：当前使用的是初始密码，建议尽快让管理员重置");
                    }
                    LogReporter.event("login", "设备登录成功：" + mySn + (defaultPwd ? "（仍在用初始密码）" : ""));
                    speak("欢迎使用青禾秤");
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                } else {
                    // msg defaults to 网络异常 when the response has no msg field.
                    String msg = resp.optString("msg", "网络异常");
                    tvErr.setText("登录失败：" + msg);
                    speak("登录失败：" + msg);
                    LogReporter.event("login-fail", mySn + " → " + msg);
                }
            }));
        } catch (Exception e) {
            tvErr.setText("网络异常：" + e.getMessage());
            speak("网络异常，请检查网络");
            LogReporter.crash("login-do", e);
        }
    }

    /* ================= 工具 ================= */

    private String boundScaleNo() {
        // Falls back to a fixed scale number when none is bound, so the heartbeat always sends
        // some scaleNo.
        return (currentScaleNo == null || currentScaleNo.isEmpty()) ? "8888" : currentScaleNo;
    }

    /** 记录机型 / 分辨率 / 密度 / 系统版本 / 设备标识 */
    private void reportDevice() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Writes a single device log line with model, product, pixel size, dpi, density,
            // Android release, API level and device id; any failure is ignored.
            LogReporter.event("device",
                    "登录页启动：" + Build.MODEL + "（" + Build.PRODUCT + "）"
                    + " " + dm.widthPixels + "x" + dm.heightPixels + "px @"
                    + dm.densityDpi + "dpi density=" + dm.density
                    + " Android " + Build.VERSION.RELEASE
                    + " API" + Build.VERSION.SDK_INT
                    + " | 设备标识 " + DeviceId.get(this));
        } catch (Throwable ignored) {}
    }

    @Override protected String pageName() { return "登录"; }

    @Override protected void onDestroy() {
        // Releases the updater and clears the field before the base class tears down.
        if (updater != null) { updater.destroy(); updater = null; }
        super.onDestroy();
    }
}
