/*
 * Gives the Robolectric tests a SplashActivity built by hand past its own onCreate, plus
 * reflection helpers for its private members. It also provides a local HTTP or HTTPS server whose
 * pages the tests fill in, and a packer that produces the script shape JsUnpacker reads. splash
 * uses ads for a fresh ad service. awaitPlayer drives the same main looper that idle advances.
 */
package com.java.homerosoftware;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helpers: SplashActivity set up behind its signature check, a local web server, and the
 * packer of the video hosts' player scripts.
 */
final class Behind {

    private Behind() {}

    /**
     * SplashActivity without its own onCreate (which holds the signature check): only
     * AppCompatActivity's onCreate runs, then what the guarded branch does is done here, through
     * the activity's own methods and back callback.
     */
    static SplashActivity splash() throws Throwable {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        SplashActivity activity = controller.get();
        // findSpecial binds onCreate to AppCompatActivity's implementation, as super.onCreate
        // would from inside SplashActivity, so SplashActivity's own override never runs;
        // privateLookupIn grants the private access this needs.
        MethodHandles.privateLookupIn(SplashActivity.class, MethodHandles.lookup())
                .findSpecial(AppCompatActivity.class, "onCreate",
                        MethodType.methodType(void.class, Bundle.class), SplashActivity.class)
                .invoke(activity, (Bundle) null);
        // Layout first, so that the findViewById calls below find both views.
        activity.setContentView(R.layout.splash_screen);
        set(activity, "splashContent", activity.findViewById(R.id.splash_content));
        set(activity, "mainContainer", activity.findViewById(R.id.main_container));
        call(activity, "setupWebView");
        call(activity, "registerVideoReceiver");
        // Tries SplashActivity$1, $2, … in turn and registers the first one that is an
        // OnBackPressedCallback; if none is, Class.forName ends the loop with
        // ClassNotFoundException.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(SplashActivity.class.getName() + "$" + i);
            if (OnBackPressedCallback.class.isAssignableFrom(type)) {
                // The constructor takes the enclosing activity and a boolean, passed here as true.
                var constructor = type.getDeclaredConstructor(SplashActivity.class, boolean.class);
                constructor.setAccessible(true);
                activity.getOnBackPressedDispatcher().addCallback(activity,
                        (OnBackPressedCallback) constructor.newInstance(activity, true));
                break;
            }
        }
        set(activity, "adsService", ads());
        controller.start().resume().visible();
        // Runs main-looper tasks posted while the activity starts, resumes and becomes visible.
        idle(Duration.ofMillis(10));
        return activity;
    }

    /** A fresh UnityAdsService, initialised through the ad stand-in. */
    static UnityAdsService ads() throws Exception {
        // Clears the static singleton so that getInstance builds a new service instead of
        // returning one left over from an earlier test.
        Field instance = UnityAdsService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityAdsService service = UnityAdsService.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        service.initialize(null);
        return service;
    }

    static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the activity starts the player for a result (20 s at most). */
    static ShadowActivity.IntentForResult awaitPlayer(SplashActivity activity) throws Exception {
        // Each round gives the looper 100 ms of its own time and background threads 50 ms of real
        // time, so 400 rounds sleep 20 s in all.
        for (int i = 0; i < 400; i++) {
            idle(Duration.ofMillis(100));
            // Returns and consumes the next startActivityForResult the activity made, or null.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("the player was not started");
        return null;
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so inherited fields are not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void call(Object target, String name) throws Exception {
        // Only methods without parameters can be called this way.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    /** A web server on 127.0.0.1 answering the paths put in pages; HTTPS with localhost.p12. */
    static final class Server implements AutoCloseable {
        /**
         * Written by the test thread and read by the server's own thread, hence a concurrent map;
         * keys are request paths without the query.
         */
        final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        /**
         * Counts every request, 404s included; tests assert that it stays 0 when a link should be
         * rejected before any network call.
         */
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer http;
        final String base;

        Server(boolean https) throws Exception {
            if (https) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream("src/test/resources/localhost.p12")) {
                    keys.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(factory.getKeyManagers(), null, null);
                // Port 0 lets the system pick a free port, and base reads the real port back after
                // start.
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                http = server;
            } else {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body = pages.get(exchange.getRequestURI().getPath());
                // Compressed when the client accepts it, as the hosts' servers do.
                String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (body != null && accepted != null && accepted.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(body); }
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                // A length of -1 sends no body for a 404; for a 200 it is the byte count after any
                // compression.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                exchange.close();
            });
            http.start();
            base = (https ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort();
        }

        Server page(String path, String body) {
            pages.put(path, body.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in progress.
            http.stop(0);
        }
    }

    /** Packs a script as the video hosts do: words become base-62 indexes into a word list. */
    static String pack(String source) {
        List<String> words = new ArrayList<>();
        // Same word pattern as JsUnpacker's, so every word packed here is a word the unpacker will
        // look up.
        Matcher word = Pattern.compile("\\b\\w+\\b").matcher(source);
        StringBuilder payload = new StringBuilder();
        while (word.find()) {
            // Words are listed in order of first appearance, and each occurrence becomes its
            // index: in jwplayer("vplayer"), jwplayer becomes 0 and vplayer becomes 1.
            if (!words.contains(word.group())) words.add(word.group());
            // Indexes hold only letters and digits, so they need no quoting as replacement text.
            word.appendReplacement(payload, base62(words.indexOf(word.group())));
        }
        word.appendTail(payload);
        // Single quotes in the payload are escaped because it sits inside a quoted argument, and
        // JsUnpacker's unescape undoes this. The radix 62 and the word count fill the next two
        // arguments, in the shape PACKED matches.
        return "eval(function(p,a,c,k,e,d){e=function(c){return(c<a?'':e(parseInt(c/a)))+((c=c%a)>35?"
                + "String.fromCharCode(c+29):c.toString(36))};while(c--)if(k[c])p=p.replace(new RegExp("
                + "'\\\\b'+e(c)+'\\\\b','g'),k[c]);return p}('" + payload.toString().replace("'", "\\'")
                + "',62," + words.size() + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }

    private static String base62(int n) {
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Example: 61 gives Z, 62 gives 10, and 125 gives 21 because 125 is 2 × 62 + 1.
        return (n < 62 ? "" : base62(n / 62)) + digits.charAt(n % 62);
    }
}
