package cn.calrirex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.serialport.xiaolingSteelyard;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.serial.ScaleSerialService;

/** The serial path: the scale's driver (the stand-in) through ScaleSerialService to the pages. */
@RunWith(Host.Runner.class)
public class SerialTest {
    private HomeActivity home;
    private ScaleSerialService svc;
    private final List<Double> weights = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before public void up() throws Exception { Host.up(); }

    @After public void down() {
        // The driver is one per process: close the port this test's own service opened.
        if (svc != null) svc.stopReading();
        Host.down();
    }

    private HomeActivity home() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Host.until(5000, () -> home.serial != null && (home.serial.isOpened() || home.serial.isMockMode())));
        return home;
    }

    private String text(int id) { return ((TextView) home.findViewById(id)).getText().toString(); }

    /** The service on its own, opened on path, with a listener that records what it passes on. */
    private void service(String path) {
        svc = Robolectric.setupService(ScaleSerialService.class);
        svc.addListener(new ScaleSerialService.Listener() {
            @Override public void onWeight(double w, boolean stable) { weights.add(w); }
            @Override public void onSerialState(boolean ok, String msg) { states.add(msg); }
        });
        svc.configure(path, 9600);
        svc.startReading();
    }

    @Test public void readingsShowOnHomeAndTurnStableOnTheFifthEqualOne() throws Exception {
        home();
        Host.weigh(1.25, 1.25, 1.25, 1.25);
        assertEquals("1.25", text(R.id.tvWeight));
        assertEquals("● 实时重量 · 称重中…", text(R.id.tvStable));
        Host.weigh(1.25);
        assertEquals("● 实时重量 · 已稳定", text(R.id.tvStable));
        // Another value starts the count again.
        Host.weigh(1.3);
        assertEquals("1.30", text(R.id.tvWeight));
        assertEquals("● 实时重量 · 称重中…", text(R.id.tvStable));
    }

    @Test public void aSerialPathThatDoesNotExistFallsBackToMockWeighing() {
        Store.serialPath(Host.device.getPath() + ".gone");
        home();
        assertTrue(home.serial.isMockMode());
        assertTrue(Host.until(2000, () -> text(R.id.tvSerialDot).startsWith("⚠ 模拟称重")));
    }

    @Test public void readingsWithin120msOfTheLastPassedOnAreDropped() throws Exception {
        service(Host.device.getPath());
        // Three readings in one write reach the service at once: only the first passes.
        Files.write(Host.device.toPath(), "1.0\n2.0\n3.0\n".getBytes(), StandardOpenOption.APPEND);
        Host.idle(300);
        Host.weigh(4.0);
        assertTrue(Host.until(1000, () -> weights.size() >= 2));
        assertEquals(Arrays.asList(1.0, 4.0), weights);
    }

    @Test public void aPortThatWillNotOpenFallsBackToMockWithItsReason() throws Exception {
        // A Unix socket exists as a file but cannot be opened as a device.
        Path sock = Files.createTempDirectory("tty").resolve("sock");
        try (ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            ch.bind(UnixDomainSocketAddress.of(sock));
            service(sock.toString());
            assertTrue(svc.isMockMode());
            assertEquals(Arrays.asList("串口打开失败(-1)：" + sock + " @9600，请检查设备路径与波特率",
                    "串口打开失败，临时进入模拟称重模式"), states);
        }
    }

    /**
     * The stand-in opens with O_NONBLOCK and never blocks, so no device file makes its open hang;
     * a driver whose open hangs takes its place in the driver's single instance.
     */
    static class HangingDriver extends xiaolingSteelyard {
        @Override public int openSerialPort(String port, int baud) {
            try { Thread.sleep(4000); } catch (InterruptedException ignored) {}
            return 0;
        }
    }

    /** A driver whose reader thread will not start. */
    static class DeadReader extends xiaolingSteelyard {
        @Override public int runThread() { return -3; }
    }

    /** Runs body with driver in the place of the driver's single instance. */
    private static void withDriver(xiaolingSteelyard driver, Runnable body) throws Exception {
        Field one = xiaolingSteelyard.class.getDeclaredField("sIntance");
        one.setAccessible(true);
        Object real = xiaolingSteelyard.getInstance();
        one.set(null, driver);
        try { body.run(); } finally { one.set(null, real); }
    }

    @Test public void aReaderThatWillNotStartClosesThePortForMock() throws Exception {
        withDriver(new DeadReader(), () -> {
            service(Host.device.getPath());
            assertTrue(svc.isMockMode());
            assertFalse(svc.isOpened());
            assertEquals(Arrays.asList("读数线程启动失败(-3)", "读数线程启动失败，临时进入模拟称重模式"), states);
        });
    }

    @Test public void anOpenThatHangsIsGivenUpAfter3sForMock() throws Exception {
        withDriver(new HangingDriver(), () -> {
            long t0 = System.currentTimeMillis();
            service(Host.device.getPath());
            long took = System.currentTimeMillis() - t0;
            assertTrue(took + " ms", took >= 3000 && took < 3900);
            assertTrue(svc.isMockMode());
            assertTrue(states.toString(), states.get(0).startsWith("串口打开失败(-97)"));
        });
    }
}
