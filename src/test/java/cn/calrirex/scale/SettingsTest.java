/*
 * Robolectric tests for the rest of system settings: pay QR address, voice, problem reports,
 * version line, the settings-password change and the offline upload queue. Most checks drive the
 * page through its buttons and then read the stub server's state: its settings, logs, reports and
 * records. Numpad dialogs are answered through pad, which presses buttons by their labels. The
 * password tests go back through the login page's gate dialog, and opened reports which page the
 * gate starts. Each test starts from Host.up, so server state and Store values begin fresh.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.OfflineQueue;
import cn.calrirex.scale.ui.NumpadView;

/** System settings (pay QR, voice, problem report, version, settings password, local data). */
@RunWith(Host.Runner.class)
public class SettingsTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    private static Activity open() {
        Activity a = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        // The pay-QR message is filled once settings have loaded from the backend, so an empty
        // message means the page is not ready yet.
        assertTrue(Host.until(5000, () -> text(a, R.id.tvPayQrMsg).length() > 0));
        return a;
    }

    /**
     * Host.button finds the view with that label, and performClick returns whether a click
     * listener handled it. The asserts therefore fail when a button is missing or inert.
     */
    private static boolean click(View v, String label) { return Host.button(v, label).performClick(); }

    /** Types digits on the latest numpad dialog and presses 确定. */
    private static void pad(String digits) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // One labeled button per digit, then 确定. An empty string just presses 确定 on whatever the
        // pad already holds.
        for (char c : digits.toCharArray()) assertTrue(click(root, String.valueOf(c)));
        assertTrue(click(root, "确定"));
    }

    static boolean logged(String msg) {
        // Spoken text reaches the server as log entries, so voice output is checked through the
        // logs.
        return Host.server.logs.stream().anyMatch(l -> l.optString("msg").equals(msg));
    }

    /** Login's 设备序列号 opens the gate (the latest dialog); returns the login page. */
    private static Activity gate() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSerialSettings).performClick();
        return login;
    }

    private static String opened(Activity login) {
        Intent i = shadowOf(login).getNextStartedActivity();
        // null means the gate started nothing, which is how a refused password shows.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Depth-first search of the view tree, returning the first NumpadView found or null.
     */
    private static NumpadView findNumpad(View v) {
        if (v instanceof NumpadView) return (NumpadView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumpadView n = findNumpad(((ViewGroup) v).getChildAt(i));
                if (n != null) return n;
            }
        return null;
    }

    @Test public void payQrShowsTheBackendsAndSavesOnlyAnHttpUrl() throws Exception {
        Activity a = open();
        String seeded = Host.server.settings.getString("payQrUrl");
        assertEquals(seeded, text(a, R.id.etPayQr));
        assertEquals("后台已配置：" + seeded, text(a, R.id.tvPayQrMsg));
        EditText et = a.findViewById(R.id.etPayQr);
        String[][] refused = {{" ", "收款码地址不能为空"},
                {"data:image/png;base64,iVBORw0KGgo=", "请在 PC 后台上传图片，秤端不接收 base64"},
                {"ftp://pay.example/qr.png", "收款码地址须以 http:// 或 https:// 开头"}};
        // Each refused address is rejected on the page before any request is made, so its message
        // can be checked without waiting.
        for (String[] r : refused) {
            et.setText(r[0]);
            a.findViewById(R.id.btnPayQrSave).performClick();
            assertEquals(r[1], text(a, R.id.tvPayQrMsg));
        }
        et.setText("https://pay.example/qr.png");
        a.findViewById(R.id.btnPayQrSave).performClick();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvPayQrMsg).equals("已保存，销售结算将显示该收款码")));
        assertEquals("https://pay.example/qr.png", Host.server.settings.getString("payQrUrl"));
        a.findViewById(R.id.btnPayQrPick).performClick();
        assertEquals("收款码在哪里配置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void voiceSwitchSpeedAndTrial() {
        Activity a = open();
        assertEquals("离线小夏 初始化中/失败 · 系统引擎无", text(a, R.id.tvVoiceEngine));
        a.findViewById(R.id.btnVoiceToggle).performClick();
        assertEquals("关闭", text(a, R.id.btnVoiceToggle));
        // With voice off, the test phrase must not be logged even after 1 s.
        a.findViewById(R.id.btnVoiceTest).performClick();
        Host.idle(1000);
        assertFalse(logged("[入口] speak: 语音播报测试，示例市场云秤"));
        a.findViewById(R.id.btnVoiceToggle).performClick();
        assertEquals("开启", text(a, R.id.btnVoiceToggle));
        a.findViewById(R.id.btnVoiceFeng).performClick();
        assertEquals("slow", Store.ttsVoice());
        a.findViewById(R.id.btnVoiceYan).performClick();
        assertEquals("normal", Store.ttsVoice());
        a.findViewById(R.id.btnVoiceTest).performClick();
        // Turning voice on and changing the speed each announce themselves, so all four phrases
        // appear once the test phrase is spoken.
        assertTrue(Host.until(3000, () -> logged("[入口] speak: 语音播报已开启") && logged("[入口] speak: 语速已设为舒缓")
                && logged("[入口] speak: 语速已设为标准") && logged("[入口] speak: 语音播报测试，示例市场云秤")));
    }

    @Test public void problemReportSendsFieldsAndShotThenDiagnosticsAndShowsAFailure() throws Exception {
        Activity a = open();
        ((Spinner) a.findViewById(R.id.spReportCat)).setSelection(3);   // 打印机
        ((EditText) a.findViewById(R.id.etReportNote)).setText("小票打印不全");
        File shot = new File(a.getCacheDir(), "shot.png");
        // An 8-byte file, so the report's imgSize of 8 shows the whole file was sent.
        Files.write(shot.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        a.findViewById(R.id.btnPickShot).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        assertTrue(Host.until(5000, () -> text(a, R.id.tvReportMsg).startsWith("✅ 上传成功（含截图）")));
        JSONObject r = Host.server.reports.get(0);
        assertEquals("print", r.getString("category"));
        assertEquals("小票打印不全", r.getString("note"));
        assertEquals(8, r.getInt("imgSize"));
        assertTrue(r.getString("diag").contains("SN: SN " + Host.BOUND_SN));

        a.findViewById(R.id.btnSendDiag).performClick();
        assertTrue(Host.until(5000, () -> Host.server.reports.size() == 2));
        // The diagnostics-only report carries no image.
        assertFalse(Host.server.reports.get(1).has("imgUrl"));

        // Host.server is left in place so that Host.down can run, but requests now fail.
        Host.server.stop();
        a.findViewById(R.id.btnSendDiag).performClick();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvReportMsg).startsWith("❌ 上传失败：")));
    }

    @Test public void versionShowsThisAndTheServersLatest() throws Exception {
        Activity a = open();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvTtsDocMsg).startsWith("本机版本")));
        String v = text(a, R.id.tvTtsDocMsg);
        assertTrue(v, v.startsWith("本机版本：v1.0.0（code 1）\n服务器最新：v" + Host.server.version.getString("version")
                + "（code " + Host.server.version.getInt("versionCode") + "）"));
    }

    /** Starts the change and gets to the code step with a good phone. */
    private static void toCode(Activity a) {
        a.findViewById(R.id.btnPwdStart).performClick();
        pad("13800138000");
        assertEquals("第 2 步：输入短信验证码（演示码 888888）", text(a, R.id.tvPwdMsg));
    }

    @Test public void passwordChangeRefusesABadPhoneCodeOrMismatch() {
        Activity a = open();
        a.findViewById(R.id.btnPwdStart).performClick();
        // A number starting with 2 fails the phone check, and the flow stays at step 1.
        pad("23800138000");
        assertEquals("手机号格式不正确，请重试", text(a, R.id.tvPwdMsg));
        toCode(a);
        pad("123456");
        assertEquals("验证码不正确（演示环境请填 888888）", text(a, R.id.tvPwdMsg));
        toCode(a);
        pad("888888");
        assertEquals("第 3 步：设置新密码", text(a, R.id.tvPwdMsg));
        // A 5-digit password is refused with a toast. The last pair shows that two different
        // 6-digit entries are refused too, and the stored password stays empty.
        pad("12345");
        assertEquals("请输入 6 位数字", ShadowToast.getTextOfLatestToast());
        toCode(a);
        pad("888888");
        pad("135790");
        pad("135791");
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("", Store.settingsPwd());
    }

    @Test public void changedPasswordOpensTheGateAndTheOldOneNoLonger() {
        Activity a = open();
        toCode(a);
        pad("888888");
        pad("135790");
        pad("135790");
        assertEquals("✓ 密码已保存（下次进入系统设置使用新密码）", text(a, R.id.tvPwdMsg));
        Activity login = gate();
        // The fixed password is typed onto the gate's pad and confirmed. Nothing is opened, so
        // after a change only the new password opens settings.
        findNumpad(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setValue(Store.settingsPwdFixed());
        pad("");
        assertNull(opened(login));
        pad("135790");
        assertEquals(SystemSettingsActivity.class.getName(), opened(login));
    }

    @Test public void localDataShowsTheQueueUploadsItAndExplains() throws Exception {
        JSONObject rec = new JSONObject().put("type", "计工").put("category", "统货一级").put("weight", 2.35).put("workerName", "W01");
        // The record is queued locally first, and the flush buttons then upload it.
        OfflineQueue.enqueue(Host.app(), "/records/add", rec);
        Host.online(false);
        Activity a = open();
        assertTrue(text(a, R.id.tvQueue).startsWith("本地待上传：1 条\n"));
        a.findViewById(R.id.btnQueueHelp).performClick();
        ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("离线数据说明", help.getTitle().toString());
        assertTrue(help.getMessage().toString().contains("当前本地待上传：1 条"));
        a.findViewById(R.id.btnQueueFlush).performClick();
        // While offline, the flush counts the record as failed and keeps it queued.
        assertTrue(Host.until(5000, () -> text(a, R.id.tvQueue).startsWith("补传 1 条：成功 0，拒收 0，失败 1\n本地待上传：1 条")));
        Host.online(true);
        a.findViewById(R.id.btnQueueFlush).performClick();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvQueue).equals("补传 1 条：成功 1，拒收 0，失败 0\n当前没有待上传的本地数据")));
        // The queued record now appears among the server's records under its clientId.
        assertTrue(Host.server.records.stream().anyMatch(r -> r.optString("clientId").equals(rec.optString("clientId"))));
    }
}
