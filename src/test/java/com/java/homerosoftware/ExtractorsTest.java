/*
 * Drives the extractors through SplashActivity. play builds the activity with Behind.splash and
 * hands a URL to its WebView client's onLoadResource. For hosts that go through
 * BackgroundExtractorService it runs that service, then waits for the player intent. Each test
 * serves a host's pages from a local server with the host's name at the start of the path, which
 * passes host checks that, like Filemoon's, search the whole URL. The remaining tests call
 * extractors and JsUnpacker directly for results that end in null or need exact URL cutting.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unpacker.JsUnpacker;

/**
 * Jobs 6 to 10: each embed URL starts where the WebView reports it, and ends in the player intent
 * after the ad. The host's name is in the local server's path.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractorsTest {

    private static String page(String script) {
        return "<html><body><div id=\"vplayer\"></div><script type=\"text/javascript\">" + script
                + "</script></body></html>";
    }

    private static Intent play(String url) throws Throwable {
        SplashActivity activity = Behind.splash();
        WebView web = (WebView) Behind.get(activity, "webView");
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        // Robolectric only records startService, so for these two hosts the service is run by hand
        // here; whether one was found is not checked in this helper.
        if (url.contains("hgplaycdn.com") || url.contains("dropload.")) runStartedService();
        return Behind.awaitPlayer(activity).intent;
    }

    // Runs the service that SplashActivity started, as Android would.
    private static boolean runStartedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Polls for up to about 2 s (100 × 20 ms) and returns false if no service was started.
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                assertEquals(BackgroundExtractorService.class.getName(), started.getComponent().getClassName());
                // create and then startCommand with flags 0 and startId 1 run onStartCommand,
                // which extracts on its own thread and broadcasts any URL back to the activity.
                Robolectric.buildService(BackgroundExtractorService.class, started).create().startCommand(0, 1);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void assertPlayer(Intent player, String videoUrl, String source) {
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(videoUrl, player.getStringExtra("videoUrl"));
        // The expected source is the extractor's name, or Background when the URL came through
        // BackgroundExtractorService.
        assertEquals(source, player.getStringExtra("source"));
    }

    @Test
    public void rpmDecryptsTheApiPayload() throws Throwable {
        try (Behind.Server server = new Behind.Server(true)) {
            // The JSON payload is encrypted with AES in CBC mode and served as lowercase hex, two
            // digits per byte.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("1234567890oiuytr".getBytes(StandardCharsets.UTF_8)));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal("{\"hls\":\"\\/hls\\/k7v\\/master.m3u8\",\"ttdata\":\"px9::t\"}"
                    .getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            server.page("/api/v1/video", hex.toString());
            // The expected URL joins the server base, /pproxy/, the part of ttdata before ::, and
            // the hls path with its escaped slashes undone.
            assertPlayer(play(server.base + "/rpmvid.com/embed/#k7v"),
                    server.base + "/pproxy/px9/hls/k7v/master.m3u8", "RPM");
        }
    }

    @Test
    public void luluVdoUnpacksThePlayerScript() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            // The player script is served packed, so it has to be unpacked before sources can be
            // read.
            server.page("/luluvdo.com/e/lu1", page(Behind.pack(
                    "jwplayer(\"vplayer\").setup({sources:[{file:\"https://cdn.example/lu1/master.m3u8\"}],image:\"p.jpg\"});")));
            assertPlayer(play(server.base + "/luluvdo.com/e/lu1"), "https://cdn.example/lu1/master.m3u8", "LuluVdo");
            // The player's file is taken before another link of the script.
            server.page("/luluvdo.com/e/lv6", page(Behind.pack("jwplayer(\"player\").setup({file:\"https://cdn.test/lv6/index.m3u8\","
                    + "advertising:{source:\"https://cdn.test/lv6/trailer.mp4\"}});")));
            assertEquals("https://cdn.test/lv6/index.m3u8",
                    new LuluVdo().extractVideoUrl(server.base + "/luluvdo.com/e/lv6", RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void filemoonFollowsTheEmbedFrame() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            // The outer page holds only an iframe whose relative src names another host's path;
            // the packed player is on that inner page.
            server.page("/filemoon.sx/e/fm1", "<html><body><iframe src=\"/bf0skv.org/embed/fm1\"></iframe></body></html>");
            server.page("/bf0skv.org/embed/fm1", page(Behind.pack(
                    "var player=jwplayer(\"vplayer\");player.setup({sources:[{file:\"/stream/fm1/master.m3u8\"}]});")));
            // The file path is relative, so resolving it against the inner page gives the server
            // base plus /stream/fm1/master.m3u8.
            assertPlayer(play(server.base + "/filemoon.sx/e/fm1"), server.base + "/stream/fm1/master.m3u8", "Filemoon");
        }
    }

    @Test
    public void goodStreamReadsThePlayerSources() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            // Served unpacked, with spaces after the colons and a type field after file.
            server.page("/goodstream.one/e/gs1", page(
                    "jwplayer(\"vplayer\").setup({sources: [{file: \"https://cdn.example/gs1/master.m3u8\", type: \"video/mp4\"}]});"));
            assertPlayer(play(server.base + "/goodstream.one/e/gs1"), "https://cdn.example/gs1/master.m3u8", "GoodStream");
        }
    }

    @Test
    public void luluVdoAndGoodStreamStopTheUrlAtItsClosingQuote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Behind.Server server = new Behind.Server(false)) {
            // In each script the URL is followed by another key (autostart, label or type), packed
            // or plain, across both extractors' domains; every expected result ends at index.m3u8.
            server.page("/luluvdo.com/e/lv4", page(Behind.pack(
                    "jwplayer(\"player\").setup({file:\"https://cdn.test/lv4/index.m3u8\",autostart:true});")));
            server.page("/luluvdo.com/e/lv2", page(Behind.pack(
                    "jwplayer(\"player\").setup({sources:[{file:\"https://cdn.test/lv2/index.m3u8\",label:\"HD\"}]});")));
            server.page("/luluvid.com/e/lv5", page(
                    "jwplayer(\"player\").setup({sources:[{file:\"https://cdn.test/lv5/index.m3u8\",label:\"720p\"}]});"));
            server.page("/goodstream.one/e/g4", page(Behind.pack(
                    "jwplayer(\"player\").setup({sources:[{file:\"https://cdn.test/g4/index.m3u8\",label:\"HD\"}]});")));
            server.page("/goodstream.to/e/g5", page(
                    "jwplayer(\"player\").setup({sources:[{file:\"https://cdn.test/g5/index.m3u8\",label:\"HD\",type:\"video/mp4\"}]});"));
            assertEquals("https://cdn.test/lv4/index.m3u8", new LuluVdo().extractVideoUrl(server.base + "/luluvdo.com/e/lv4", app));
            assertEquals("https://cdn.test/lv2/index.m3u8", new LuluVdo().extractVideoUrl(server.base + "/luluvdo.com/e/lv2", app));
            assertEquals("https://cdn.test/lv5/index.m3u8", new LuluVdo().extractVideoUrl(server.base + "/luluvid.com/e/lv5", app));
            assertEquals("https://cdn.test/g4/index.m3u8", new GoodStreamOne().extractVideoUrl(server.base + "/goodstream.one/e/g4", app));
            assertEquals("https://cdn.test/g5/index.m3u8", new GoodStreamOne().extractVideoUrl(server.base + "/goodstream.to/e/g5", app));
        }
    }

    @Test
    public void streamWishInTheBackgroundTakesTheLowestHls() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            // The links object lists hls4, hls2 and hls3. The expected result is hls2, the lowest
            // number, not hls4, which the setup line names first.
            server.page("/hgplaycdn.com/e/sw1", page(Behind.pack("var links={\"hls4\":\"https://cdn.example/sw1/hls4.m3u8\","
                    + "\"hls2\":\"https://cdn.example/sw1/hls2.m3u8\",\"hls3\":\"https://cdn.example/sw1/hls3.m3u8\"};"
                    + "jwplayer(\"vplayer\").setup({sources:[{file:links.hls4||links.hls2}]});")));
            assertPlayer(play(server.base + "/hgplaycdn.com/e/sw1"), "https://cdn.example/sw1/hls2.m3u8", "Background");
        }
    }

    @Test
    public void droploadInTheBackgroundReadsThePlayerScript() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            // The embed frame on the host's own domain is a page, not the video.
            server.page("/dropload.io/e/dl1", "<iframe src=\"/dropload.io/embed-dl1.html\"></iframe>" + page(
                    "jwplayer(\"vplayer\").setup({sources:[{file:\"https://cdn.example/dl1/video.mp4\"}]});"));
            assertPlayer(play(server.base + "/dropload.io/e/dl1"), "https://cdn.example/dl1/video.mp4", "Background");
        }
    }

    @Test
    public void aLinkNeitherExtractsBroadcastsNothing() throws Throwable {
        try (Behind.Server server = new Behind.Server(false)) {
            SplashActivity activity = Behind.splash();
            WebView web = (WebView) Behind.get(activity, "webView");
            // uqload.co still makes the activity start the service, as the assertion on
            // runStartedService shows, but neither extractor accepts it.
            shadowOf(web).getWebViewClient().onLoadResource(web, server.base + "/uqload.co/e/none");
            assertTrue(runStartedService());
            // Twenty rounds of 100 ms looper time and 20 ms real time give the service thread time
            // to finish before the checks.
            for (int i = 0; i < 20; i++) {
                Behind.idle(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(View.VISIBLE, web.getVisibility());
            // Zero requests means both extractors rejected the link before any fetch.
            assertEquals(0, server.requests.get());
        }
    }

    @Test
    public void errorPathsGiveNull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Behind.Server server = new Behind.Server(false)) {
            String other = server.base + "/elsewhere.example/e/x1";
            // A host that none of the extractors knows gives null without a request, as the zero
            // count below checks.
            assertNull(new Rmp().extractVideoUrl(other));
            assertNull(new LuluVdo().extractVideoUrl(other, app));
            assertNull(new Filemoon().extractVideoUrl(other, app));
            assertNull(new GoodStreamOne().extractVideoUrl(other, app));
            assertNull(new StreamWish().extractVideoUrl(other));
            assertNull(new DroploadExtractor().extractVideoUrl(other));
            assertEquals(0, server.requests.get());

            // A page with no script and a packed script without a file entry both end in null.
            // /filemoon.sx/e/missing is not served, so its fetch fails with a 404 that also
            // becomes null.
            server.page("/filemoon.sx/e/gone", "<html><body><p>File was deleted</p></body></html>");
            server.page("/dropload.io/e/gone", page(Behind.pack("var player=jwplayer(\"vplayer\");")));
            assertNull(new Filemoon().extractVideoUrl(server.base + "/filemoon.sx/e/gone", app));
            assertNull(new DroploadExtractor().extractVideoUrl(server.base + "/dropload.io/e/gone"));
            assertNull(new Filemoon().extractVideoUrl(server.base + "/filemoon.sx/e/missing", app));
        }
    }

    @Test
    public void unpackerReadsPackedScriptsOnly() {
        // Radix 36 with 11 words: 0 is var, 1 is file and 2 is https, while a is 10, whose empty
        // entry leaves a unchanged.
        String packed = "eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)"
                + "+'\\\\b','g'),k[c]);return p}('0 a={1:\\'2://3.4/5.6\\'};7(a.1)',36,11,"
                + "'var|file|https|cdn|example|master|m3u8|load|||'.split('|'),0,{}))";
        assertEquals("var a={file:'https://cdn.example/master.m3u8'};load(a.file)", new JsUnpacker(packed).unpack());
        // The text has no packed call, so unpack returns null.
        assertNull(new JsUnpacker("jwplayer('vplayer').setup({file:'https://cdn.example/x.m3u8'});").unpack());
    }
}
