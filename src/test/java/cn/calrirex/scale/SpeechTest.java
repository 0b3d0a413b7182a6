package cn.calrirex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.tts.CloudTts;

/** Speech: BaseActivity.speak → CloudTts (cloud synthesis, media player) → system TTS fallback. */
@RunWith(Host.Runner.class)
public class SpeechTest {
    /** Length in characters of each sentence the media player was given (the stand-in's WAV holds 0.2 s + 0.1 s a character). */
    static final List<Integer> played = Collections.synchronizedList(new ArrayList<>());
    static ShadowMediaPlayer lastPlayer;

    @Before public void up() throws Exception { Host.up(); hearPlayer(); }
    @After public void down() { Host.down(); }

    /**
     * Registers a media info for the synthesised clip, and notes each clip played. CloudTts keeps
     * its queue in statics that outlive the host's looper between tests, so a drain cut off by
     * the previous test's end is cleared here.
     */
    static void hearPlayer() throws Exception {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sh) -> {
            long n = (new File(Host.app().getCacheDir(), "tts.mp3").length() - 44) / 2;
            played.add((int) (n - 3200) / 1600);
            lastPlayer = sh;
        });
        for (String f : new String[] {"draining", "pending"}) {
            Field fd = CloudTts.class.getDeclaredField(f);
            fd.setAccessible(true);
            if (f.equals("draining")) fd.set(null, false); else ((List<?>) fd.get(null)).clear();
        }
    }

    static List<String> systemSpoken() {
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return t == null ? Collections.emptyList() : shadowOf(t).getSpokenTextList();
    }

    private LoginActivity login() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.idle(2500);   // its own greetings are over and the system TTS is set up
        return a;
    }

    @Test public void theWelcomeIsSynthesisedByTheCloudAndPlayed() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Host.until(5000, () -> played.contains("欢迎使用青禾秤系统".length())));
        assertTrue(Host.until(2000, () -> lastPlayer.isReallyPlaying()));
    }

    @Test public void withTheBackendStoppedSpeechFallsBackToTheSystemTts_unlessTheVoiceIsOff() {
        LoginActivity a = login();
        Host.server.stop();
        a.speak("请放上物品");
        assertTrue(Host.until(3000, () -> systemSpoken().contains("请放上物品")));
        Store.voiceOn(false);
        Host.idle(400);   // past the 300 ms between two requests
        a.speak("语音已关闭");
        Host.idle(1000);
        assertFalse(systemSpoken().contains("语音已关闭"));
    }

    @Test public void speakOnceDropsARepeatInsideItsWindow() {
        LoginActivity a = login();
        Host.server.stop();
        String s = "重量已稳定，请扫码";
        a.speakOnce(s, 1000);
        Host.idle(400);
        a.speakOnce(s, 1000);   // inside the window: dropped
        Host.idle(800);
        a.speakOnce(s, 1000);   // past it: spoken again
        Host.idle(1000);
        assertEquals(2, Collections.frequency(systemSpoken(), s));
    }

    @Test public void aQueuedResidualPromptIsDroppedOnceTheResidualClears() {
        int len = ("台面有残留重量，" + BaseActivity.MSG_RESIDUAL).length();
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        Host.idle(1000);
        // Readings as the serial service hands them over, while the page is busy: five stable
        // 0.30 kg (a residual, its prompt queued), then the platform is cleared.
        for (double kg : new double[] {0.3, 0.3, 0.3, 0.3, 0.3, 0, 0}) a.onWeight(kg, true);
        Host.idle(1500);
        assertFalse(played.contains(len));
        OrdersActivity b = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        Host.idle(1000);
        for (int i = 0; i < 5; i++) b.onWeight(0.3, true);   // the residual stays: it is spoken
        assertTrue(Host.until(3000, () -> played.contains(len)));
    }

    @Test public void theQueueKeepsPriorityOrderAndACapOfEight() {
        LoginActivity a = login();
        played.clear();
        // One sentence goes out, the next nine come within the 300 ms limit and queue (the two
        // oldest are evicted at the cap), then a critical one jumps the queue.
        for (int i = 2; i <= 11; i++) a.speak("称".repeat(i));
        a.speakCritical("停");
        assertTrue(Host.until(15000, () -> played.size() >= 9));
        Host.idle(800);
        assertEquals(Arrays.asList(2, 1, 5, 6, 7, 8, 9, 10, 11), played);
    }
}
