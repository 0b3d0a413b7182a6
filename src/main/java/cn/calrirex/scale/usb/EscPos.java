/*
 * Builds a test-ticket ESC/POS byte stream in memory and sends a byte array to a USB printer
 * through its first bulk-out endpoint. testTicket writes, in order, a printer reset, a centred
 * double-size heading, normal-size lines, a timestamp, the QR block from qr, then a feed and a
 * cut. qr writes into the same stream, so its bytes land between the timestamp and the feed. send
 * is separate from the builders: it opens the device, claims the interface, makes one blocking
 * transfer and closes the connection.
 */
package cn.calrirex.scale.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Basic ESC/POS command builder — enough for the "test print" feature only.
 */
public final class EscPos {

    /**
     * All text is encoded as GBK, and the heading, timestamp and QR payload share this one Charset
     * instance.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private EscPos() {}

    /** Build a minimal test-ticket byte sequence: header lines, current time, QR. */
    public static byte[] testTicket(String qrPayload) {
        // Any exception in the try block is swallowed, so a failure part-way through returns the
        // bytes written up to that point instead of throwing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ESC @ resets the printer to its defaults before any formatting is applied.
            out.write(new byte[]{0x1B, 0x40});
            // ESC a 1 centres every line that follows until the next reset.
            out.write(new byte[]{0x1B, 0x61, 0x01});
            // GS ! 0x11 selects double width and double height for the heading. GS ! 0 on the
            // later line returns to normal size.
            out.write(new byte[]{0x1D, 0x21, 0x11});
            out.write("演示商户·测试".getBytes(GBK));
            out.write('\n');
            out.write(new byte[]{0x1D, 0x21, 0x00});
            out.write("".getBytes(GBK));
            out.write('\n');
            // The timestamp uses the device's default time zone at the moment the ticket is built.
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .format(new Date()).getBytes(GBK));
            out.write('\n');
            // This call has to come after the timestamp, because qr appends its commands directly
            // to out.
            byte[] qr = qr(out, qrPayload);
            out.write(qr);
            out.write('\n');
            // ESC d 3 feeds three lines so the QR code clears the cutter, then GS V 1 performs a
            // partial cut.
            out.write(new byte[]{0x1B, 0x64, 0x03, 0x1D, 0x56, 0x01});
            out.flush();
        } catch (Exception ignored) {}
        return out.toByteArray();
    }

    /**
     * Writes the QR command sequence and payload straight into {@code out};
     * the returned array is always empty.
     */
    private static byte[] qr(ByteArrayOutputStream out, String data) throws Exception {
        byte[] payload = data.getBytes(GBK);
        // pL counts the payload plus the three bytes cn, fn and m (0x31 0x50 0x30). A 20-byte
        // payload gives 23, sent as 0x17 0x00. A 300-byte payload gives 303, sent as 0x2F 0x01.
        int pL = payload.length + 3;
        // Function 0x41 selects QR model 2.
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        // Function 0x43 sets the module size to 6 dots.
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});
        // Function 0x45 with 0x31 selects error-correction level M.
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
        // Function 0x50 stores the payload in the symbol buffer. The length is sent low byte
        // first.
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (pL & 0xFF), (byte) (pL >> 8), 0x31, 0x50, 0x30});
        out.write(payload);
        // Function 0x51 prints the stored symbol, so it must come after the store command.
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        return new byte[0];
    }

    /** Write bytes to the given USB printer; return bulk transfer status. */
    public static int send(Context ctx, UsbDevice device, byte[] data) {
        // Every failure path returns -1, whether the service is missing, there is no endpoint, the
        // device can't be opened or claimed, or an exception is thrown.
        UsbManager mgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (mgr == null) return -1;
        UsbDeviceConnection conn = null;
        try {
            // Find the first bulk-out endpoint
            UsbInterface iface = null;
            UsbEndpoint ep = null;
            // The first bulk-out endpoint found in interface order wins. The inner break stops the
            // endpoint scan, and the check below then stops the interface scan.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface ifc = device.getInterface(i);
                for (int j = 0; j < ifc.getEndpointCount(); j++) {
                    UsbEndpoint e = ifc.getEndpoint(j);
                    if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                        iface = ifc; ep = e; break;
                    }
                }
                if (iface != null) break;
            }
            if (iface == null || ep == null) return -1;
            conn = mgr.openDevice(device);
            if (conn == null) return -1;
            // Passing force=true detaches any kernel driver that holds the interface.
            if (!conn.claimInterface(iface, true)) return -1;
            // This is a single transfer with a 5000 ms timeout. It returns the number of bytes
            // transferred, or a negative value on failure.
            return conn.bulkTransfer(ep, data, data.length, 5000);
        } catch (Throwable t) {
            return -1;
        } finally {
            // Closing the connection also releases the claimed interface, and it runs on success,
            // early return and exception alike.
            if (conn != null) try { conn.close(); } catch (Throwable ignored) {}
        }
    }
}
