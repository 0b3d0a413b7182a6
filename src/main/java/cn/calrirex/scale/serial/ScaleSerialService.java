/*
 * Bound Android service that reads weights from a native serial library and passes them to
 * registered listeners, falling back to a simulated scale when the library, device node, port open
 * or reader thread fails. startReading is the entry point: it either reuses a port already
 * delivering data with the same path and baud, or calls stopReading and then, in order, looks up
 * the library, registers the callback, checks the device, opens it with a timeout and starts the
 * native thread. Real frames pass through onWeightReceived for stability counting and rate
 * limiting, while the mock thread calls listeners directly.
 */
package cn.calrirex.scale.serial;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.serialport.xiaolingSteelyard;
import android.util.DisplayMetrics;

import cn.calrirex.scale.update.LogReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 串口服务：读数回调 + 一致性过滤 + 状态广播 + 模拟兜底。
 * 本服务只取回调的参数1作为读数，忽略其余参数。
 */
public class ScaleSerialService extends Service {

    public interface Listener {
        /** weight：秤重读数；stable：读数是否已稳定 */
        void onWeight(double weight, boolean stable);

        /** ok=true 已连接或已进入模拟模式；ok=false 打开失败或已关闭；message 为说明（含原因） */
        void onSerialState(boolean ok, String message);
    }

    private final IBinder binder = new LocalBinder();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private xiaolingSteelyard yard;
    /**
     * Volatile because the native callback and mock threads read these flags outside the
     * synchronized start and stop methods.
     */
    private volatile boolean opened = false;
    private volatile boolean mockMode = false;
    private Thread mockThread;

    // 当前打开的设备路径+波特率（reopen 时对比，相同参数复用不关闭，避免反复断连）
    private String openPath = null;
    private int openBaud = 0;

    // —— 一致性过滤（消重抖）——
    private double lastVal = Double.NaN;
    /**
     * sameCount is capped at 5, and STABLE_MIN of 4 marks a reading stable on its fifth identical
     * arrival in a row.
     */
    private int sameCount = 0;
    private static final int STABLE_MIN = 4;
    /**
     * A reading is forwarded only if more than 120 ms have passed since the last forwarded one;
     * the rest are dropped, not queued.
     */
    private long lastEmit = 0;
    private static final long MIN_EMIT_MS = 120;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public boolean isOpened() {
        return opened;
    }

    // 是否已收到首帧真数据（同参数重开时据此决定是否复用现有连接）
    private volatile boolean nativeDataReported = false;

    public boolean hasNativeData() {
        return nativeDataReported;
    }

    // —— 串口参数（默认 /dev/ttyS4 @ 9600）——
    private String devicePath = "/dev/ttyS4";
    private int baudRate = 9600;

    /** 设置串口参数；已开则按新参数重开 */
    public void configure(String path, int baud) {
        devicePath = path;
        baudRate = baud;
        // Reopening runs on a new thread because startReading is synchronized and can block up to
        // 3 s in openPort; when closed, the new values apply on the next startReading.
        if (opened) new Thread(this::startReading, "serial-reconfig").start();
    }

    public boolean isMockMode() {
        return mockMode;
    }

    /**
     * 打开串口并开始读数。失败原因通过 reportSerial + onSerialState 上报。
     */
    public synchronized void startReading() {
        // 已在用【同一台设备、同一波特率】采集中（获得过真数据）→ 复用现有连接，不重开。
        if (opened && nativeDataReported && openPath != null
                && openPath.equals(devicePath) && openBaud == baudRate) {
            // Reuse needs received data, so a port that opened but never produced a frame is
            // reopened even with identical parameters.
            reportSerial("串口已在采集中，复用现有连接 " + openPath + "@" + openBaud);
            notifyState(true, "串口已连接 " + openPath + " @" + openBaud + "（采集中）");
            return;
        }
        restarting = true; // 重开期间抑制 stopReading 的"串口已关闭"提示
        stopReading();
        restarting = false;
        nativeDataReported = false;
        try {
            yard = SafeSerial.get();
            if (yard == null) {
                reportSerial("串口库加载失败，降级模拟");
                // Listeners first get this failure state, then startMock sends an ok state with
                // its own message.
                notifyState(false, "串口库加载失败，进入模拟称重模式");
                startMock("串口库加载失败，进入模拟称重模式");
                return;
            }
            // The callback is registered before the device check and open; only value1 becomes the
            // weight, and the other two values appear only in the first-frame log.
            yard.setWeightsCallback((value1, value2, value3) -> {
                if (!nativeDataReported) {
                    nativeDataReported = true;
                    reportSerial("收到首帧数据 参数1=" + value1 + " 参数2=" + value2 + " 参数3=" + value3
                            + "（取参数1为重量）");
                }
                onWeightReceived(value1);
            });

            // A missing node skips the library open entirely and logs which of ttyS0–8 and
            // ttyUSB0–1 do exist.
            if (!new File(devicePath).exists()) {
                reportSerial("设备不存在，降级模拟（设备清单：" + existingDevices() + "）");
                notifyState(false, "未检测到串口设备 " + devicePath + "，进入模拟称重模式");
                startMock("未检测到串口设备 " + devicePath + "，进入模拟称重模式");
                return;
            }

            int ret = openPort(devicePath, baudRate);
            reportSerial("openSerialPort(" + devicePath + ", " + baudRate + ") 返回 " + ret);
            // Negative codes include openPort's own values: -97 timeout, -98 thrown error, -99 no
            // result written.
            if (ret < 0) {
                notifyState(false, "串口打开失败(" + ret + ")：" + devicePath
                        + " @" + baudRate + "，请检查设备路径与波特率");
                startMock("串口打开失败，临时进入模拟称重模式");
                return;
            }
            // Path and baud are recorded only after a successful open, so the reuse check compares
            // against the port actually in use.
            opened = true;
            mockMode = false;
            openPath = devicePath;
            openBaud = baudRate;
            if (!startNative()) return; // runThread 启动失败时内部关闭串口并降级模拟
            reportSerial("连接成功并锁定 " + devicePath + " @" + baudRate + "，持续等待称重数据");
            notifyState(true, "串口已连接 " + devicePath + " @" + baudRate + "，等待称重数据…");
        } catch (UnsatisfiedLinkError u) {
            reportSerial("UnsatisfiedLinkError：" + u.getMessage());
            notifyState(false, "串口库加载失败：" + u.getMessage());
            startMock("串口异常，临时进入模拟称重模式");
        } catch (Throwable t) {
            reportSerial("异常：" + t.getClass().getSimpleName() + " " + t.getMessage());
            notifyState(false, "串口异常：" + t.getMessage());
            startMock("串口异常，临时进入模拟称重模式");
        }
    }

    private volatile boolean restarting = false;

    /** 在子线程里调 openSerialPort，最多等待 3 秒，避免卡住调用方。 */
    private int openPort(final String path, final int baud) {
        // A one-element array lets the lambda store its result; -99 remains if nothing was
        // written.
        final int[] result = {-99};
        Thread t = new Thread(() -> {
            try {
                result[0] = yard.openSerialPort(path, baud);
            } catch (Throwable th) {
                result[0] = -98;
            }
        }, "serial-open");
        t.start();
        try {
            t.join(3000);
        } catch (InterruptedException ignored) {
        }
        // A thread still blocked after 3000 ms is left running and its late result is ignored.
        if (t.isAlive()) return -97; // 卡死视为打开失败
        return result[0];
    }

    private boolean startNative() {
        yard.setCallBackFunction(yard);
        int r = yard.runThread();
        // If runThread fails, the port is closed and mock mode runs in its place.
        if (r < 0) {
            reportSerial("读数线程启动失败(" + r + ")，降级模拟");
            closePort();
            notifyState(false, "读数线程启动失败(" + r + ")");
            startMock("读数线程启动失败，临时进入模拟称重模式");
        }
        return r >= 0;
    }

    private void closePort() {
        // Reuse state is cleared before the library calls, and each library call has its own try
        // so a failing stopThread still lets closeSerialPort run.
        opened = false;
        nativeDataReported = false;
        openPath = null;
        openBaud = 0;
        if (yard != null) {
            try {
                yard.stopThread();
            } catch (Throwable ignored) {
            }
            try {
                yard.closeSerialPort();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 枚举实际存在的串口节点（诊断用），如 "/dev/ttyS0,/dev/ttyS3,/dev/ttyUSB0" */
    private String existingDevices() {
        StringBuilder sb = new StringBuilder();
        // For example, if only /dev/ttyS3 exists the result is "/dev/ttyS3"; if none exist a
        // placeholder word is returned.
        for (int i = 0; i <= 8; i++) {
            String p = "/dev/ttyS" + i;
            if (new File(p).exists()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(p);
            }
        }
        for (int i = 0; i <= 1; i++) {
            String p = "/dev/ttyUSB" + i;
            if (new File(p).exists()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(p);
            }
        }
        return sb.length() == 0 ? "无" : sb.toString();
    }

    /** 关闭串口并停止读数，同时停掉模拟线程 */
    public synchronized void stopReading() {
        // Captured before clearing, so the closed message goes out only for a real open port and
        // never during a restart.
        boolean wasOpen = opened;
        opened = false;
        closePort(); // 内部 stopThread + closeSerialPort
        if (mockThread != null) {
            // Interrupting wakes the mock loop from its sleep so it breaks; mockMode false also
            // ends it at the next check.
            mockThread.interrupt();
            mockThread = null;
        }
        mockMode = false;
        if (wasOpen && !restarting) {
            reportSerial("串口已关闭");
            notifyState(false, "串口已关闭（可在串口设置中重新打开）");
        }
    }

    // —— 校准 ——

    /** 去皮：sendPackage */
    public boolean tare() {
        // Returns false when no real port is open, including in mock mode; a non-negative library
        // result counts as success.
        if (!opened || yard == null) return false;
        try { return yard.sendPackage() >= 0; } catch (Throwable t) { return false; }
    }

    /** 清零：sendMakZero */
    public boolean zero() {
        if (!opened || yard == null) return false;
        try { return yard.sendMakZero() >= 0; } catch (Throwable t) { return false; }
    }

    // —— 回调：连续相同读数计数判稳，并限频分发给监听者 ——
    private void onWeightReceived(double weight) {
        // Exact comparison: any change resets the run, and the initial NaN never matches, so the
        // first frame always starts a new run.
        if (weight == lastVal) {
            if (sameCount < 5) sameCount++;
        } else {
            sameCount = 0;
            lastVal = weight;
        }
        boolean stable = sameCount >= STABLE_MIN;
        long now = System.currentTimeMillis();
        // Throttled readings still update the stability count even though listeners never see
        // them.
        if (now - lastEmit > MIN_EMIT_MS) {
            lastEmit = now;
            for (Listener l : new ArrayList<>(listeners)) {
                try { l.onWeight(weight, stable); } catch (Throwable ignored) {}
            }
        }
    }

    // —— 模拟称重：周期 空秤/放物/稳定，UI 至少能看到数字动 ——
    private void startMock(final String message) {
        mockMode = true;
        notifyState(true, message);
        mockThread = new Thread(() -> {
            long t0 = System.currentTimeMillis();
            double cur = 0;
            while (mockMode && !Thread.currentThread().isInterrupted()) {
                try {
                    // Whole elapsed seconds modulo 12 pick the phase; for example 17 s gives phase
                    // 5, loading.
                    long t = (System.currentTimeMillis() - t0) / 1000;
                    long phase = t % 12; // 0~4s 空秤 / 4~8s 放物 / 8~12s 稳定
                    double w;
                    if (phase < 4) {
                        w = cur = 0.00;     // 空秤
                    } else if (phase < 8) {
                        // 放到秤上，每次随机取值
                        cur = 50.0 + Math.random() * 40.0;  // 50~90
                        w = cur;
                    } else {
                        // 秤上待机，加轻微抖动
                        cur = cur + (Math.random() - 0.5) * 0.3;
                        cur = Math.round(cur * 100.0) / 100.0;
                        w = cur;
                    }
                    // 保留 2 位小数，消除浮点噪声
                    w = Math.round(w * 100.0) / 100.0;
                    if (w < 0) w = 0;
                    // Mock stability comes only from the phase, not from the repeat counter used
                    // for real data.
                    boolean mockStable = phase >= 8;
                    for (Listener l : new ArrayList<>(listeners)) {
                        try { l.onWeight(w, mockStable); } catch (Throwable ignored) {}
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "scale-mock");
        mockThread.start();
    }

    private void notifyState(boolean ok, String message) {
        for (Listener l : listeners) l.onSerialState(ok, message);
    }

    /** 串口结果日志统一入口：带目标串口 + 本机型号分辨率 */
    private void reportSerial(String msg) {
        try {
            // Adds device model, screen size, density and Android release to each log line; any
            // failure is swallowed so logging cannot break serial handling.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            String dev = Build.MODEL + " | " + dm.widthPixels + "x" + dm.heightPixels
                    + " @" + dm.densityDpi + "dpi | Android " + Build.VERSION.RELEASE;
            LogReporter.event("serial", "[" + msg + "] 目标 " + devicePath + "@" + baudRate + " | " + dev);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        stopReading(); // 内部会 closePort 干净释放
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients the service instance directly after binding.
         */
        public ScaleSerialService getService() {
            return ScaleSerialService.this;
        }
    }
}
