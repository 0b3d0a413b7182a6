package cn.calrirex.scale;

import static cn.calrirex.scale.Host.screen;
import static cn.calrirex.scale.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.calrirex.scale.crash.CrashLogActivity;
import cn.calrirex.scale.crash.HtyApp;
import cn.calrirex.scale.data.DeviceId;
import cn.calrirex.scale.data.ScreenInfo;
import cn.calrirex.scale.data.Store;

/** Login (LoginActivity): bound, unbound, offline, heartbeat, crash log, settings gate. */
@RunWith(Host.Runner.class)
public class LoginFlowTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    static Activity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Presses the keys of the latest dialog's keypad, one per string, by their labels. */
    static void keys(String... labels) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (String k : labels) {
            Button b = Host.button(d.getWindow().getDecorView(), k);
            if (b == null) throw new AssertionError("no key " + k);
            b.performClick();
        }
    }

    static Intent started(Activity a) {
        Host.until(5000, () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void theLauncherOnABoundDeviceLogsInWithThePasswordTypedOnTheKeypad() throws Exception {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Host.server.scales.get(0).put("scaleNo", "scale07");   // the heartbeat must carry this number
        Activity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(Host.until(5000, () -> a.findViewById(R.id.boxBound).isShown()
                && text(a, R.id.tvNet).contains("配置已同步")));
        assertEquals("示例市场果蔬加工厂", text(a, R.id.tvSubject));
        // the heartbeat stored the backend's settings
        assertEquals("● 网络已连接 · 配置已同步 v1", text(a, R.id.tvNet));
        assertEquals(1, Store.configVer());
        assertTrue(Store.settingsJson().contains("\"tare\":0.2"));

        a.findViewById(R.id.etPwd).performClick();
        keys("2", "4", "6", "8", "1", "0", "确定");
        assertEquals("246810", text(a, R.id.etPwd));
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
        assertFalse(Store.token().isEmpty());
        assertEquals("1号秤", Store.scaleName());
        assertEquals(1, Store.scaleId());
    }

    @Config(qualifiers = "port")
    @Test public void theScreenLoggedInPortraitHasItsSafeAreaAcrossTheShortSide() {
        String s = ScreenInfo.brief(login());
        assertTrue(s, s.contains(" | 可用 320x470dp | "));
    }

    @Test public void wrongAndEmptyPasswordsAreRefused() {
        Activity a = login();
        assertTrue(Host.until(5000, () -> a.findViewById(R.id.boxBound).isShown()));
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入设备登录密码", text(a, R.id.tvErr));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());     // the keypad reopened
        keys("1", "2", "3", "确定");
        a.findViewById(R.id.btnLogin).performClick();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvErr).equals("登录失败：设备密码错误")));
        assertTrue(Store.token().isEmpty());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test public void unboundDeviceShowsItsSnAndTheRegisterHint() {
        ShadowBuild.setSerial("SC2405A7K31N");
        Activity a = login();
        assertTrue(Host.until(5000, () -> a.findViewById(R.id.boxUnbound).isShown()));
        assertFalse(a.findViewById(R.id.boxBound).isShown());
        String hint = text(a, R.id.tvSnHint);
        assertTrue(hint, hint.startsWith("本机 SN：SC2405A7K31N\n⚠ 与后台已登记的设备串码仅差一个字符"));
        a.findViewById(R.id.btnRegister).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains("SC2405A7K31N"));
    }

    @Test public void offlineEmergencyLogin() {
        Host.online(false);
        Store.token("old");
        Activity a = login();
        assertTrue(Host.until(3000, () -> a.findViewById(R.id.boxBound).isShown()));
        assertEquals("离线应急登录", text(a, R.id.tvSubject));
        ((TextView) a.findViewById(R.id.etPwd)).setText("246810");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("应急密码不正确", text(a, R.id.tvErr));
        ((TextView) a.findViewById(R.id.etPwd)).setText(Store.EMERGENCY_PWD);
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("离线应急", Store.operator());
        assertEquals("", Store.token());
    }

    @Test public void failedHeartbeatSaysSo() {
        Host.server.stop();
        Activity a = login();
        assertTrue(Host.until(5000, () -> text(a, R.id.tvNet).equals("⚠ 数据同步失败，请检查网络后重试")));
        assertEquals(0, Store.configVer());
    }

    @Test public void crashLogOpensOverLoginAndIsCleared() throws Exception {
        File log = HtyApp.logFile(Host.app());
        Files.write(log.toPath(), "==== 崩溃时间 x ====\njava.lang.IllegalStateException: boom\n".getBytes("UTF-8"));
        Activity a = login();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(CrashLogActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(a.findViewById(R.id.btnLogin) != null);           // login is still built
        Activity c = Robolectric.buildActivity(CrashLogActivity.class, it).setup().get();
        assertTrue(screen(c).contains("java.lang.IllegalStateException: boom"));
        c.findViewById(R.id.crashClear).performClick();
        assertFalse(log.exists());
        assertTrue(c.isFinishing());
    }

    @Test public void serialButtonOpensSettingsBehindThePasswordGate() {
        Store.settingsPwd("qw#2");
        Activity a = login();
        a.findViewById(R.id.btnSerialSettings).performClick();
        View gate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        keys("确定");
        assertTrue(Host.texts(gate).contains("请输入密码"));
        keys("1", "2", "3", "4", "确定");
        assertTrue(Host.texts(gate).contains("密码错误，请重新输入"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // the password pad has letters, and its zone key switches to the symbols
        keys("q", "w", "符号", "#", "2", "确定");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SystemSettingsActivity.class.getName(), it.getComponent().getClassName());
        Robolectric.buildActivity(SystemSettingsActivity.class, it).setup();
    }

    @Test public void settingsPasswordFallbackAndEmergencyPasswordAndSerialRules() {
        Store.settingsPwd("");
        assertEquals(Store.settingsPwdFixed(), Store.settingsPwdEffective());
        Store.settingsPwd(" 12 ");
        assertEquals(Store.settingsPwdFixed(), Store.settingsPwdEffective());
        Store.settingsPwd("1234");
        assertEquals("1234", Store.settingsPwdEffective());
        assertFalse(Store.settingsPwdIsDefault());

        assertTrue(Store.checkEmergencyPwd(" " + Store.EMERGENCY_PWD + "\n"));
        assertFalse(Store.checkEmergencyPwd(Store.EMERGENCY_PWD + "x"));
        assertFalse(Store.checkEmergencyPwd(null));

        for (String bad : new String[]{null, "", " A1B2C ", "unknown", "UNKNOWN", "0123456789ABCDEF", "000000"})
            assertFalse(bad, DeviceId.isRealSerial(bad));
        assertTrue(DeviceId.isRealSerial(" A1B2C3 "));
        assertTrue(DeviceId.isRealSerial(Host.BOUND_SN));
    }
}
