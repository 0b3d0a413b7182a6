/*
 * Sets up process-wide services when the application starts. It stores the application Context for
 * static access, starts network sync and network watching, installs the ANR watchdog, and reports
 * then removes a leftover breadcrumb file. It then wraps the default uncaught-exception handler.
 * The wrapper appends each crash with a timestamp to the file that logFile locates and
 * CrashLogActivity reads, reports it, and hands the crash on to the previous handler.
 */
package cn.calrirex.scale.crash;

import android.app.Application;
import android.content.Context;

import cn.calrirex.scale.update.LogReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将未捕获的崩溃（堆栈）写入应用数据文件：
 *   路径：/sdcard/Android/data/<包名>/files/hty_crash.log（外部目录不可用时写入内部 files 目录）
 * 也供"崩溃日志"界面查看。
 */
public class HtyApp extends Application {
    public static final String CRASH_FILE = "hty_crash.log";

    /**
     * Null until onCreate runs, so ctx() returns null when called before that.
     */
    private static volatile Context appCtx;

    /** 供无 Activity 的场景取应用 Context */
    public static Context ctx() { return appCtx; }

    public static File logFile(Context c) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) dir = c.getFilesDir();
        return new File(dir, CRASH_FILE);
    }

    @Override public void onCreate() {
        super.onCreate();
        appCtx = this;
        // 离线队列要用 ApplicationContext；网络回调：恢复时自动补传，断开时提示
        cn.calrirex.scale.net.Sync.init(this);
        cn.calrirex.scale.net.Sync.watchNetwork(this);
        // 启动 ANR/卡死 看门狗（上报主线程无响应）
        AnrWatchdog.install();
        // 若上次异常退出时留下了步骤痕迹文件，把它上报出来，便于定位无 Java 栈的闪退。
        try {
            File bc = new File(getFilesDir(), "msc_breadcrumb.log");
            if (bc.exists() && bc.length() > 0) {
                byte[] b = new byte[(int) bc.length()];
                try (FileInputStream fin = new FileInputStream(bc)) { fin.read(b); }
                LogReporter.event("msc", "上次疑似原生崩溃，最后到达步骤：" + new String(b, "UTF-8"));
            }
            // Removed after reporting so the same trail is not reported again on the next start.
            bc.delete();
        } catch (Throwable ignored) {}
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                String rec = "==== 崩溃时间 " + ts + " ====\n" + sw + "\n";
                FileOutputStream fos = new FileOutputStream(logFile(HtyApp.this), true);
                fos.write(rec.getBytes("UTF-8"));
                fos.close();
                LogReporter.crash("app", e);
            } catch (Throwable ignored) {}
            // Passing the crash on afterwards keeps the platform's own crash handling. A failure
            // while writing or reporting is swallowed above, so this step still runs.
            if (old != null) old.uncaughtException(t, e);
        });
    }
}
