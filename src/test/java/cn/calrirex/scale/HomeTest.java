package cn.calrirex.scale;

import static cn.calrirex.scale.Host.text;
import static cn.calrirex.scale.LoginFlowTest.keys;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

import cn.calrirex.scale.data.Store;

/** Home (HomeActivity): today's figures, status line and every button. */
@RunWith(Host.Runner.class)
public class HomeTest {
    @Before public void up() throws Exception {
        Host.up();
        Store.token("t");
        Store.subjectName("示例市场果蔬加工厂");
        Store.settingsJson(Host.server.settings.toString());
        Store.configVer(1);
        Store.settingsPwd("2468");
    }
    @After public void down() { Host.down(); }

    private static void record(String type, double kg, String worker) throws Exception {
        Host.server.records.add(new JSONObject().put("type", type).put("weight", kg)
                .put("workerName", worker).put("ts", LocalDate.now() + " 08:00:00"));
    }

    private static String opened(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        return it.getComponent().getShortClassName() + (it.hasExtra("target") ? ":" + it.getStringExtra("target") : "")
                + (it.hasExtra("type") ? ":" + it.getStringExtra("type") : "");
    }

    @Test public void showsTodaysFiguresAndStatus() throws Exception {
        record("收购", 10.5, "");
        record("销售", 3, "");
        record("计工", 2.5, "张三");
        record("计工", 1.5, "张三");
        record("计工", 2, "李四");
        Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Host.until(5000, () -> text(a, R.id.kpiWorkers).startsWith("2")
                && text(a, R.id.kpiOrders).contains("%")));
        assertEquals("10.5  kg", text(a, R.id.kpiPurchase));
        assertEquals("3.0  kg", text(a, R.id.kpiSale));
        assertEquals("6.0  kg", text(a, R.id.kpiJigong));
        assertEquals("2  人", text(a, R.id.kpiWorkers));
        assertEquals("21%  12.5/60.0kg 进行中", text(a, R.id.kpiOrders));
        assertEquals("指定 4 · 进行中 1\n扫码溯源码才计入订单", text(a, R.id.tvOrderNote));
        assertEquals("● 网络已连接", text(a, R.id.tvNetDot));
        assertEquals("● 配置已同步 v1", text(a, R.id.tvSyncDot));
        assertEquals("○ 扫码枪未连", text(a, R.id.tvScannerDot));
        Host.until(5000, () -> text(a, R.id.tvSerialDot).startsWith("● 串口已连"));
        assertEquals("● 串口已连（等待数据）", text(a, R.id.tvSerialDot));
        assertTrue(text(a, R.id.tvClock).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("皮重 0.20kg 已扣", text(a, R.id.tvTare));
        assertEquals("示例市场果蔬加工厂", text(a, R.id.tvOrg));
    }

    @Test public void orderPercentIsCappedAt100AndZeroForNoTarget() throws Exception {
        Host.server.order("DD1003").put("done", 70);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity a = c.get();
        assertTrue(Host.until(5000, () -> text(a, R.id.kpiOrders).equals("100%  70.0/60.0kg 进行中")));
        Host.server.order("DD1003").put("target", 0);
        c.pause().resume();
        assertTrue(Host.until(5000, () -> text(a, R.id.kpiOrders).equals("0%  70.0/0.0kg 进行中")));
    }

    @Test public void eachButtonOpensItsPage() {
        Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(".OperatorActivity:jigong", opened(a, R.id.btnJigong));
        assertEquals(".OperatorActivity:sales", opened(a, R.id.btnSale));
        assertEquals(".OperatorActivity:jigong", opened(a, R.id.btnQuickWeigh));
        assertEquals(".WeighActivity:收购", opened(a, R.id.btnPurchase));
        assertEquals(".OrdersActivity", opened(a, R.id.btnOrder));
        int[] gated = {R.id.btnRecords, R.id.btnReport, R.id.btnSerial};
        String[] pages = {".RecordsActivity", ".ReportActivity", ".SystemSettingsActivity"};
        for (int i = 0; i < gated.length; i++) {
            a.findViewById(gated[i]).performClick();
            assertEquals(null, shadowOf(a).getNextStartedActivity());
            keys("2", "4", "6", "8", "确定");
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(pages[i], it.getComponent().getShortClassName());
        }
        Store.token("");
        assertEquals(".LoginActivity", opened(a, R.id.btnJigong));
        assertEquals(".LoginActivity", opened(a, R.id.btnPurchase));
        assertEquals(".LoginActivity", opened(a, R.id.btnLock));
        assertTrue(a.isFinishing());
    }
}
