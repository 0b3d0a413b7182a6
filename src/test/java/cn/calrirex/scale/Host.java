package cn.calrirex.scale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import backend.StubServer;
import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.serial.ScaleSerialService;

/**
 * The host's side of the app, shared by the start (Launch) and the tests: it sets the device
 * facts Android would own (serial number, network, the serial device file, the bound service)
 * and points the app at the backend stand-in, as a user does in system settings.
 */
public final class Host {
    /** The bound scale's SN in stubs/server/resources/backend/seed.json. */
    public static final String BOUND_SN = "SC2405A7K31M";

    public static StubServer server;
    public static File device;
    public static ScaleSerialService service;

    private Host() {}

    /**
     * Robolectric, with the scale's serial class left as it is: Robolectric would otherwise turn
     * the natives of every android.* class into no-ops, and the serial stand-in would never run.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError { super(c); }

        @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotInstrumentPackage("android.serialport").build();
        }
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the backend stand-in, the serial device and the service; the device is online. */
    public static void up() throws Exception {
        server = StubServer.start(0);
        Store.init(app());
        Store.apiBase(server.base());
        ShadowBuild.setSerial(BOUND_SN);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        online(true);
        device = File.createTempFile("ttyS", ".dev");
        device.deleteOnExit();
        Store.serialPath(device.getAbsolutePath());
        service = Robolectric.setupService(ScaleSerialService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ScaleSerialService.class), service.onBind(null));
    }

    /** Stops the backend and closes the serial port, as the system does when the app ends. */
    public static void down() {
        if (server != null) server.stop();
        server = null;
        if (service != null) service.stopReading();
        service = null;
    }

    /** Online: the active network has INTERNET and VALIDATED; offline: neither. */
    public static void online(boolean on) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Writes gross readings (kg) to the serial device, one line each, 150 ms apart (the service
     * drops readings that come within 120 ms of the last one it passed on), idling meanwhile.
     */
    public static void weigh(double... kg) throws Exception {
        for (double k : kg) {
            Files.write(device.toPath(), (k + "\n").getBytes(), StandardOpenOption.APPEND);
            idle(150);
        }
    }

    /**
     * Runs the main looper for ms milliseconds of real time, moving the host's clock along with
     * it, so worker replies and delayed posts get through.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** A code from the scanner gun: its keys, then Enter, from a keyboard that is not "Virtual". */
    public static void gun(Activity a, InputDevice dev, String code) {
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((code + "\n").toCharArray())) {
            ((ShadowInputEvent) Shadow.extract(e)).setDevice(dev);
            a.dispatchKeyEvent(e);
        }
    }

    public static void gun(Activity a, String code) { gun(a, ShadowInputDevice.makeInputDeviceNamed("scanner"), code); }

    /** The shown-or-not Button under v whose text is exactly label, or null. */
    public static Button button(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** Idles until the condition holds or ms pass; returns the condition. */
    public static boolean until(long ms, BooleanSupplier c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) idle(20);
        return c.getAsBoolean();
    }

    /** The texts a person sees in a view tree, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** What a page shows, one text per line. */
    public static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The text of the page's view with this id. */
    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The first shown view under v whose text starts with prefix, or null. */
    public static View find(View v, String prefix) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), prefix);
                if (r != null) return r;
            }
        return null;
    }
}
