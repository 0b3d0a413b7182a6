package cn.calrirex.scale;

import static cn.calrirex.scale.Host.find;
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
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.calrirex.scale.data.Store;

/** The weighing page (WeighActivity) for 计工, 收购 and 销售, with readings from the serial stand-in. */
@RunWith(Host.Runner.class)
public class WeighTest {
    /**
     * The jigong test renames the operator to 李四 yet expects workerName 张三, so the record keeps
     * the two names apart.
     */
    @Before public void up() throws Exception { Host.up(); Store.token("t"); Store.operator("张三"); Store.operatorId(1); }
    @After public void down() { Host.down(); }

    static Activity open(String type) {
        Activity a = Robolectric.buildActivity(WeighActivity.class,
                new Intent(Host.app(), WeighActivity.class).putExtra("type", type)).setup().get();
        // The chips need the server's categories, so this wait makes every test start after they
        // have loaded; with no categories there is still one default chip.
        assertTrue(Host.until(5000, () -> ((ViewGroup) a.findViewById(R.id.catChips)).getChildCount() > 0));
        return a;
    }

    /** The next page the activity started, built as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // The start can come from a callback, so it is polled; peek leaves the intent in place,
        // then getNextStartedActivity takes it, so later calls see only newer starts.
        assertTrue(Host.until(5000, () -> shadowOf(from).peekNextStartedActivity() != null));
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, it).setup().get();
        return a;
    }

    /** A code typed by the scanner gun, a keyboard device not named "Virtual", ending with Enter. */
    static void scan(Activity a, String code) {
        Host.gun(a, code);
        Host.idle(300);
    }

    /**
     * Host.find matches by text: in guards, "统货" yields the chip labelled 统货一级. While the chip is
     * absent the result is null.
     */
    static View chip(Activity a, String name) { return find(a.findViewById(R.id.catChips), name); }

    /** Spoken (the app logs every line it speaks to the backend). */
    static boolean spoke(String s) {
        // Polls for up to 3 s; contains lets s be any part of the logged sentence.
        return Host.until(3000, () -> Host.server.logs.stream().anyMatch(l -> l.optString("msg").contains("speak: " + s)));
    }

    /** Types a price on the keypad and confirms; returns the keypad dialog. */
    static Dialog price(Activity a, String p) {
        a.findViewById(R.id.etPrice).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // C is pressed before typing, so the digits replace the current price rather than extend
        // it.
        Host.button(root, "C").performClick();
        for (char c : p.toCharArray()) Host.button(root, String.valueOf(c)).performClick();
        Host.button(root, "确定").performClick();
        Host.idle(100);
        // The dialog is returned so the caller can see whether it stayed open: 10000 keeps it
        // showing with an error, while a valid price closes it.
        return d;
    }

    /**
     * In these tests the page takes six equal readings as a stable one; a single Host.weigh(2.1)
     * leaves it at 称重中….
     */
    static void stable(double kg) throws Exception { Host.weigh(kg, kg, kg, kg, kg, kg); }

    @Test public void jigongRecordsAFreshCodeRefusesAReusedOneAndKeepsTheTally() throws Exception {
        Store.operator("李四");
        Activity a = open("计工");
        assertTrue(Host.until(5000, () -> chip(a, "精品果") != null));
        assertTrue(screen(a).contains("计工称重 · 李四"));

        Host.weigh(0.5, 1.0);
        scan(a, "W03-0001");                        // before the reading is stable: ignored
        stable(1.236);
        scan(a, "W01-0001");
        // Only the stable 1.236 kg reading is recorded, as 1.24, so the earlier scan left no
        // record.
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 1));
        JSONObject r = Host.server.records.get(0);
        assertEquals("计工", r.getString("type"));
        assertEquals("张三", r.getString("workerName"));
        assertEquals("李四", r.getString("operatorName"));
        assertEquals(1.24, r.getDouble("weight"), 0);  // rounded to 0.01 kg
        assertEquals("1", text(a, R.id.tvTickCnt));

        stable(2.6);
        scan(a, "W01-0001");                        // used today: refused
        // A code already recorded today is refused by voice, with no second record despite the new
        // stable weight.
        assertTrue(spoke("此码当日已有计工记录"));
        assertEquals(1, Host.server.records.size());
        scan(a, "W02-0007");
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 2));
        // Two different codes count as two people; the tally sum 3.84 kg is shown with one
        // decimal.
        assertTrue(Host.until(2000, () -> "2 人".equals(text(a, R.id.tvTickPeople))));
        assertEquals("2", text(a, R.id.tvTickCnt));
        assertEquals("3.8", text(a, R.id.tvTickSum)); // 1.24 + 2.60 = 3.84
    }

    @Test public void continuousModeSpeaksOverweightAboveTheStdWeightOnly() throws Exception {
        Activity a = open("计工");
        // Turns on continuous mode: there each stable reading is checked against the category's
        // standard weight before any scan.
        a.findViewById(R.id.tgCont).performClick();
        stable(2.61);
        // The default category's standard here is 2.50 kg, so 2.61 kg is over, and the warning
        // gives both weights with two decimals.
        assertTrue(spoke("超重提示：本件 2.61 千克，超出 统货一级标准 2.50 千克"));
        scan(a, "W01-0002");
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 1));
        assertTrue(spoke("张三 已称重 2.61 千克，请放入下一件"));
        stable(2.40);
        chip(a, "统货二级").performClick();         // no stdWeight
        stable(9.0);
        scan(a, "W01-0003");
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 2));
        assertEquals("统货二级", Host.server.records.get(1).getString("category"));
        // Neither 2.40 kg, under the standard, nor 9.0 kg on a category without one may produce a
        // warning.
        assertFalse(Host.server.logs.stream().anyMatch(l -> l.optString("msg").contains("超重提示：本件 2.40")
                || l.optString("msg").contains("超重提示：本件 9.00")));
    }

    @Test public void purchaseFromHomeSettlesOneRecordAndResets() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnPurchase).performClick();
        Activity a = next(home, WeighActivity.class);
        // 4.20 is filled in as the purchase price once categories load; 6.8 is then typed over it.
        assertTrue(Host.until(5000, () -> "4.20".equals(text(a, R.id.etPrice))));
        price(a, "6.8");
        stable(2.35);
        assertTrue(Host.until(2000, () -> a.findViewById(R.id.btnSettle).isEnabled()));
        // The amount follows the stable weight at once: 2.35 × 6.8 = 15.98.
        assertEquals("¥ 15.98", text(a, R.id.tvAmount));
        a.findViewById(R.id.btnSettle).performClick();
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 1));
        JSONObject r = Host.server.records.get(0);
        assertEquals("收购", r.getString("type"));
        assertEquals(6.8, r.getDouble("price"), 0);
        assertEquals(15.98, r.getDouble("amount"), 0);  // 2.35 × 6.8 = 15.98
        // After settling, the page clears the price, shows 0.00 kg and disables settling again.
        assertTrue(Host.until(2000, () -> text(a, R.id.etPrice).isEmpty()));
        assertEquals("0.00", text(a, R.id.tvWeight));
        assertFalse(a.findViewById(R.id.btnSettle).isEnabled());
    }

    @Test public void priceBoundsAndCategoryPriceFill() throws Exception {
        Activity a = open("销售");
        // In 销售 the default category brings 5.60; 精品果 brings its sale price, 8.00.
        assertTrue(Host.until(2000, () -> "5.60".equals(text(a, R.id.etPrice))));
        chip(a, "精品果").performClick();
        assertEquals("8.00", text(a, R.id.etPrice));
        chip(a, "统货二级").performClick();         // no sale price: the field keeps its value
        assertEquals("8.00", text(a, R.id.etPrice));
        Dialog d = price(a, "10000");
        assertTrue(d.isShowing());
        // 10000 is outside 0 to 9999: the keypad stays open with the error, and after dismissing
        // it the field still shows 8.00.
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains("价格无效（0～9999 元/kg）"));
        d.dismiss();
        assertEquals("8.00", text(a, R.id.etPrice));
        assertFalse(price(a, "9999").isShowing());
        assertEquals("9999.00", text(a, R.id.etPrice));
        chip(a, "统货一级").performClick();         // typed: kept
        assertEquals("9999.00", text(a, R.id.etPrice));
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog exists, so contains checks fail instead of
        // throwing.
        return d == null ? "" : Host.texts(d.getWindow().getDecorView());
    }

    @Test public void saleAccumulatesDeletesAndSettlesWithThePayCode() throws Exception {
        Activity a = open("销售");
        stable(2.5);
        a.findViewById(R.id.btnAcc).performClick();               // 2.50 × 5.60 = 14.00
        chip(a, "精品果").performClick();
        stable(1.236);
        a.findViewById(R.id.btnAcc).performClick();               // 1.24 × 8.00 = 9.92
        stable(1.0);
        a.findViewById(R.id.btnAcc).performClick();               // 1.00 × 8.00 = 8.00
        // 2.50 + 1.24 + 1.00 = 4.74 kg; 14.00 + 9.92 + 8.00 = 31.92 yuan.
        assertTrue(text(a, R.id.accTotal).startsWith("合计 3 笔 · 4.74 kg · ¥31.92"));
        // Rows are labelled with ▎ and their number; clicking row 3 asks before deleting it.
        find(a.findViewById(R.id.accList), "▎3.").performClick();
        assertTrue(dialogText().contains("删除这笔累加？"));
        Host.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除").performClick();
        assertTrue(text(a, R.id.accTotal).startsWith("合计 2 笔 · 3.74 kg · ¥23.92"));

        a.findViewById(R.id.btnSettle).performClick();
        // Settle first shows a reconciliation list of the remaining entries, and its positive
        // button confirms it.
        assertTrue(dialogText().contains("对账清单 · 共 2 笔"));
        assertTrue(dialogText().contains("合计   3.74 kg   ¥23.92"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(3000, () -> Host.server.records.size() == 2));
        // Each accumulated entry becomes its own record with its own category and amount.
        assertTrue(Host.server.records.stream().anyMatch(r -> r.optString("category").equals("统货一级") && r.optDouble("amount") == 14.0));
        assertTrue(Host.server.records.stream().anyMatch(r -> r.optString("category").equals("精品果") && r.optDouble("amount") == 9.92));
        // Once the records are saved, a pay dialog asks for the total, and its QR image must load
        // before it is closed.
        assertTrue(Host.until(2000, () -> dialogText().contains("应收金额  ¥23.92")));
        android.app.AlertDialog pay = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.until(3000, () -> qrShown(pay)));
        pay.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(pay.isShowing());
    }

    /** The pay dialog's QR image (content description 收款码) has its picture. */
    static boolean qrShown(Dialog d) {
        java.util.ArrayList<View> v = new java.util.ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(v, "收款码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // True only for exactly one view with that description holding a drawable, so a missing or
        // still-loading image reads as false.
        return v.size() == 1 && ((android.widget.ImageView) v.get(0)).getDrawable() != null;
    }

    @Test public void payCodeAsBase64AndNoneConfigured() throws Exception {
        // The pay code comes as a data URI with base64 PNG content rather than a link.
        Host.server.settings.put("payQrUrl", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        Activity a = open("销售");
        stable(2.0);
        a.findViewById(R.id.btnSettle).performClick();
        assertTrue(Host.until(3000, () -> dialogText().contains("应收金额  ¥11.20")));
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(Host.until(3000, () -> qrShown(pay)));
        ((android.app.AlertDialog) pay).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // With an empty payQrUrl the next sale, 1.0 kg at 3, shows a warning in place of a pay
        // code.
        Host.server.settings.put("payQrUrl", "");
        price(a, "3");
        stable(1.0);
        a.findViewById(R.id.btnSettle).performClick();
        assertTrue(Host.until(3000, () -> dialogText().contains("⚠ 后台未配置收款码")));
    }

    @Test public void guards() throws Exception {
        Host.server.categories.clear();                           // one default category, no price
        Activity a = open("收购");
        assertEquals("统货一级", ((TextView) chip(a, "统货")).getText());
        stable(2.0);
        assertFalse(a.findViewById(R.id.btnSettle).isEnabled());
        // Without a price, even a stable weight cannot be settled, and the subtitle says why.
        assertEquals("⚠ 未输入收购价，结算不可用", text(a, R.id.tvSub));
        price(a, "5");
        Host.weigh(2.1);                                          // moving: not stable
        assertFalse(a.findViewById(R.id.btnSettle).isEnabled());
        assertEquals("称重中…", text(a, R.id.tvStab));
        stable(0);
        a.findViewById(R.id.btnSettle).performClick();
        // A zero net weight is refused with a toast even when stable.
        assertEquals("净重为 0，无法结算", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        stable(2.0);
        a.findViewById(R.id.btnSettle).performClick();
        a.findViewById(R.id.btnSettle).performClick();            // while the first one runs
        // The second press is answered by voice while the first settlement runs, and only one
        // record results.
        assertTrue(spoke("正在结算，请稍候"));
        Host.idle(1000);
        assertEquals(1, Host.server.records.size());
    }

    @Test public void zeroWithItsCheckAndResidualOnEntering() throws Exception {
        // A stable 0.30 kg seen both before and after the page opens counts as residual weight;
        // three zero readings then clear the warning.
        stable(0.3);
        Activity a = open("收购");
        stable(0.3);
        assertTrue(Host.until(3000, () -> a.findViewById(R.id.tvResidual).isShown()));
        assertTrue(text(a, R.id.tvResidual).startsWith("⚠ 台面有残留重量 0.30 kg"));
        Host.weigh(0, 0, 0);
        assertTrue(Host.until(3000, () -> !a.findViewById(R.id.tvResidual).isShown()));

        stable(1.5);
        // Zeroing under a stable 1.5 kg load shows the zeroed prompt; the readings that follow
        // must confirm it in the logs, with 0.00 shown.
        a.findViewById(R.id.btnZero).performClick();
        assertEquals("已置零 · 请放上物品", text(a, R.id.tvStab));
        stable(1.5);                                              // the instrument now reads net 0
        assertTrue(Host.until(3000, () -> SettingsTest.logged("置零确认成功")));
        assertEquals("0.00", text(a, R.id.tvWeight));

        // An item put on as zero is pressed: the three retries zero under it, and once it stays
        // on, stable, past the 2.5 s check the failure is told.
        a.findViewById(R.id.btnZero).performClick();
        Host.weigh(3.0);
        assertTrue(Host.until(3000, () -> SettingsTest.logged("置零未生效，自动重试第 3/3 次")));
        stable(6.0);
        assertTrue(Host.until(3000, () -> text(a, R.id.tvStab).equals("⚠ 置零失败，请取下物品后重试")));
    }

    /**
     * With the server stopped, the settlement is kept in Store's queue as a 收购 record, and the
     * voice line says it will be uploaded later.
     */
    @Test public void offlineSettleGoesToTheQueue() throws Exception {
        Activity a = open("收购");
        Host.server.stop();
        stable(3.0);
        a.findViewById(R.id.btnSettle).performClick();
        assertTrue(Host.until(5000, () -> Store.queue().length() > 0));
        assertEquals("收购", Store.queue().getJSONObject(0).getString("type"));
        assertTrue(Host.until(3000, () -> text(a, R.id.tvVoice).equals("⚠ 无网络 · 本笔记录已存本地，恢复后自动上传")));
    }
}
