package cn.calrirex.scale;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The start: runs the app in its host (Robolectric) against the backend stand-in and the serial
 * stand-in, as Android would launch it, and prints what each screen shows.
 * Run with {@code mvn -q test -Dtest=Launch}; it is left out of the default test run.
 */
@RunWith(Host.Runner.class)
public class Launch {
    @Test public void start() throws Exception {
        Host.up();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Host.idle(3000);
        System.out.println("==== 登录页 ====\n" + Host.texts(login.getWindow().getDecorView()));
        // The seeded device password, then 登录; home opens and the scale sends readings.
        ((TextView) login.findViewById(R.id.etPwd)).setText("246810");
        login.findViewById(R.id.btnLogin).performClick();
        Host.until(5000, () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        Host.idle(1000);
        Host.weigh(2.35, 2.35, 2.35, 2.35, 2.35, 2.35);
        Host.idle(1500);
        System.out.println("==== 首页 ====\n" + Host.texts(home.getWindow().getDecorView()));
        Host.down();
    }
}
