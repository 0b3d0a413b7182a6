/*
 * Lists attached devices in two passes. First it classifies UsbManager's USB devices by interface
 * class, then it adds external key-like InputDevices as scanners. findPrinter, findScanner and
 * describeAll each call scan again, so their results reflect what is attached at that moment and
 * nothing is cached. telemetry reads both sources on its own, with no classification and no
 * duplicate check. label names every USB entry, falling back from product name to manufacturer
 * name to a vendor:product hex pair.
 */
package cn.calrirex.scale.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerate USB + HID devices and classify each as printer / scanner / other.
 *
 * Best-effort: USB Class for printer is 0x07 (per interface). HID devices show up
 * as Android "InputDevice" with SOURCE_KEYBOARD / SOURCE_JOYSTICK flags.
 */
public final class UsbProbe {

    private UsbProbe() {}

    /**
     * Dev is immutable. Its device field is null for entries that come from the input-device pass,
     * so code that needs USB access must check for null first.
     */
    public static class Dev {
        public final String label;
        public final boolean printer;
        public final boolean scanner;
        public final String kind;           // short summary for display
        public final UsbDevice device;      // may be null for HID-only entries
        Dev(String label, UsbDevice d, boolean p, boolean s, String kind) {
            this.label = label; this.device = d; this.printer = p; this.scanner = s; this.kind = kind;
        }
    }

    public static List<Dev> scan(Context ctx) {
        List<Dev> out = new ArrayList<>();
        // This flag is set once any USB device exposes a HID interface, and only then does the
        // input-device pass check for duplicates.
        boolean sawUsbScanner = false;
        UsbManager mgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (mgr != null) {
            for (UsbDevice d : mgr.getDeviceList().values()) {
                boolean printer = false;
                boolean scanner = false;
                StringBuilder kindBuilder = new StringBuilder();
                // One device can be flagged as both printer and scanner. kind gets one tag per
                // interface, joined with "+".
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    int cls = d.getInterface(i).getInterfaceClass();
                    if (cls == UsbConstants.USB_CLASS_PRINTER) {
                        printer = true;
                        if (kindBuilder.length() > 0) kindBuilder.append("+");
                        kindBuilder.append("");
                    } else if (cls == UsbConstants.USB_CLASS_HID) {
                        scanner = true;
                        sawUsbScanner = true;
                        if (kindBuilder.length() > 0) kindBuilder.append("+");
                        kindBuilder.append("");
                    } else if (cls == UsbConstants.USB_CLASS_CDC_DATA
                            || cls == UsbConstants.USB_CLASS_COMM) {
                        if (kindBuilder.length() > 0) kindBuilder.append("+");
                        kindBuilder.append("");
                    } else if (kindBuilder.length() == 0) {
                        // Interface classes that are not recognised are recorded by their numeric
                        // code.
                        kindBuilder.append("" + cls);
                    } else {
                        kindBuilder.append("+").append("" + cls);
                    }
                }
                String kind = kindBuilder.length() == 0 ? "" : kindBuilder.toString();
                out.add(new Dev(label(d), d, printer, scanner, kind));
            }
        }
        // HID devices via InputDevice (covers USB HID barcode scanners)
        try {
            // The input-device pass is guarded, so an exception here still returns the USB entries
            // collected so far.
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null) continue;
                boolean external = d.isExternal();
                int srcs = d.getSources();
                boolean keyLike = (srcs & InputDevice.SOURCE_KEYBOARD) != 0
                        || (srcs & InputDevice.SOURCE_JOYSTICK) != 0;
                // Built-in devices and sources that are neither keyboard nor joystick are skipped.
                if (!external || !keyLike) continue;
                if ("Virtual".equalsIgnoreCase(d.getName())) continue;
                // Don't double-list if already shown as USB scanner
                if (sawUsbScanner && contains(out, d.getName())) continue;
                out.add(new Dev(d.getName() + "", null, false, true, ""));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean contains(List<Dev> list, String name) {
        // Returns true as soon as any non-null label starts with name.
        for (Dev d : list) if (d.label != null && d.label.startsWith(name)) return true;
        return false;
    }

    /** Find first USB device with a printer-class interface. */
    public static Dev findPrinter(Context ctx) {
        for (Dev d : scan(ctx)) {
            // Requiring a non-null device keeps the result usable for send.
            if (d.printer && d.device != null) return d;
        }
        return null;
    }

    /** Find first scanner-ish device (USB HID or keyboard-mode). */
    public static Dev findScanner(Context ctx) {
        // USB entries are added before input-device entries, so a USB HID device such as a
        // keyboard is returned ahead of a keyboard-mode scanner.
        for (Dev d : scan(ctx)) if (d.scanner) return d;
        return null;
    }

    /** One-line description of all detected devices. */
    public static String describeAll(Context ctx) {
        List<Dev> all = scan(ctx);
        // An empty scan returns early, before the builder is created.
        if (all.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Dev d : all) {
            if (sb.length() > 0) sb.append("");
            sb.append(d.label).append("[").append(d.kind).append("]");
        }
        return sb.toString();
    }

    /** Telemetry summary of USB devices and input devices, separated by ";". */
    public static String telemetry(Context ctx) {
        StringBuilder sb = new StringBuilder();
        UsbManager mgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (mgr != null) {
            for (UsbDevice d : mgr.getDeviceList().values()) {
                if (sb.length() > 0) sb.append(";");
                // Only the first interface's class is reported, and -1 is used when the device has
                // no interfaces.
                int firstClass = d.getInterfaceCount() > 0 ? d.getInterface(0).getInterfaceClass() : -1;
                sb.append(String.format("",
                        label(d), d.getVendorId(), d.getProductId(), firstClass));
            }
        }
        try {
            // Unlike scan, this pass lists internal and virtual input devices as well.
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null) continue;
                if (sb.length() > 0) sb.append(";");
                sb.append("input:").append(d.getName()).append(d.isExternal() ? "" : "");
            }
        } catch (Throwable ignored) {}
        return sb.length() == 0 ? "" : sb.toString();
    }

    /**
     * Each name lookup is guarded, so a thrown exception just moves on to the next fallback. For
     * vendor 1155 and product 22336 with no names available, the result is "USB 0483:5740".
     */
    private static String label(UsbDevice d) {
        String name = null;
        try { name = d.getProductName(); } catch (Throwable ignored) {}
        if (name == null || name.isEmpty()) {
            try { name = d.getManufacturerName(); } catch (Throwable ignored) {}
        }
        if (name == null || name.isEmpty()) name = String.format("USB %04X:%04X", d.getVendorId(), d.getProductId());
        return name;
    }
}
