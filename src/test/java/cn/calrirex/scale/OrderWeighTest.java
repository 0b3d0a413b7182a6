/*
 * Drives OrderWeighActivity against stub order DD1003. A code from the gun or the camera counts
 * only on a stable reading and only when the piece matches the standard weight within the
 * tolerance. That standard is the order's own, else its category's; with neither, any weight
 * counts. Each accepted piece posts a record and raises the order's done weight on the stub. The
 * tests also cover finishing, force completion, cancellation, a refused order status and the
 * offline queue. Every page is opened through open(), which waits until the order is loaded and
 * the scale service is open.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.Host.screen;
import static cn.calrirex.scale.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.StubServer;
import cn.calrirex.scale.data.Store;

/** OrderWeighActivity on DD1003 (统货一级, 12.5 of 60 kg, ¥4.5, order standard 2.5 kg, tolerance 0.05). */
@RunWith(Host.Runner.class)
public class OrderWeighTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    private static Activity open(String no) {
        Activity a = Robolectric.buildActivity(OrderWeighActivity.class,
                new Intent(Host.app(), OrderWeighActivity.class).putExtra("orderNo", no)).setup().get();
        // The page either finishes (a refused order) or shows its progress line with the service
        // open; && binds tighter than ||.
        Host.until(3000, () -> a.isFinishing() || text(a, R.id.tvProgress).contains("/") && Host.service.isOpened());
        Host.idle(300);   // tolerance, category standards, the reader started
        return a;
    }

    /** Five equal readings: a stable weight. */
    private static void stable(double kg) throws Exception { Host.weigh(kg, kg, kg, kg, kg); Host.idle(200); }

    /**
     * Reads done from the stub's order, so it is the weight the backend stored.
     */
    private static double done() { return Host.server.order("DD1003").optDouble("done"); }

    @Test public void aGunCodeOnAStableReadingIsAddedAndSaved() throws Exception {
        Activity a = open("DD1003");
        // A single reading is not stable, so the code that follows is refused.
        Host.weigh(2.5);
        Host.gun(a, "Q1");
        assertEquals("请先等待重量稳定，再扫码", text(a, R.id.tvVoice));
        stable(2.5);
        assertTrue(Host.server.records.isEmpty());
        Host.gun(a, "Q1");
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 1));
        // 12.5 + 2.5 = 15.0 of 60 kg is 25%.
        assertEquals("已计入订单 2.50 kg，订单进度 25%", text(a, R.id.tvVoice));
        assertEquals("15.0 / 60.0 kg · 剩 45.0 kg", text(a, R.id.tvProgress));
        assertEquals(15.0, done(), 1e-9);
        JSONObject r = Host.server.records.get(0);
        // amount 11.25 = 2.5 kg × ¥4.5.
        assertEquals("订单 DD1003 Q1 2.5 11.25", r.get("type") + " " + r.get("orderId") + " " + r.get("qr") + " " + r.get("weight") + " " + r.get("amount"));
    }

    @Test public void aCameraCodeReachingTheTargetShowsTheDoneMaskThenTheList() throws Exception {
        // 57.5 + 2.5 reaches the 60 kg target, and 60 × 4.5 gives the ¥270.00 on the mask.
        Host.server.order("DD1003").put("done", 57.5);
        Activity a = open("DD1003");
        stable(2.5);
        shadowOf(Host.app()).checkActivities(true);   // the camera activity must be declared
        a.findViewById(R.id.btnScan).performClick();
        // Here the camera is a plain SCAN action intent.
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C1"));
        assertTrue(Host.until(3000, () -> screen(a).contains("订单完成！\nDD1003 · 实际称重 60.0 kg · 金额 ¥270.00")));
        assertEquals("已完成", Host.server.order("DD1003").optString("status"));
        assertTrue(Host.until(2000, () -> Host.server.records.size() == 1));
        assertEquals("C1", Host.server.records.get(0).optString("qr"));
        // After the mask the page moves on to OrdersActivity, so the wait allows up to 5 s.
        assertTrue(Host.until(5000, () -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals(OrdersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void theStandardWeightIsTheOrdersElseItsCategorysElseNone() throws Exception {
        Activity a = open("DD1003");
        // 2.56 − 2.50 = 0.06 is over the 0.05 tolerance and is refused.
        stable(2.56);
        Host.gun(a, "Q1");
        assertEquals("不满足订单单件标准 2.50 千克，误差 0.06 千克，无法计入订单", text(a, R.id.tvVoice));
        // 0.04 off is within tolerance: 12.5 + 2.54 = 15.04.
        stable(2.54);
        Host.gun(a, "Q2");
        assertTrue(Host.until(3000, () -> done() == 15.04));

        Host.server.order("DD1003").put("stdWeight", JSONObject.NULL).put("category", "精品果");   // 5.0
        Host.server.settings.put("stdTolerance", 0.2);
        // The order is reopened so the page reads the changed order and tolerance.
        Activity b = open("DD1003");
        assertEquals("品类标准单件 5.00 kg（订单未标定，取品类标准）", text(b, R.id.tvOrderStd));
        // 4.7 is 0.3 off the 5.0 category standard and is refused; 4.85 is 0.15 off and counts,
        // giving 15.04 + 4.85 = 19.89.
        stable(4.7);
        Host.gun(b, "Q3");
        assertTrue(text(b, R.id.tvVoice).startsWith("不满足品类标准 5.00 千克"));
        stable(4.85);
        Host.gun(b, "Q4");
        assertTrue(Host.until(3000, () -> done() == 19.89));

        Host.server.order("DD1003").put("category", "统货二级");                                 // none
        Activity c = open("DD1003");
        assertEquals("订单与品类均未标定单件重量 → 按实际称重重量写入订单", text(c, R.id.tvOrderStd));
        stable(9.11);
        Host.gun(c, "Q5");
        // With no standard the actual weight counts: 19.89 + 9.11 = 29.0.
        assertTrue(Host.until(3000, () -> done() == 29.0));
    }

    @Test public void onlyAnOrderInProgressIsWeighed() {
        Activity a = open("DD1002");
        // DD1002 is not in progress, so the page closes with the toast below.
        assertTrue(a.isFinishing());
        assertEquals("该订单当前状态「待开始」，请先在订单列表设为当前称重订单", OrdersTest.toast());
    }

    @Test public void zeroPrintForceCancelAndConfirmFinish() throws Exception {
        Host.server.order("DD1003").put("done", 60);
        Activity full = open("DD1003");
        // With done equal to the target, finishing shows the mask directly.
        full.findViewById(R.id.btnFinish).performClick();
        assertTrue(screen(full).contains("订单完成！"));

        Host.server.order("DD1003").put("done", 12.5);
        Activity a = open("DD1003");
        a.findViewById(R.id.btnZero).performClick();
        assertEquals("已置零 · 请放上物品", text(a, R.id.tvStable));
        a.findViewById(R.id.btnPrint).performClick();
        assertTrue(OrdersTest.toast().startsWith("标签打印（S10）建设中"));
        a.findViewById(R.id.btnFinish).performClick();
        // 12.5 of 60 kg is short of the target, so finishing is refused with this dialog.
        assertTrue(OrdersTest.dialogText().startsWith("未达约定量\n该笔订单尚未完成无法确认完成（已称 12.5/60.0kg）。"));
        OrdersTest.press("确定");
        a.findViewById(R.id.btnForce).performClick();
        OrdersTest.press("确定申请");
        assertTrue(Host.until(3000, () -> Host.server.order("DD1003").optInt("forceRequest") == 1));
        Host.server.order("DD1003").put("status", "已完成");          // the backend refuses both now
        a.findViewById(R.id.btnForce).performClick();
        OrdersTest.press("确定申请");
        assertTrue(Host.until(3000, () -> "申请失败：只有进行中的订单可申请强制完成（当前状态：已完成）".equals(OrdersTest.toast())));
        a.findViewById(R.id.btnCancel).performClick();
        OrdersTest.press("确定取消");
        assertTrue(Host.until(3000, () -> "取消失败：订单已完成，不能取消".equals(OrdersTest.toast())));
        // A refused cancel keeps the page open.
        assertFalse(a.isFinishing());
        Host.server.order("DD1003").put("status", "进行中");
        a.findViewById(R.id.btnCancel).performClick();
        OrdersTest.press("确定取消");
        assertTrue(Host.until(3000, a::isFinishing));
        assertEquals("已取消", Host.server.order("DD1003").optString("status"));
    }

    @Test public void aPieceWeighedWhileTheBackendIsDownIsAddedOnceWhenItIsBack() throws Exception {
        Activity a = open("DD1003");
        int port = Host.server.port();
        Host.server.stop();
        // 2.47 is 0.03 off the 2.5 standard and within tolerance, so only the backend being down
        // stops it.
        stable(2.47);
        Host.gun(a, "Q1");
        Host.idle(500);
        OfflineSyncTest.flush();   // 立即上传 while the backend is still down
        assertEquals(1, Store.queue().length());
        Host.server = StubServer.start(port);
        OfflineSyncTest.flush();
        assertEquals(0, Store.queue().length());
        // The piece is added once: 12.5 + 2.47.
        assertEquals(12.5 + 2.47, done(), 1e-9);
    }
}
