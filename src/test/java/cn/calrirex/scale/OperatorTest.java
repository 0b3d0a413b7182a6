/*
 * Drives operator verification. A home button opens OperatorActivity, and a worker code from the
 * scanner gun or from the camera (through ScanActivity) is matched by the part before its first
 * dash. On a match, the operator name and id are stored in Store, and WeighActivity opens with the
 * button's weighing type before the page finishes. A token is stored before each test.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.Host.screen;
import static cn.calrirex.scale.Host.text;
import static cn.calrirex.scale.LoginFlowTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


import cn.calrirex.scale.data.Store;

/** Operator verification (OperatorActivity, ScanActivity) from home. */
@RunWith(Host.Runner.class)
public class OperatorTest {
    @Before public void up() throws Exception { Host.up(); Store.token("t"); }
    @After public void down() { Host.down(); }

    /** The page home opens with the given button. */
    private static Activity fromHome(int button) {
        // The intent home started is replayed into a real OperatorActivity so its extras carry the
        // chosen button's target.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(OperatorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test public void workerCodeFromTheGunOpensPieceWorkWeighing() {
        Activity op = fromHome(R.id.btnJigong);
        // Host.gun feeds the code as scanner-gun input.
        Host.gun(op, "W01-0001");
        Intent it = started(op);
        assertEquals(WeighActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("计工", it.getStringExtra("type"));
        assertEquals("张三", Store.operator());
        // The matched worker's id is stored alongside the name.
        assertEquals(1, Store.operatorId());
        assertTrue(op.isFinishing());
        Activity w = Robolectric.buildActivity(WeighActivity.class, it).setup().get();
        // The weighing page's title combines the passed type with the stored operator.
        assertTrue(screen(w).contains("计工称重 · 张三"));
    }

    @Test public void workerCodeFromTheCameraOpensSaleWeighing() {
        Activity op = fromHome(R.id.btnSale);
        op.findViewById(R.id.btnScanCam).performClick();
        // The camera is started for a result, and ScanActivity is the target.
        Intent scan = shadowOf(op).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(op).getNextStartedActivity();                          // the same start, as a plain one
        // The result is delivered with a "code" extra, as ScanActivity returns it.
        shadowOf(op).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "W02-0002"));
        Intent it = started(op);
        assertEquals("销售", it.getStringExtra("type"));
        assertEquals("李四", Store.operator());
    }

    @Test public void codePrefixBeforeTheFirstDashMustMatchAWorker() {
        Activity op = Robolectric.buildActivity(OperatorActivity.class).setup().get();
        Host.gun(op, "W09-0001");                                      // no such prefix
        assertTrue(Host.until(5000, () -> text(op, R.id.tvMsg).equals("未找到该工号：W09-0001")));
        Host.gun(op, "W01");                                           // no dash: no prefix
        assertTrue(Host.until(5000, () -> text(op, R.id.tvMsg).equals("未找到该工号：W01")));
        assertFalse(op.isFinishing());
        assertEquals("", Store.operator());
        // Only "W03", the text before the first dash, is matched, so extra dashes do not matter.
        Host.gun(op, "W03-12-7");
        // Opened without a button, the page stores the operator and finishes.
        assertTrue(Host.until(5000, op::isFinishing));
        assertEquals("王五", Store.operator());
        assertEquals(null, shadowOf(op).getNextStartedActivity());   // no target: only stored
    }

    @Test public void scanActivityPassesTheCameraResultOn() {
        shadowOf(Host.app()).checkActivities(true);   // the camera activity must be declared
        // Both result codes are tried. On cancel no data intent comes back, yet a result intent is
        // still set, with a null code.
        for (int rc : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
            Intent capture = shadowOf(s).getNextStartedActivityForResult().intent;
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.getComponent().getClassName());
            shadowOf(s).receiveResult(capture, rc,
                    rc == Activity.RESULT_OK ? new Intent().putExtra(Intents.Scan.RESULT, "W01-0001") : null);
            assertTrue(s.isFinishing());
            assertEquals(rc, shadowOf(s).getResultCode());
            assertEquals(rc == Activity.RESULT_OK ? "W01-0001" : null,
                    shadowOf(s).getResultIntent().getStringExtra("code"));
        }
    }
}
