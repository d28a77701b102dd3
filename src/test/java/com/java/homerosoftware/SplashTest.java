/*
 * Drives a SplashActivity obtained from Behind.splash() under Robolectric, reaching its WebView by
 * member name and its WebViewClient through the Robolectric shadow. The tests cover the first page
 * load and its settings, and the "Android" bridge opening the player. They also cover the delayed
 * swap from splash to web, outside links handed to ACTION_VIEW, and direct media going through the
 * ad to PlayerActivity one launch at a time until the player returns. The last tests check the
 * toast on a failed ad and back navigation.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 to 5, 13 and 14, and the return from the player, on SplashActivity behind its check. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Reads the activity's webView member by name through Behind.get, so renaming that member
     * breaks every test here.
     */
    private static WebView web(SplashActivity activity) throws Exception {
        return (WebView) Behind.get(activity, "webView");
    }

    private static WebViewClient client(SplashActivity activity) throws Exception {
        return shadowOf(web(activity)).getWebViewClient();
    }

    @Test
    public void homePageLoadsWithJavaScriptAndInterface() throws Throwable {
        SplashActivity activity = Behind.splash();
        ShadowWebView web = shadowOf(web(activity));
        // The exact home URL, query included, must be the last one loaded during setup.
        assertEquals("https://portal.example/home.php?v=1", web.getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertTrue(web(activity).getSettings().getDomStorageEnabled());
        assertTrue(web(activity).getSettings().getUserAgentString().contains("Android 10; K"));
        assertTrue(web.getJavascriptInterface("Android") instanceof JSInterface);
        // The home page must not count as a video page, so no service is started for it.
        activity.checkForVideoPage("https://portal.example/home.php?v=1");
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void pageJavaScriptOpensThePlayer() throws Throwable {
        SplashActivity activity = Behind.splash();
        JSInterface js = (JSInterface) shadowOf(web(activity)).getJavascriptInterface("Android");
        // Calling the bridge directly, as page script would, must start PlayerActivity at once
        // with the URL as videoUrl, without any looper idling.
        js.onVideoFound("https://cdn.example/js/master.m3u8");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://cdn.example/js/master.m3u8", started.getStringExtra("videoUrl"));
    }

    @Test
    public void pageFinishedShowsTheWebAfterItsDelay() throws Throwable {
        SplashActivity activity = Behind.splash();
        View splash = activity.findViewById(R.id.splash_content);
        View main = activity.findViewById(R.id.main_container);
        // 400 ms after the page finishes, the splash still shows; by 1600 ms the web has replaced
        // it, so the reveal delay lies in between.
        client(activity).onPageFinished(web(activity), "https://portal.example/home.php?v=1");
        Behind.idle(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, main.getVisibility());
        Behind.idle(Duration.ofMillis(1200));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());
    }

    @Test
    public void shareLinksOpenOutsideTheApp() throws Throwable {
        SplashActivity activity = Behind.splash();
        for (String link : new String[] {"tg://resolve?domain=homero", "https://www.mediafire.com/file/x/app.apk",
                "https://chat.whatsapp.com/AbCdEf"}) {
            // Each link must be swallowed (true, so the WebView does not load it) and passed to an
            // ACTION_VIEW intent that carries it unchanged as data.
            assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), link));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }
        // An ordinary portal page stays in the WebView and starts nothing.
        assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), "https://portal.example/serie.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void directMediaGoesThroughTheAdToThePlayer() throws Throwable {
        SplashActivity activity = Behind.splash();
        // A resource URL ending in .m3u8 counts as direct media; awaitPlayer returns the
        // for-result launch that follows the ad.
        client(activity).onLoadResource(web(activity), "https://cdn.example/live/stream.m3u8");
        Intent player = Behind.awaitPlayer(activity).intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://cdn.example/live/stream.m3u8", player.getStringExtra("videoUrl"));
        assertEquals("Directo", player.getStringExtra("source"));
        // The web stays hidden while the player is up.
        assertEquals(View.GONE, web(activity).getVisibility());
    }

    @Test
    public void returnFromThePlayerShowsTheWebAndAllowsAnotherLaunch() throws Throwable {
        SplashActivity activity = Behind.splash();
        client(activity).onLoadResource(web(activity), "https://cdn.example/one.mp4");
        ShadowActivity.IntentForResult first = Behind.awaitPlayer(activity);
        // A second media URL that arrives while the first launch is pending is dropped, even after
        // 2 s of looper time.
        client(activity).onLoadResource(web(activity), "https://cdn.example/ignored.mp4");
        Behind.idle(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Returning from the player, even cancelled, must show the web again and allow another
        // launch.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        client(activity).onLoadResource(web(activity), "https://cdn.example/two.mp4");
        assertEquals("https://cdn.example/two.mp4", Behind.awaitPlayer(activity).intent.getStringExtra("videoUrl"));
    }

    @Test
    public void failedAdBringsTheWebBackWithTheToast() throws Throwable {
        SplashActivity activity = Behind.splash();
        UnityAdsService ads = (UnityAdsService) Behind.get(activity, "adsService");
        // With the ads service shut down, the show fails, as UnityAdsServiceTest also checks.
        ads.shutdown();
        client(activity).onLoadResource(web(activity), "https://cdn.example/live/stream.m3u8");
        // Polls up to 100 rounds of 100 ms of looper time, plus a short real sleep, until a toast
        // appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Behind.idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // On ad failure this text is shown, the web comes back and no player starts.
        assertEquals("Aplicación Modificada.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backGoesBackInTheWebElseCloses() throws Throwable {
        SplashActivity activity = Behind.splash();
        ShadowWebView web = shadowOf(web(activity));
        // With history, back calls goBack once and keeps the activity; without it, back adds no
        // goBack call and finishes the activity.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
