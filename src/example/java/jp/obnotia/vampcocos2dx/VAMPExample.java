package jp.obnotia.vampcocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.NativeShadows;
import jp.obnotia.vamp.VAMP;

/**
 * The game's part of the VAMP plug-in: after VAMPCocos2dx.init, its native side, on a GL thread
 * of its own, sets the SDK up and loads, asks for and shows an ad, as it calls VAMPWrapper.
 * Run: mvn -B test -Dtest=VAMPExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.VAMPWrapperNatives.class, instrumentedPackages = "jp.obnotia.vampcocos2dx")
public class VAMPExample {
    @Test
    public void run() throws Exception {
        VAMPCocos2dx.init(Robolectric.buildActivity(Activity.class).setup().get());
        Thread gameThread = new Thread(() -> {
            VAMPWrapper.setDebugMode(true);
            VAMPWrapper.setTargeting(2, 2001, 4, 1);
            VAMPWrapper.setFrequencyCap("placement-1", 3, 60);
            VAMPWrapper vamp = VAMPWrapper.newVAMP("placement-1", VAMPWrapper.sdkVersion().substring(1));
            VAMPWrapper.load(vamp);
            System.out.println("isReady: " + VAMPWrapper.isReady(vamp));
            VAMPWrapper.show(vamp);
            VAMPWrapper.getCountryCode();
            VAMPWrapper.isEUAccess();
        }, "GLThread");
        gameThread.start();
        while (gameThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        int[] status = VAMPWrapper.getFrequencyCappedStatus("placement-1");
        System.out.println("frequency cap: capped=" + status[0] + " impressions=" + status[1] + "/" + status[2]);
        System.out.println("calls reaching the VAMP SDK:");
        for (String call : VAMP.calls) {
            System.out.println("  " + call);
        }
        System.out.println("events reaching the native side:");
        for (String event : NativeShadows.events) {
            System.out.println("  " + event);
        }
    }
}
