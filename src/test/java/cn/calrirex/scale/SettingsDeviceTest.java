/*
 * Robolectric tests for the device sections of system settings: serial port choice and live
 * reading, zero and tare, server domain, scanner test mode, USB hotplug lines, test printing and
 * the device-info line. USB is simulated by two shadows. Prompt holds the app's permission request
 * until a test calls answer. Printer collects every byte the app bulk-transfers, and the tests
 * then search those bytes with find. Each test opens the page fresh through open(), which waits
 * until the serial service is either open or in mock mode.
 */
package cn.calrirex.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.InputDevice;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubServer;
import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;

/** System settings: serial, server domain, scanner, test print and device info sections. */
@RunWith(Host.Runner.class)
@Config(shadows = {SettingsDeviceTest.Printer.class, SettingsDeviceTest.Prompt.class})
public class SettingsDeviceTest {
    /** The printer at the far end of the USB cable: keeps what arrives over bulk transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class Printer extends ShadowUsbDeviceConnection {
        /**
         * Static, so tests can read what the activity sent. It is reset in up() so that each test
         * starts with no bytes.
         */
        static final ByteArrayOutputStream got = new ByteArrayOutputStream();
        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
            // Keeps exactly len bytes of b and reports all of them as sent, so the app never sees
            // a short transfer.
            synchronized (got) { got.write(b, 0, len); }
            return len;
        }
    }

    /**
     * Android's USB permission prompt: keeps the app's request until the user answers, then, as
     * Android does, grants the device on 允许 and sends the app's PendingIntent with the device and
     * the answer filled in.
     */
    @Implements(UsbManager.class)
    public static class Prompt extends ShadowUsbManager {
        /**
         * Only the latest request is kept. Each requestPermission overwrites both fields, so
         * answer replies to the most recent press.
         */
        private static UsbDevice device;
        private static PendingIntent reply;

        @Implementation
        protected void requestPermission(UsbDevice d, PendingIntent pi) { device = d; reply = pi; }

        /**
         * Needs a prior requestPermission, otherwise reply is null. On allow, the device is
         * granted before the intent is sent, so the app's receiver finds the permission already in
         * place.
         */
        static void answer(boolean allow) throws Exception {
            if (allow) ((Prompt) Shadow.extract(Host.app().getSystemService(UsbManager.class))).grantPermission(device);
            reply.send(Host.app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        }
    }

    // Printed text is encoded in GBK, so the tests search the printer bytes with GBK-encoded
    // strings.
    private static final Charset GBK = Charset.forName("GBK");
    private SystemSettingsActivity a;

    @Before public void up() throws Exception { Host.up(); Printer.got.reset(); }

    @After public void down() { Host.down(); }

    private SystemSettingsActivity open() {
        a = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        // Opening a port can take time or fall back to mock, so the page is usable only once one
        // of the two states holds.
        assertTrue(Host.until(5000, () -> a.serial != null && (a.serial.isOpened() || a.serial.isMockMode())));
        return a;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private Object shown(int spinner) { return ((Spinner) a.findViewById(spinner)).getSelectedItem(); }
    // The 50 ms idle lets posted work and toasts run before the next assertion.
    private void click(int id) { a.findViewById(id).performClick(); Host.idle(50); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void spinnersShowTheStoredPortAndDefaultsForUnknownValues() {
        Store.serialPath("/dev/ttyS3");
        Store.serialBaud(38400);
        open();
        assertEquals("/dev/ttyS3", shown(R.id.spPath));
        assertEquals("38400", shown(R.id.spBaud));
        // Values not in the lists (the host's device file, an odd baud) show the first path and 9600.
        Store.serialPath(Host.device.getPath());
        Store.serialBaud(12345);
        open();
        assertEquals("/dev/ttyS0", shown(R.id.spPath));
        assertEquals("9600", shown(R.id.spBaud));
    }

    @Test public void liveReadingZeroAndTare() throws Exception {
        open();
        Host.weigh(2.0, 2.0);
        assertEquals("2.00", text(R.id.tvCurrent));
        assertEquals("采集中 · 数值随动正常", text(R.id.tvState));
        // Zero makes the next reading the new zero: 2.0 shows 0.00, then 5.0 shows 3.00.
        click(R.id.btnZero);
        assertEquals("置零指令已下发", toast());
        Host.weigh(2.0);
        assertEquals("0.00", text(R.id.tvCurrent));
        Host.weigh(5.0);
        assertEquals("3.00", text(R.id.tvCurrent));
        // After tare at a raw 5.0, the offset is 5.0, so 5.0 shows 0.00 and 8.0 shows 3.00.
        click(R.id.btnTare);
        assertEquals("去皮指令已下发", toast());
        Host.weigh(5.0);
        assertEquals("0.00", text(R.id.tvCurrent));
        Host.weigh(8.0);
        assertEquals("3.00", text(R.id.tvCurrent));
    }

    @Test public void openSavesAndReopensOnTheChosenPortAndResetGoesBackToTheDefault() {
        open();
        ((Spinner) a.findViewById(R.id.spPath)).setSelection(10);
        ((Spinner) a.findViewById(R.id.spBaud)).setSelection(2);
        // Spinner index 10 is /dev/ttyUSB1 and index 2 is 19200, as the toast and the stored
        // values confirm.
        click(R.id.btnOpen);
        assertEquals("已保存 /dev/ttyUSB1 @19200，正在重连…", toast());
        assertEquals("/dev/ttyUSB1", Store.serialPath());
        assertEquals(19200, Store.serialBaud());
        assertTrue(Host.until(3000, () -> text(R.id.tvState).contains("/dev/ttyUSB1")));
        // Reset restores /dev/ttyS4 at 9600, which differs from the /dev/ttyS0 that spinners show
        // for unknown paths.
        click(R.id.btnReset);
        assertEquals("已恢复默认 /dev/ttyS4 @ 9600", toast());
        assertEquals("/dev/ttyS4", Store.serialPath());
        assertEquals(9600, Store.serialBaud());
        assertEquals("/dev/ttyS4", shown(R.id.spPath));
        assertEquals("9600", shown(R.id.spBaud));
        assertTrue(Host.until(3000, () -> text(R.id.tvState).contains("/dev/ttyS4")));
    }

    @Test public void closeClosesThePortWithItsNotice() {
        open();
        click(R.id.btnClose);
        assertEquals("串口已关闭", toast());
        assertTrue(Host.until(2000, () -> text(R.id.tvState).equals("串口已关闭（可在串口设置中重新打开）")));
        // With the port closed, zero and tare both refuse with a toast instead of sending a
        // command.
        click(R.id.btnZero);
        assertEquals("置零失败：串口未连接", toast());
        click(R.id.btnTare);
        assertEquals("去皮失败：串口未连接", toast());
    }

    @Test public void aReachableDomainIsTriedSavedAndUsedByTheNextRequest() throws Exception {
        // Port 0 makes the second stub bind a free port. It is stopped in finally even if an
        // assertion fails.
        StubServer other = StubServer.start(0);
        try {
            open();
            ((TextView) a.findViewById(R.id.etDomain)).setText(other.base());
            click(R.id.btnSaveDomain);
            assertTrue(Host.until(5000, () -> "连接成功并已保存".equals(toast())));
            assertEquals(other.base(), Store.apiBase());
            // A value only the second stub returns proves the next Api call used the saved base.
            other.settings.put("probe", "other");
            AtomicReference<JSONObject> got = new AtomicReference<>();
            Api.get("/settings/all", (ok, body) -> got.set(body));
            assertTrue(Host.until(5000, () -> got.get() != null));
            assertEquals("other", got.get().getJSONObject("data").optString("probe"));
        } finally {
            other.stop();
        }
    }

    @Test public void domainChecks() {
        open();
        String before = Store.apiBase();
        TextView et = a.findViewById(R.id.etDomain);
        // Whitespace alone counts as empty.
        et.setText(" ");
        click(R.id.btnSaveDomain);
        assertEquals("域名不能为空", toast());
        et.setText("ftp://127.0.0.1/hty-api/");
        click(R.id.btnSaveDomain);
        assertEquals("域名须以 http:// 或 https:// 开头", toast());
        // Nothing listens on port 1: not saved, and the dialog offers the default domain.
        et.setText("http://127.0.0.1:1/hty-api/");
        click(R.id.btnSaveDomain);
        assertTrue(Host.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(before, Store.apiBase());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恢复默认域名", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("https://scale-cloud.example/hty-api/", Store.apiBase());
        assertEquals("已恢复默认域名", toast());
    }

    private static InputDevice gun() {
        // An external keyboard-source device with id 7 is registered with the input manager, so
        // the page lists it as a scanner and Host.gun can send key events from it.
        InputDevice gun = InputDeviceBuilder.newBuilder().setId(7).setName("scanner").setExternal(true)
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
        shadowOf(Host.app().getSystemService(InputManager.class)).addInputDevice(gun);
        return gun;
    }

    private void scan(InputDevice gun, String code) {
        Host.gun(a, gun, code);
        Host.idle(50);
    }

    @Test public void scanTestModeShowsTheGunsCode() {
        InputDevice gun = gun();
        open();
        // Outside test mode, a scan leaves the result line empty.
        scan(gun, "W01-0001");
        assertEquals("", text(R.id.tvScanResult));
        click(R.id.btnTestScan);
        assertEquals("退出测试扫码", text(R.id.btnTestScan));
        scan(gun, "W01-0001");
        assertEquals("扫码成功：W01-0001", text(R.id.tvScanResult));
        // Leaving test mode clears the last result.
        click(R.id.btnTestScan);
        assertEquals("测试扫码", text(R.id.btnTestScan));
        assertEquals("", text(R.id.tvScanResult));
    }

    /** A USB device with one interface of the class, its endpoint bulk out. */
    private static UsbDevice usb(String name, int cls) {
        // Interface class 7 is the USB printer class and class 3 is HID, which is how the page
        // sorts devices. The endpoint address 0x01 is OUT, and attribute 2 marks it as bulk.
        UsbInterface itf = new UsbInterface(0, 0, name, cls, 1, 2);
        itf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 50);
        cfg.setInterfaces(new Parcelable[]{itf});
        // The device path, the product id and the serial all include cls, so a printer and a HID
        // device built here are distinct.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + cls, 0x0483, 0x5700 + cls, 0, 0, 0, "maker",
                name, "1.0", new UsbConfiguration[]{cfg}, "sn" + cls, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String pkg) { return "sn"; }
                });
    }

    private static void plug(UsbDevice d, boolean in) {
        UsbManager um = Host.app().getSystemService(UsbManager.class);
        if (in) shadowOf(um).addOrUpdateUsbDevice(d, false);
        else shadowOf(um).removeUsbDevice(d);
        // The broadcast is sent after the shadow manager is updated, so the page's refresh sees
        // the new device list.
        Host.app().sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    @Test public void usbLinesShowAttachedScannersAndPrintersAndFollowHotplug() {
        gun();
        open();
        assertEquals("连接状态：已连接（scanner）", text(R.id.tvScanner));
        assertEquals("连接状态：未检测到", text(R.id.tvPrinter));
        UsbDevice printer = usb("POS-58", 7), hid = usb("HID-Gun", 3);
        plug(printer, true);
        plug(hid, true);
        Host.idle(100);
        assertEquals("检测到 USB 设备变化，已刷新连接状态", toast());
        assertEquals("连接状态：已连接（POS-58）", text(R.id.tvPrinter));
        // The USB HID device is listed before the input-device scanner, and the two names are
        // joined by "；".
        assertEquals("连接状态：已连接（HID-Gun；scanner）", text(R.id.tvScanner));
        plug(printer, false);
        Host.idle(100);
        assertEquals("连接状态：未检测到", text(R.id.tvPrinter));
    }

    @Test public void testPrintAsksPermissionAndSendsOneTicketPerPressOverBulkOut() throws Exception {
        open();
        click(R.id.btnTestPrint);
        // With no printer attached, the page reports that and does not request permission.
        assertEquals("未检测到打印机，请检查 USB 连接", text(R.id.tvPrintResult));
        plug(usb("POS-58", 7), true);
        click(R.id.btnTestPrint);
        assertEquals("正在请求 USB 权限…", text(R.id.tvPrintResult));
        Prompt.answer(true);
        assertTrue(Host.until(3000, () -> text(R.id.tvPrintResult).startsWith("测试打印已发送")));
        byte[] got = Printer.got.toByteArray();
        assertEquals("测试打印已发送（" + got.length + " 字节），请查看打印机", text(R.id.tvPrintResult));
        assertTrue(find(got, "演示商户·测试".getBytes(GBK)) > 0);
        // The QR store command: GS ( k pL pH 1 P 0, then pL + 256·pH − 3 bytes of payload.
        byte[] payload = "https://scale-cloud.example/hty/ · 测试码".getBytes(GBK);
        // Searches for the GS ( k prefix, then skips matches whose function byte at +6 is not P,
        // which marks the store command. at + 1 keeps each search from finding the same match
        // again.
        int at = find(got, new byte[]{0x1D, 0x28, 0x6B});
        while (at >= 0 && got[at + 6] != 0x50) at = find(got, new byte[]{0x1D, 0x28, 0x6B}, at + 1);
        assertTrue(at > 0);
        // The & 0xFF reads pL and pH as unsigned. The length counts the three bytes cn, fn and m,
        // hence the −3. For example, a 40-byte payload gives pL 43 and pH 0, so len is 40. The
        // payload starts at at+8.
        int len = (got[at + 3] & 0xFF) + 256 * (got[at + 4] & 0xFF) - 3;
        assertEquals(payload.length, len);
        assertArrayEquals(payload, Arrays.copyOfRange(got, at + 8, at + 8 + len));
        click(R.id.btnTestPrint);   // a second press, a second grant: one more ticket
        Prompt.answer(true);
        Host.idle(500);
        byte[] both = Printer.got.toByteArray();
        // The second ticket is byte-for-byte the same length, and searching from got.length finds
        // its header, so exactly one ticket was added.
        assertEquals(2 * got.length, both.length);
        assertTrue(find(both, "演示商户·测试".getBytes(GBK), got.length) > 0);
        click(R.id.btnTestPrint);
        Prompt.answer(false);
        Host.idle(100);
        assertEquals("未获得 USB 权限，无法测试打印", text(R.id.tvPrintResult));
    }

    private static int find(byte[] in, byte[] what) { return find(in, what, 0); }

    // A plain byte-by-byte search that returns the first index at or after from, or −1. The
    // callers use > 0 because the ticket begins with other bytes.
    private static int find(byte[] in, byte[] what, int from) {
        for (int i = from; i + what.length <= in.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what)) return i;
        return -1;
    }

    @Test public void deviceInfoLine() {
        open();
        // The model name, the 320×470 px screen, 160 dpi and API 35 are Robolectric's default
        // device.
        assertEquals("设备信息：robolectric（robolectric）· 320×470 px · 160 dpi · Android 15（API 35）\n设备标识：SN "
                + Host.BOUND_SN, text(R.id.tvDevice));
    }
}
