/*
 * Checks VAMPWrapper, the Java side the native game calls, against the jp.obnotia.vamp classes,
 * with NativeShadows.VAMPWrapperNatives recording what goes back to the native side. Calls made on
 * a game thread must reach VAMP on the UI thread, and events must come back in order. Plain ints
 * must map to targeting, consent and under-age values, and frequency caps must be reported as an
 * int array. Before VAMPCocos2dx.init, every call must only log. VAMPWrapper.activity, VAMP.calls
 * and NativeShadows.events are static, so they are cleared before each test.
 */
package jp.obnotia.vampcocos2dx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.GregorianCalendar;

import example.NativeShadows;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.VAMPTargeting;
import jp.obnotia.vampcocos2dx.a.Logger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.VAMPWrapperNatives.class, instrumentedPackages = "jp.obnotia.vampcocos2dx")
public class VAMPWrapperTest {
    @Before
    public void reset() {
        // A null activity puts the wrapper back in its state before init, which the last test
        // relies on.
        VAMPWrapper.activity = null;
        VAMP.calls.clear();
        NativeShadows.events.clear();
    }

    /** Runs the game's calls on a thread of its own, as its native side does, while the UI thread runs. */
    private static void onGameThread(Runnable calls) throws Exception {
        // While the game thread runs, the main looper is idled every 5 ms so that work the wrapper
        // posts to the UI thread runs alongside. The last idle runs anything posted just before
        // the thread ended.
        Thread thread = new Thread(calls, "GLThread");
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String event(int i) {
        // Drops the thread suffix: with a suffix such as " on GLThread", "callClose[p1, StandIn]
        // on GLThread" becomes "callClose[p1, StandIn]".
        return NativeShadows.events.get(i).replaceAll(" on .*", "");
    }

    @Test
    public void loadsAndShowsAnAdOnTheUiThread() throws Exception {
        VAMPCocos2dx.init(Robolectric.buildActivity(Activity.class).setup().get());
        final boolean[] ready = new boolean[1];
        onGameThread(() -> {
            VAMPWrapper vamp = VAMPWrapper.newVAMP("p1", "1.0.0");
            VAMPWrapper.load(vamp);
            ready[0] = VAMPWrapper.isReady(vamp);
            VAMPWrapper.show(vamp);
            VAMPWrapper.getCountryCode();
        });
        assertTrue(ready[0]);
        // load yields the load start, the load result and receive; show yields complete and close;
        // the country comes from the activity's locale, here US.
        assertEquals(Arrays.asList("callLoadStart[p1, StandIn]", "callLoadResult[p1, true, StandIn, loaded]", "callReceive[p1, StandIn]",
                "callComplete[p1, StandIn]", "callClose[p1, StandIn]", "callGetCountryCode[US]"), Arrays.asList(
                event(0), event(1), event(2), event(3), event(4), event(5)));
        // Each call was made on GLThread, yet each must have reached VAMP on the UI thread.
        for (String call : VAMP.calls) {
            assertTrue(call, call.endsWith(" on UI thread"));
        }
    }

    @Test
    public void valuesTheNativeSideGivesOrReadsByPosition() throws Exception {
        int[][] genders = {{1, 0}, {2, 0}, {0, 0}};
        VAMPTargeting.Gender[] expected = {VAMPTargeting.Gender.MALE, VAMPTargeting.Gender.FEMALE, VAMPTargeting.Gender.UNKNOWN};
        for (int i = 0; i < 3; i++) {
            // Gender 1 maps to MALE, 2 to FEMALE and 0 to UNKNOWN; the third call passes year 0,
            // which leaves no birthday.
            VAMPWrapper.setTargeting(genders[i][0], i == 2 ? 0 : 2000, 1, 15);
            assertEquals(expected[i], VAMP.getTargeting().getGender());
        }
        assertNull(VAMP.getTargeting().getBirthday());
        VAMPWrapper.setTargeting(1, 2000, 1, 15);
        // Month 1 from the native side is January, which is month 0 for GregorianCalendar.
        assertEquals(new GregorianCalendar(2000, 0, 15).getTime(), VAMP.getTargeting().getBirthday());

        VAMPPrivacySettings.ConsentStatus[] consents = {VAMPPrivacySettings.ConsentStatus.UNKNOWN,
                VAMPPrivacySettings.ConsentStatus.ACCEPTED, VAMPPrivacySettings.ConsentStatus.DENIED};
        VAMPPrivacySettings.UnderAgeOfConsent[] underAge = {VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN,
                VAMPPrivacySettings.UnderAgeOfConsent.TRUE, VAMPPrivacySettings.UnderAgeOfConsent.FALSE};
        // Tags 0, 1 and 2 map to UNKNOWN, ACCEPTED and DENIED for consent, and to UNKNOWN, TRUE
        // and FALSE for under age.
        for (int tag = 0; tag < 3; tag++) {
            VAMPWrapper.setUserConsent(tag);
            VAMPWrapper.setUnderAgeOfConsent(tag);
            assertEquals(consents[tag], VAMP.getUserConsent());
            assertEquals(underAge[tag], VAMP.getUnderAgeOfConsent());
        }

        VAMPCocos2dx.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Allows one show of p2 within 10 minutes.
        VAMPWrapper.setFrequencyCap("p2", 1, 10);
        // load and show use up the one allowed show; the second show fails because nothing is
        // loaded, and the last load fails because of the cap.
        onGameThread(() -> {
            VAMPWrapper vamp = VAMPWrapper.newVAMP("p2", "1.0.0");
            VAMPWrapper.load(vamp);
            VAMPWrapper.show(vamp);
            VAMPWrapper.show(vamp);
            VAMPWrapper.load(vamp);
        });
        int[] status = VAMPWrapper.getFrequencyCappedStatus("p2");
        // The array reads: capped (1), 1 show, limit 1, 10 minutes. The fifth value is the seconds
        // left of the 600 s window, so a moment after the show it is just under 600.
        assertArrayEquals(new int[] {1, 1, 1, 10}, Arrays.copyOf(status, 4));
        assertTrue(status[4] > 590 && status[4] <= 600);
        assertTrue(VAMPWrapper.isFrequencyCapped("p2"));
        // Events 0 to 4 come from the first load and show, event 5 from the second show, event 6
        // is the second load start, and event 7 is its failure; errors are passed as ordinals.
        assertTrue(NativeShadows.events.toString(), NativeShadows.events.get(5).startsWith("callFailedToShow[p2, " + VAMPError.NOT_LOADED_AD.ordinal() + "]"));
        assertTrue(NativeShadows.events.get(7).startsWith("callFailedToLoad[p2, " + VAMPError.FREQUENCY_CAPPED.ordinal() + "]"));
        // Resetting clears the show count, which lifts the cap.
        VAMPWrapper.resetFrequencyCap("p2");
        assertFalse(VAMPWrapper.isFrequencyCapped("p2"));
    }

    @Test
    public void beforeInitEveryCallOnlyLogs() throws Exception {
        // setDebugMode also turns on Logger.debug.
        VAMPWrapper.setDebugMode(true);
        assertTrue(Logger.debug);
        onGameThread(() -> {
            VAMPWrapper vamp = VAMPWrapper.newVAMP("p3", "0.0.1");
            VAMPWrapper.load(vamp);
            VAMPWrapper.preload(vamp);
            assertFalse(VAMPWrapper.isReady(vamp));
            VAMPWrapper.show(vamp);
            VAMPWrapper.getCountryCode();
            VAMPWrapper.isEUAccess();
            VAMPWrapper.resetFrequencyCap("p3");
            VAMPWrapper.resetFrequencyCapAll();
        });
        assertTrue(VAMP.calls.isEmpty());
        assertTrue(NativeShadows.events.isEmpty());
        // Nine wrapper calls are made, from newVAMP to resetFrequencyCapAll, and each must log the
        // init warning once.
        assertEquals(9, ShadowLog.getLogsForTag(Logger.TAG).stream()
                .filter(log -> log.msg.equals("VAMPCocos2dx.init(activity) is not called yet.")).count());
        // The version string given to newVAMP must show up in the logged SDK requirement.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(log -> log.msg.contains("requires VAMP SDK ver.0.0.1")));
        VAMPWrapper.setDebugMode(false);
        assertFalse(Logger.debug);
    }
}
