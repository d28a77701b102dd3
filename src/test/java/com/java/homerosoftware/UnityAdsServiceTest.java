/*
 * Exercises UnityAdsService against UnityAds, which here answers every call with success on a
 * later main-looper turn. Each AdCallback outcome is recorded into a shared string so that order
 * and count can be asserted. The tests cover showing a loaded ad and waiting for a reload once it
 * is consumed. They also cover failures when not initialised, shut down, given a finishing
 * activity or dropped from the queue by shutdown, and the retry delays after failed loads and a
 * failed initialisation.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.ads.UnityAds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 11: the ad before the player. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsServiceTest {

    /**
     * Holds one token per AdCallback call, in call order; JUnit builds a fresh test instance per
     * method, so each test starts empty.
     */
    private final StringBuilder calls = new StringBuilder();
    private final UnityAdsService.AdCallback callback = new UnityAdsService.AdCallback() {
        @Override public void onAdShowComplete() { calls.append("complete;"); }
        @Override public void onAdShowFailure() { calls.append("failure;"); }
    };

    private static Activity activity() {
        // setup() takes the activity through create, start and resume, so it is live, unlike the
        // finished one below.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsWhenLoadedAndWaitsForTheLoadWhenNot() throws Exception {
        UnityAdsService ads = Behind.ads();
        // Runs the posted init and load answers, which leaves the placement ready.
        Behind.idle(Duration.ZERO);
        assertTrue(ads.isPlacementReady());
        Activity activity = activity();
        ads.showAd(activity, callback);
        // The show is marked in progress at once, before its posted answer runs.
        assertTrue(ads.isAdShowing());
        Behind.idle(Duration.ofMillis(600));
        assertEquals("complete;", calls.toString());
        assertFalse(ads.isAdLoaded());

        // The shown ad is consumed: the next request waits for a new load, then shows.
        ads.showAd(activity, callback);
        assertEquals("complete;", calls.toString());
        Behind.idle(Duration.ofMillis(600));
        assertEquals("complete;complete;", calls.toString());
    }

    @Test
    public void failsWhenNotInitialisedShutDownOrTheActivityIsGone() throws Exception {
        UnityAdsService ads = Behind.ads();
        ads.shutdown();
        // After shutdown, the service stays uninitialised even through 1 s of looper time, and
        // showAd then fails at once without idling.
        Behind.idle(Duration.ofSeconds(1));
        assertFalse(ads.isInitialized());
        ads.showAd(activity(), callback);
        assertEquals("failure;", calls.toString());

        ads.resume();
        Behind.idle(Duration.ZERO);
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        // A finishing activity also fails the show synchronously.
        gone.get().finish();
        ads.showAd(gone.get(), callback);
        assertEquals("failure;failure;", calls.toString());
        ads.showAd(activity(), callback);
        Behind.idle(Duration.ofMillis(600));
        assertEquals("failure;failure;complete;", calls.toString());

        // A shutdown that drops the queued show fails it, and the next show after resume works.
        Behind.idle(Duration.ofSeconds(2));
        ads.showAd(activity(), callback);
        // Shutting down before the looper runs fails the show queued just above, synchronously.
        ads.shutdown();
        assertEquals("failure;failure;complete;failure;", calls.toString());
        ads.resume();
        ads.showAd(activity(), callback);
        Behind.idle(Duration.ofMillis(600));
        assertEquals("failure;failure;complete;failure;complete;", calls.toString());
    }

    @Test
    public void loadsAndInitsRetryWithBackoff() throws Exception {
        UnityAdsService ads = Behind.ads();
        Behind.idle(Duration.ZERO);
        // Each pair holds the retry count before the failure and the expected delay in ms. They
        // fit 2000 ms doubled per earlier retry and capped at 30000, so a count of 4 gives 30000
        // rather than 32000.
        long[][] expected = {{0, 2000}, {1, 4000}, {3, 16000}, {4, 30000}, {9, 30000}};
        for (long[] retry : expected) {
            // Clearing the handler makes the retry just posted the next task. Its delay is read
            // from the main looper's queue, so the handler must post there.
            ads.getHandler().removeCallbacksAndMessages(null);
            ads.getLoadRetryCount().set((int) retry[0]);
            new LoadListener(ads).onUnityAdsFailedToLoad("Interstitial_Android",
                    UnityAds.UnityAdsLoadError.INTERNAL_ERROR, "no fill");
            assertFalse(ads.isAdLoaded());
            assertEquals(retry[1], shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    - SystemClock.uptimeMillis());
        }
        // The last retry waits 30000 ms: at 29999 nothing is loaded, and the final millisecond
        // runs the retry and its load answer.
        Behind.idle(Duration.ofMillis(29999));
        assertFalse(ads.isAdLoaded());
        Behind.idle(Duration.ofMillis(1));
        assertTrue(ads.isAdLoaded());

        ads.getAdInitialized().set(false);
        ads.getLoadRetryCount().set(0);
        // An init failure at count 0 retries after 2000 ms, the first step of the same schedule.
        new InitListener(ads, null).onInitializationFailed(
                UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "offline");
        Behind.idle(Duration.ofMillis(1999));
        assertFalse(ads.isInitialized());
        Behind.idle(Duration.ofMillis(1));
        assertTrue(ads.isInitialized());
    }
}
