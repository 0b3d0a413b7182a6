/*
 * Robolectric tests that post records to the stub backend through its add endpoint and then check
 * what the today's-records page and the report page show. Each test starts from Host.up and ends
 * with Host.down, so the records and the server are fresh per test. The records page is checked
 * through its subtitle, its filter pills and its card text. The report page is checked through its
 * per-type and per-category totals. Failure paths stop the server and null Host.server before the
 * next load, so the page must report the error instead of data.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.Host.find;
import static cn.calrirex.scale.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** RecordsActivity (today's records) and ReportActivity against records made through /records/add. */
@RunWith(Host.Runner.class)
public class RecordsTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    /** Posts one record to the backend's /records/add. */
    static void add(String json) throws Exception {
        // The URL is built from the running stub's base, so this only works between Host.up and
        // Host.down.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server.base() + "records/add").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // The response body is parsed as JSON and its code must be 0, so a rejected record fails
        // the test right here rather than later as a wrong total.
        assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
    }

    /**
     * Five records of four types. Weights 2.5+3+10+2.5+1.5 give 19.5 kg and amounts
     * 2+24+30+11.25+12 give ¥79.25, which are the totals the tests below expect.
     */
    private static void everyType() throws Exception {
        add("{type:'计工',category:'统货一级',workerName:'张三',qr:'W01-0001',operatorName:'李工',weight:2.5,price:0.8,amount:2}");
        add("{type:'销售',category:'精品果',weight:3,price:8,amount:24}");
        add("{type:'收购',category:'统货二级',weight:10,price:3,amount:30}");
        add("{type:'订单',category:'统货一级',weight:2.5,price:4.5,amount:11.25,orderId:'DD1003',qr:'Q1',label:'Q1'}");
        add("{type:'销售',category:'精品果',weight:1.5,price:8,amount:12}");
    }

    /**
     * setup() runs create, start and resume, so the page has already started loading when this
     * returns.
     */
    private static Activity open(Class<? extends Activity> c) { return Robolectric.buildActivity(c).setup().get(); }

    private static String sub(Activity a) {
        return ((TextView) a.findViewById(R.id.tvSubLeft)).getText() + " " + ((TextView) a.findViewById(R.id.tvSubRight)).getText();
    }

    private static void filter(Activity a, String pill, String expect) {
        a.findViewById(R.id.filters).findViewWithTag(pill).performClick();
        // Waits up to 3 s for the subtitle to change, and the assertion message carries the
        // subtitle as it stood.
        assertTrue(sub(a), Host.until(3000, () -> sub(a).equals(expect)));
    }

    @Test public void todaysRecordsShowAsCardsAndBackGoesHome() throws Exception {
        everyType();
        Activity a = open(RecordsActivity.class);
        assertTrue(Host.until(3000, () -> screen(a).contains("共 5 笔 · 19.5 kg")));
        // Characters 11 to 16 of a "date time" stamp are HH:mm, the time each card prints. Record
        // 0 is the first one added.
        String hm = Host.server.records.get(0).getString("ts").substring(11, 16);
        assertTrue(screen(a).contains("计工\n统货一级 · 张三\n" + hm + " · 码 W01-0001 · 称重员:李工 · ¥0.80/kg\n2.50 kg\n计工\n"));
        assertTrue(screen(a).contains("收购\n统货二级\n" + hm + " · ¥3.00/kg\n10.00 kg\n¥30.00\n"));
        a.findViewById(R.id.btnToHome).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void eachFilterSumsItsOwnRecordsAndASecondTapGoesBackToAll() throws Exception {
        everyType();
        Activity a = open(RecordsActivity.class);
        // The five records together give 19.5 kg, 5 entries and ¥79.25.
        assertTrue(Host.until(3000, () -> sub(a).equals("今日小计 19.5 kg · 5 笔 · ¥79.25")));
        filter(a, "计工", "今日小计（计工） 2.5 kg · 1 笔 · ¥2.00");
        // Only the two sales count: 3+1.5 = 4.5 kg and 24+12 = ¥36.00. The next check confirms the
        // purchase card is hidden.
        filter(a, "销售", "今日小计（销售） 4.5 kg · 2 笔 · ¥36.00");
        assertTrue(screen(a).contains("共 2 笔 · 4.5 kg") && !screen(a).contains("统货二级"));
        filter(a, "收购", "今日小计（收购） 10.0 kg · 1 笔 · ¥30.00");
        // Tapping the active pill again clears the filter and brings back the full subtotal.
        filter(a, "收购", "今日小计 19.5 kg · 5 笔 · ¥79.25");
    }

    @Test public void anEmptyFilterAndAFailedLoadEachSaySo() {
        Activity a = open(RecordsActivity.class);
        assertTrue(Host.until(3000, () -> screen(a).contains("今日暂无记录")));
        a.findViewById(R.id.filters).findViewWithTag("收购").performClick();
        assertTrue(Host.until(3000, () -> screen(a).contains("今日暂无收购记录")));
        Host.server.stop();
        Host.server = null;
        // 收购 is already active, so this second tap goes back to all and reloads, and the reload
        // now fails because the server is gone.
        a.findViewById(R.id.filters).findViewWithTag("收购").performClick();
        assertTrue(Host.until(3000, () -> screen(a).contains("加载失败，请检查网络后重试")));
    }

    @Test public void ordersFilterListsTodaysInProgressAndCompletedOrdersAndTheirWeighings() throws Exception {
        // Moving this order's publish time to yesterday keeps it out of today's order list.
        Host.server.order("DD1004").put("publishTs", LocalDate.now().minusDays(1) + " 06:00:00");
        add("{type:'订单',category:'统货一级',weight:2.5,orderId:'DD1003',label:'Q1'}");
        Activity a = open(RecordsActivity.class);
        // Two orders are listed: one in progress and one completed.
        filter(a, "订单", "今日小计（订单） 2 笔订单 · 点击查看每笔称重明细");
        String s = screen(a);
        assertTrue(s.contains("DD1003 · 西街餐饮\n进行中\n") && s.contains("DD1005 · 南湖酒店\n已完成\n"));
        assertFalse(s.contains("DD1004") || s.contains("DD1001") || s.contains("DD1002"));
        ((View) find(a.getWindow().getDecorView(), "DD1003").getParent().getParent()).performClick();
        String hm = Host.server.records.get(0).getString("ts").substring(11, 16);
        assertTrue(Host.until(3000, () -> OrdersTest.dialog() != null
                && OrdersTest.dialogText().startsWith("订单明细\n订单 DD1003 · 今日称重明细（按笔）：\n\n· " + hm + "  2.50kg  Q1")));
    }

    @Test public void atMostTwoHundredCardsWithANoteWhileTheSubtotalCountsAll() throws Exception {
        // 201 records go straight into the server's list, bypassing /records/add, each 1 kg for
        // ¥2, which gives 201.0 kg and ¥402.00.
        for (int i = 0; i < 201; i++)
            Host.server.records.add(new JSONObject().put("type", "销售").put("category", "精品果").put("weight", 1).put("amount", 2)
                    .put("ts", LocalDate.now() + " 09:00:00"));
        Activity a = open(RecordsActivity.class);
        assertTrue(Host.until(5000, () -> sub(a).equals("今日小计 201.0 kg · 201 笔 · ¥402.00")));
        assertTrue(screen(a).contains("仅显示最近 200 笔，今日共 201 笔"));
        // The list holds 201 children: 200 cards plus one more child beyond them.
        assertEquals(201, ((android.view.ViewGroup) a.findViewById(R.id.list)).getChildCount());
    }

    @Test public void reportTotalsPerTypeAndCategoryAgreeWithTheBackend() throws Exception {
        everyType();
        // A sixth record, a sale in a second category, splits 销售 into two category lines. Sales
        // become 6.50 kg and ¥47.20, and the total becomes 21.50 kg and ¥90.45.
        add("{type:'销售',category:'统货一级',weight:2,price:5.6,amount:11.2}");
        Activity r = open(ReportActivity.class);
        assertTrue(Host.until(3000, () -> screen(r).contains("合计")));
        assertTrue(screen(r).contains("今日报表\n"
                + "计工　1 笔 · 2.50 kg · ¥2.00\n统货一级　1 笔 · 2.50 kg · ¥2.00\n"
                + "销售　3 笔 · 6.50 kg · ¥47.20\n统货一级　1 笔 · 2.00 kg · ¥11.20\n精品果　2 笔 · 4.50 kg · ¥36.00\n"
                + "收购　1 笔 · 10.00 kg · ¥30.00\n统货二级　1 笔 · 10.00 kg · ¥30.00\n"
                + "订单　1 笔 · 2.50 kg · ¥11.25\n统货一级　1 笔 · 2.50 kg · ¥11.25\n"
                + "合计　6 笔 · 21.50 kg · ¥90.45\n"));
    }

    @Test public void reportSaysSoOnAnEmptyDayAndAFailedLoad() {
        Activity r = open(ReportActivity.class);
        assertTrue(Host.until(3000, () -> screen(r).contains("今日暂无记录")));
        Host.server.stop();
        Host.server = null;
        // A new activity is opened so that its first load runs against the stopped server.
        Activity f = open(ReportActivity.class);
        assertTrue(Host.until(3000, () -> screen(f).contains("报表加载失败：")));
    }
}
