/*
 * Checks OrdersActivity against the seeded stub orders. The rendering tests cover the sections,
 * the current card with its progress bar, deposit amounts, the 100% cap and force badges. The
 * dialog-driven tests cover grabbing, switching, pausing, delivery, receipt and deposit
 * settlement. The static helpers find and click views by text in the page or in the latest dialog
 * and read the latest toast; OrderWeighTest and RecordsTest reuse them. Each test opens a fresh
 * page and waits for the completed-orders section before inspecting it.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.Host.find;
import static cn.calrirex.scale.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** OrdersActivity against the backend stand-in (seed orders DD1001..DD1005). */
@RunWith(Host.Runner.class)
public class OrdersTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    // ---- small dialog helpers, shared with OrderWeighTest and RecordsTest ----
    static void click(Activity a, String prefix) { find(a.getWindow().getDecorView(), prefix).performClick(); }

    /**
     * The most recently shown dialog; later helpers act on it, so they must run after the dialog
     * opens.
     */
    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String dialogText() { return Host.texts(dialog().getWindow().getDecorView()); }

    /** Clicks the dialog's button with exactly this text. */
    static void press(String text) { Host.button(dialog().getWindow().getDecorView(), text).performClick(); }

    private static EditText input(View v) {
        // Searches depth-first, in child order, and returns the first EditText found, or null when
        // the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = input(((ViewGroup) v).getChildAt(i)); if (e != null) return e; }
        return null;
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private Activity open() {
        Activity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // The completed-orders heading shows once the list has loaded from the stub.
        assertTrue(Host.until(5000, () -> screen(a).contains("已完成订单")));
        return a;
    }

    /** A completed order's card: the card holding its title line. */
    private static View card(Activity a, String no) { return (View) find(a.getWindow().getDecorView(), "✓ " + no).getParent().getParent(); }

    @Test public void listShowsEachSectionWithTheCurrentCard() {
        Activity a = open();
        String s = screen(a);
        // 12.5 of 60 kg is 20.8%, shown as 21%.
        assertTrue(s.contains("【指定·进行中】DD1003 · 西街餐饮\n品类 统货一级 · 约定 60.00kg × ¥4.50 · 已称 12.50/60.00kg（21%）"));
        // the bar under it is filled to 21%
        View desc = find(a.getWindow().getDecorView(), "品类 统货一级");
        // The bar is the view right after the description in the same parent, and its first child
        // is the fill.
        ViewGroup c = (ViewGroup) desc.getParent(), bar = (ViewGroup) c.getChildAt(c.indexOfChild(desc) + 1);
        assertEquals(21, Math.round(100f * bar.getChildAt(0).getWidth() / bar.getWidth()));
        assertTrue(s.contains("待开始订单") && s.contains("【待开始】DD1002") && s.contains("可抢订单") && s.contains("【待抢】DD1001"));
        assertTrue(s.contains("✓ DD1004") && s.contains("部分交货 15.00/40.00kg · 待继续发货"));
        assertFalse(s.contains("暂无进行中的订单"));
    }

    @Test public void grabConfirmsTheDepositAndARefusalShowsTheBackendsMsg() throws Exception {
        Activity a = open();
        // The stub now reports the order as taken, so the grab is refused with the backend's
        // message.
        Host.server.order("DD1001").put("status", "待开始");          // someone else got it first
        click(a, "✋ 抢单");
        press("确定抢单");
        assertTrue(Host.until(3000, () -> "抢单失败：该订单已被抢或不可抢（当前状态：待开始）".equals(toast())));
        Host.server.order("DD1001").put("status", "可抢单");
        click(a, "✋ 抢单");
        assertTrue(dialogText().contains("抢单须缴纳保证金 ¥400.00"));
        press("确定抢单");
        assertTrue(Host.until(3000, () -> screen(a).contains("【待开始】DD1001")));
        assertFalse(screen(a).contains("【待抢】"));
    }

    @Test public void switchCurrentMakesThePendingOrderTheCurrentCard() {
        Activity a = open();
        click(a, "⇄ 设为当前订单");
        assertTrue(Host.until(3000, () -> screen(a).contains("【指定·进行中】DD1002")));
        assertTrue(screen(a).contains("【待开始】DD1003"));
    }

    @Test public void pauseShowsTheNoticeThenGoesHome() {
        Activity a = open();
        click(a, "⏸ 暂停计重");
        assertTrue(dialogText().startsWith("⏸ 已暂停计重\n当前订单进度已保留，可随时回来继续称重。\n"));
        press("确定");
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void depositIsTargetTimesPriceTimesRateAndTheHintShowsWithoutACurrentOrder() throws Exception {
        // A 10% rate giving ¥200.00 means target × price is 2000 for DD1001.
        Host.server.order("DD1001").put("depositRate", 0.1);
        Host.server.order("DD1003").put("status", "待开始").remove("depositRate");   // defaults to 0.20
        String s = screen(open());
        assertTrue(s.contains("需缴保证金 10%=¥200.00") && s.contains("✋ 抢单（缴保证金 ¥200.00）"));
        // 60 kg × ¥4.50 × the default 0.20 = ¥54.00.
        assertTrue(s.contains("【待开始】DD1003 · 西街餐饮\n保证金已缴 ¥54.00"));
        // With DD1003 moved back to pending, no order is in progress.
        assertTrue(s.contains("暂无进行中的订单"));
    }

    @Test public void progressIsCappedAtAHundredAndTheForceBadgeShows() throws Exception {
        // 75 of 60 kg caps at 100%, and with both flags set only the pending badge shows.
        Host.server.order("DD1003").put("done", 75).put("forceRequest", 1).put("forceRejected", 1);
        String s = screen(open());
        assertTrue(s.contains("已称 75.00/60.00kg（100%）"));
        assertTrue(s.contains("强制完成审核中") && !s.contains("强制完成已被拒绝"));
    }

    @Test public void deliveryStaysWithinWhatIsLeftAndTakesADriver() throws Exception {
        Activity a = open();
        find(card(a, "DD1005"), "🚚 确认发货").performClick();
        // The dialog prefills what is left, 25.00 kg, so 25.01 is over the limit.
        assertEquals("25.00", input(dialog().getWindow().getDecorView()).getText().toString());
        input(dialog().getWindow().getDecorView()).setText("25.01");
        press("下一步");
        assertEquals("发货重量须在 0～25.00kg 之间", toast());
        find(card(a, "DD1005"), "🚚 确认发货").performClick();
        input(dialog().getWindow().getDecorView()).setText("10");
        press("下一步");
        input(dialog().getWindow().getDecorView()).setText("老王");
        press("确认发货");
        // 10 more kg gives 25.00 of 40.00, so DD1005 already had 15.00 delivered.
        assertTrue(Host.until(3000, () -> screen(a).contains("部分交货 25.00/40.00kg")));
        assertEquals("老王", Host.server.order("DD1005").getJSONArray("deliveries").getJSONObject(0).optString("driver"));
        find(card(a, "DD1004"), "🚚 确认发货").performClick();             // all that is left, no driver
        press("下一步");
        press("确认发货");
        // The prefilled remainder is accepted as is, with the driver left empty.
        assertTrue(Host.until(3000, () -> screen(a).contains("已发货 50.40/50.40kg · 待确认收货")));
    }

    @Test public void partialReceiptThenReceiptThenDepositSettlementAndTheWeighings() throws Exception {
        Activity a = open();
        find(card(a, "DD1005"), "📥 确认部分交货").performClick();
        press("确认已收");
        assertTrue(Host.until(3000, () -> Host.server.order("DD1005").has("receipts")));
        find(card(a, "DD1005"), "📦 确认收货").performClick();
        assertTrue(dialogText().contains("订单 DD1005，收货 15.00kg"));
        press("确认收货");
        assertTrue(Host.until(3000, () -> screen(a).contains("已收货 · 交易完成")));
        find(card(a, "DD1005"), "💰 定金结算").performClick();
        // Two pending settlements sum to ¥128.00 held for DD1005.
        assertTrue(Host.until(3000, () -> dialogText().startsWith("定金结算（2 笔待结算）\n订单 DD1005 保证金合计 ¥128.00")));
        press("确认结算");
        assertTrue(Host.until(3000, () -> "定金结算完成".equals(toast())));
        find(card(a, "DD1005"), "💰 定金结算").performClick();   // nothing held, nothing pending
        assertTrue(Host.until(3000, () -> dialogText().startsWith("定金结算\n订单 DD1005 保证金合计 ¥0.00")));
        press("取消");
        // The record posted for DD1004 must show in its detail list with weight and label.
        RecordsTest.add("{type:'订单',category:'统货二级',weight:5.02,orderId:'DD1004',label:'L7'}");
        find(card(a, "DD1004"), "明细").performClick();
        assertTrue(Host.until(3000, () -> dialogText().startsWith("订单 DD1004 完成情况\n称重明细：\n· ")));
        assertTrue(dialogText().contains("5.02kg  L7"));
    }
}
