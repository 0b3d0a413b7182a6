/*
 * Drives the offline path end to end: posts made through Api while the stub backend is stopped
 * must land in Store.queue, tagged with a 32-hex clientId, but only when the path is exactly
 * "/records/add". A network loss reported through the ConnectivityManager callback registered at
 * start must raise the offline dialog and speech. When the network comes back, the queue is
 * uploaded only once Host reports it online. The flush helper runs one Sync round to completion
 * and returns its four counters, and OrderWeighTest reuses it.
 */
package cn.calrirex.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import backend.StubServer;
import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.net.OfflineNotifier;
import cn.calrirex.scale.net.Sync;

/** The offline queue (Api → OfflineQueue), its upload (Sync) and the offline notices. */
@RunWith(Host.Runner.class)
public class OfflineSyncTest {
    /**
     * SpeechTest.hearPlayer runs before each test so the spoken notices can later be checked
     * through SpeechTest.played and systemSpoken.
     */
    @Before public void up() throws Exception { Host.up(); SpeechTest.hearPlayer(); }
    @After public void down() { Host.down(); }

    private static JSONObject rec(String type, double kg) throws Exception {
        // Api writes the clientId into this same object, which is why the tests read it back from
        // the record they posted.
        return new JSONObject().put("type", type).put("weight", kg).put("qr", "W01-0001");
    }

    /** Api.post as the pages call it; true when the backend accepted it. */
    private static boolean post(String path, JSONObject body) {
        // Api.post answers on a callback, so the answer is captured in a holder and polled, null
        // meaning no answer yet. Success needs both ok and a response code of 0; a missing code
        // counts as -1.
        AtomicReference<Boolean> r = new AtomicReference<>();
        Api.post(path, body, (ok, resp) -> r.set(ok && resp.optInt("code", -1) == 0));
        // If no answer comes within 5 s the holder stays null and unboxing it on return throws,
        // failing the test.
        Host.until(5000, () -> r.get() != null);
        return r.get();
    }

    /** Sync.flush; its {total, ok, rejected, failed}. */
    static int[] flush() {
        // Same polling pattern as post; the array keeps the callback's argument order, so index 3
        // is the failed count.
        AtomicReference<int[]> r = new AtomicReference<>();
        Sync.flush((t, ok, rej, f) -> r.set(new int[] {t, ok, rej, f}));
        Host.until(5000, () -> r.get() != null);
        return r.get();
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog exists or the latest one was dismissed, so until()
        // predicates just keep polling.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    @Test public void withTheBackendStoppedOnlyAQueueableWriteIsQueued_withAClientId() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Host.idle(1500);
        // The login page has idled first, so the login itself succeeded before the backend goes
        // away.
        Host.server.stop();
        JSONObject r = rec("销售", 1.25);
        assertFalse(post("/records/add", r));
        assertFalse(post("/records/add/", rec("销售", 2)));      // the path must match exactly
        assertFalse(post("/records/add?x=1", rec("销售", 3)));
        // A login post is not a queueable write and fails outright.
        assertFalse(post("/scale/login", new JSONObject().put("sn", Host.BOUND_SN)));
        JSONArray q = Store.queue();
        // Every queued entry carries r's path and clientId, so only the first post, with its exact
        // path, was queued.
        assertTrue(q.length() > 0 && r.getString("clientId").matches("[0-9a-f]{32}"));
        for (int i = 0; i < q.length(); i++) {
            assertEquals("/records/add", q.getJSONObject(i).getString("_path"));
            assertEquals(r.getString("clientId"), q.getJSONObject(i).getString("clientId"));
        }
        // The offline notice on the page in front: its dialog, and the system voice (no backend).
        assertTrue(Host.until(2000, () -> dialogText().startsWith("网络已断开")));
        assertTrue(Host.until(2000, () -> SpeechTest.systemSpoken().contains(OfflineNotifier.OFFLINE_SPEECH)));
    }

    @Test public void aNetworkLossIsNoticed_andItsReturnUploadsTheQueueInOrder() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Host.idle(1500);
        ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
        // Exactly one callback is registered, so the iterator below gets the app's own.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());   // registered at the app's start
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = cm.getActiveNetwork();
        JSONObject a = rec("销售", 1.0), bad = rec("拆包", 2.0), c = rec("收购", 3.0);
        for (JSONObject o : new JSONObject[] {a, bad, c}) Sync.offlineEnqueue(Host.app(), "/records/add", o);

        // The network is marked offline before onLost so the notifier sees no usable network.
        Host.online(false);
        cb.onLost(net);
        // The dialog reports the three queued records.
        assertTrue(Host.until(3000, () -> dialogText().contains("当前本地待上传：3 条")));
        // The speech is matched by the length of the notice text.
        assertTrue(Host.until(3000, () -> SpeechTest.played.contains(OfflineNotifier.OFFLINE_SPEECH.length())));
        // Back, not yet validated: the upload waits, the notice speaks.
        cb.onAvailable(net);
        assertTrue(Host.until(3000, () -> SpeechTest.played.contains(OfflineNotifier.BACKONLINE_SPEECH.length())));
        assertEquals(3, Store.queue().length());
        Host.online(true);
        // A second onAvailable after Host.online(true) is what starts the upload.
        cb.onAvailable(net);
        assertTrue(Host.until(4000, () -> Store.queue().length() == 0));   // accepted and rejected leave
        assertEquals(2, Host.server.records.size());
        // Server order follows queue order: a first, then c.
        assertEquals(a.getString("clientId"), Host.server.records.get(0).getString("clientId"));
        assertEquals(c.getString("clientId"), Host.server.records.get(1).getString("clientId"));
    }

    @Test public void aNetworkErrorStopsTheRoundAndKeepsTheRest_andAResendKeepsItsClientId() throws Exception {
        JSONObject a = rec("销售", 1.0), b = rec("收购", 2.0);
        Sync.offlineEnqueue(Host.app(), "/records/add", a);
        Sync.offlineEnqueue(Host.app(), "/records/add", b);
        int port = Host.server.port();
        Host.server.stop();
        // Total 2, ok 0, rejected 0, failed 1: the first upload hits the stopped server and ends
        // the round, so the second is never tried or counted.
        assertArrayEquals(new int[] {2, 0, 0, 1}, flush());
        JSONArray q = Store.queue();
        assertEquals(2, q.length());
        assertEquals(a.getString("clientId"), q.getJSONObject(0).getString("clientId"));
        assertEquals(b.getString("clientId"), q.getJSONObject(1).getString("clientId"));
        // The new server reuses the stopped one's port.
        Host.server = StubServer.start(port);
        flush();
        assertEquals(0, Store.queue().length());
        assertEquals(2, Host.server.records.size());   // a and b, each once
    }
}
