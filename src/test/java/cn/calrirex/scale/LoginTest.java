package cn.calrirex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The launcher (LoginActivity) against the backend stand-in. */
@RunWith(Host.Runner.class)
public class LoginTest {
    @Before public void up() throws Exception { Host.up(); }
    @After public void down() { Host.down(); }

    private Activity launch() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    @Test public void boundDeviceShowsItsCompanyAndAsksForThePassword() {
        Activity a = launch();
        assertTrue(Host.until(5000, () -> a.findViewById(R.id.boxBound).isShown()));
        assertEquals(View.GONE, a.findViewById(R.id.boxLoading).getVisibility());
        assertTrue(Host.texts(a.getWindow().getDecorView()).contains("示例市场果蔬加工厂"));
    }
}
