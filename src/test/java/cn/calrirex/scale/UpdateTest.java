/*
 * Checks the app update flow against the test host's server. When the server reports version 1.0.1
 * (versionCode 2), both the login and home pages show the offer dialog. Accepting it queues a
 * DownloadManager request for the server's url, and a completion broadcast for that id makes home
 * start an ACTION_VIEW intent typed as an Android package archive. The home page's manual check is
 * also covered: one toast when nothing is newer, another when the server is stopped.
 */
package cn.calrirex.scale;

import static cn.calrirex.scale.LoginFlowTest.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import cn.calrirex.scale.data.Store;

/** Updates (UpdateManager) from login and home. */
@RunWith(Host.Runner.class)
public class UpdateTest {
    @Before public void up() throws Exception { Host.up(); Store.token("t"); }
    @After public void down() { Host.down(); }

    /**
     * True only while the latest dialog is showing and contains the exact offer text for v1.0.1.
     */
    private static boolean offered() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains("发现新版本 v1.0.1");
    }

    private static String toastAfter(Activity a) {
        a.findViewById(R.id.btnUpdate).performClick();
        Host.until(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        Host.server.version.put("version", "1.0.1").put("versionCode", 2);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Host.until(5000, UpdateTest::offered));
        // Clears the login page's dialog, so the next check can only pass on a dialog shown by
        // home.
        ShadowDialog.reset();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Host.until(5000, UpdateTest::offered));
        keys("立即更新");
        Host.idle(100);

        DownloadManager dm = home.getSystemService(DownloadManager.class);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        // The queued request must point at the url carried in the server's version answer.
        ShadowDownloadManager.ShadowRequest req = Shadow.extract(shadowOf(dm).getRequest(id));
        assertEquals(Host.server.version.getString("url"), req.getUri().toString());
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the download successful and broadcasting completion for that id makes home start
        // the installer intent checked below.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = LoginFlowTest.started(home);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void manualCheckSaysNothingIsNewer_orThatItFailed() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("已是最新版本", toastAfter(home));
        Host.server.stop();
        // Resetting first makes the wait in toastAfter see only the new failure toast, not the
        // earlier one.
        ShadowToast.reset();
        assertTrue(toastAfter(home).startsWith("检查更新失败："));
    }
}
