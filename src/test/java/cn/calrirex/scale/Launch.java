package cn.calrirex.scale;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: runs the app in its host (Robolectric) against the backend stand-in and the serial
 * stand-in, as Android would launch it, and prints what each screen shows.
 * Run with {@code mvn -q test -Dtest=Launch}; it is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Host.up();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Host.idle(3000);
        System.out.println("==== 登录页 ====\n" + Host.texts(login.getWindow().getDecorView()));
        Host.down();
    }
}
