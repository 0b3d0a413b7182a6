package cn.calrirex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.calrirex.scale.crash.AnrWatchdog;
import cn.calrirex.scale.crash.HtyApp;

/** Crash reporting: HtyApp's handler, LogReporter and the ANR watchdog. */
@RunWith(Host.Runner.class)
public class CrashTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    private static long logs(String level, String tag, String part) {
        return Host.server.logs.stream().filter(l -> level.equals(l.optString("level"))
                && tag.equals(l.optString("tag")) && l.optString("msg").contains(part)).count();
    }

    @Test public void anUncaughtExceptionIsLoggedAndReported_andPageEventsAreReportedToo() throws Exception {
        Thread t = new Thread(() -> { throw new IllegalStateException("称重线程崩溃"); });
        t.start();
        t.join();
        String log = new String(Files.readAllBytes(HtyApp.logFile(Host.app()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("IllegalStateException: 称重线程崩溃"));
        assertTrue(logs("crash", "app", "称重线程崩溃") > 0);

        Robolectric.buildActivity(LoginActivity.class).setup();
        // The login page's events reach the backend too.
        assertTrue(Host.until(3000, () -> logs("event", "login", "打开登录页") > 0));
    }

    @Test public void aMainThreadStalledPastFiveSecondsIsReportedOnce_andSoIsItsRecovery() throws Exception {
        // The watchdog is started once per process; the host clears the main looper's messages
        // (its ping) between tests, so this test starts it afresh.
        Field f = AnrWatchdog.class.getDeclaredField("instance");
        f.setAccessible(true);
        Thread old = (Thread) f.get(null);
        if (old != null) { old.interrupt(); old.join(); }
        f.set(null, null);
        AnrWatchdog.install();
        Host.idle(1500);
        Host.server.logs.clear();   // nothing from the watchdog stopped above
        Thread.sleep(6500);   // this is the main thread: nothing runs on it meanwhile
        assertTrue(Host.until(5000, () -> logs("event", "anr", "主线程已恢复响应") == 1));
        assertEquals(1, logs("event", "anr", "主线程无响应"));
    }
}
