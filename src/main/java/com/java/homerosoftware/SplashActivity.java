/*
 * Starts the app by checking the APK signing certificate and the VPN state, then shows a splash
 * view while a WebView loads the home portal, and fades the portal in once a page finishes. Every
 * resource URL the page loads is passed to checkForVideoPage. That method either reports a direct
 * media URL, starts a host-specific extractor on a background thread, or hands the link to a
 * background service that replies through a local broadcast. Each found URL goes through
 * postVideoUrl, which shows an ad and then launches PlayerActivity. navigationBusy and
 * extractionStarted keep this to one launch at a time until the player returns.
 */
package com.java.homerosoftware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.MessageDigest;
import java.util.Locale;

import util.CutoutModeHelper;

public class SplashActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Bound to the main looper, so Runnables posted from extractor threads or the web client run
     * on the UI thread, where views, the flags and the result launcher are touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * splashContent and mainContainer are looked up from splash_screen in onCreate, so
     * setupWebView and showMain must run after that lookup.
     */
    private View splashContent;
    private FrameLayout mainContainer;

    /**
     * Loaded once by setupWebView; later navigations come from the page itself, because
     * shouldOverrideUrlLoading lets non-external links load in the WebView.
     */
    private final String homeUrl = "https://portal.example/home.php?v=1";

    /**
     * Kept so that onDestroy unregisters the same instance that registerVideoReceiver added.
     */
    private BroadcastReceiver videoReceiver;
    /**
     * Assigned on the background thread started at the end of onCreate, and read later in
     * onVideoUrlResolved.
     */
    private UnityAdsService adsService;

    /**
     * Uppercase hex of a SHA-256 digest, compared case-insensitively with the output of toHex in
     * verifySignature.
     */
    private static final String expectedSignatureSha256 =
            "D555429B3D1FF4F067CE8AAC5FEE13BC2105562A589187F58AAEBDBBAAE5E83F";

    /**
     * Set to true just before a player launch is queued and cleared in onPlayerResult. While it is
     * true, checkForVideoPage and postVideoUrl drop every new URL.
     */
    private boolean extractionStarted = false;
    // Un solo lanzamiento a la vez; los segundos intentos se ignoran hasta terminar.
    private boolean navigationBusy = false;

    // Lanzador del reproductor: al volver se muestra de nuevo la web.
    private final ActivityResultLauncher<Intent> playerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onPlayerResult);

    // Encola el lanzamiento del reproductor en el hilo principal.
    private void scheduleLaunch(final String videoUrl, final String source) {
        // The flag is set before posting, so a URL that arrives before launchPlayer actually runs
        // is already ignored.
        extractionStarted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                launchPlayer(videoUrl, source);
            }
        });
    }

    // Extracción RPM en segundo plano.
    private void runRpmExtraction(final String url) {
        // The network work stays off the main thread, and only the hand-off is posted to handler.
        // A null result posts nothing and leaves both flags unchanged, so a later resource can
        // still trigger a launch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rmp rpm = new Rmp();
                final String videoUrl = rpm.extractVideoUrl(url);
                if (videoUrl != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { postVideoUrl(videoUrl, "RPM"); }
                    });
                }
            }
        }).start();
    }

    /**
     * Same pattern as runRpmExtraction, except that LuluVdo also receives the activity as a
     * context.
     */
    private void runLuluExtraction(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LuluVdo lulu = new LuluVdo();
                final String videoUrl = lulu.extractVideoUrl(url, SplashActivity.this);
                if (videoUrl != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { postVideoUrl(videoUrl, "LuluVdo"); }
                    });
                }
            }
        }).start();
    }

    /**
     * Same background pattern; a Filemoon result is reported with the source label "Filemoon".
     */
    private void runFilemoonExtraction(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Filemoon fm = new Filemoon();
                final String videoUrl = fm.extractVideoUrl(url, SplashActivity.this);
                if (videoUrl != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { postVideoUrl(videoUrl, "Filemoon"); }
                    });
                }
            }
        }).start();
    }

    // Extracción GoodStream en segundo plano.
    private void runGoodStreamExtraction(final String url) {
        // Same background pattern, with the result tagged "GoodStream".
        new Thread(new Runnable() {
            @Override
            public void run() {
                GoodStreamOne gs = new GoodStreamOne();
                final String videoUrl = gs.extractVideoUrl(url, SplashActivity.this);
                if (videoUrl != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { postVideoUrl(videoUrl, "GoodStream"); }
                    });
                }
            }
        }).start();
    }

    void checkForVideoPage(String url) {
        if (url == null || url.isEmpty() || extractionStarted) return;

        // Locale.ROOT keeps the lowercasing independent of the device language.
        String currentUrl = url.toLowerCase(Locale.ROOT);

        // Direct media URLs are tested before any host, so a playlist served from a listed host is
        // still played as is.
        if (currentUrl.contains(".m3u8") || currentUrl.contains(".mp4")) {
            // The call is posted because this method runs off the main thread, while postVideoUrl
            // reads and writes the flags shared with the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postVideoUrl(url, "Directo");
                }
            });
            return;
        }

        // ==========================================
        // RPM y PelisPlus
        // ==========================================
        if (currentUrl.contains("rpmvid.com") ||
            currentUrl.contains("aacinema.rpmhub.site") ||
            currentUrl.contains("acme.uns.bio") ||
            currentUrl.contains("viewer.example") ||
            currentUrl.contains("pelisplusto.4meplayer.pro") ||
            currentUrl.contains("pelisplus.upns.pro") ||
            currentUrl.contains("pelisplus.rpmstream.live") ||
            currentUrl.contains("#") ||
            currentUrl.contains("pelisplus.strp2p.com")) {
            // The "#" test sends any URL that contains a fragment here, ahead of every later
            // branch.
            runRpmExtraction(url);
        }
        // ==========================================
        // LULUVDO
        // ==========================================
        else if (currentUrl.contains("luluvdo.com") || currentUrl.contains("luluvdoo.com") || currentUrl.contains("luluvid.com")) {
            runLuluExtraction(url);
        }
        // ==========================================
        // FILEMOON
        // ==========================================
        else if (currentUrl.contains("filemoon.sx") || currentUrl.contains("filemoon.to") || currentUrl.contains("filemoon.in") || currentUrl.contains("ico3c.com") || currentUrl.contains("filemoon.wf") || currentUrl.contains("filemoon.link") || currentUrl.contains("bysedikamoum.com") || currentUrl.contains("bf0skv.org") || currentUrl.contains("bysejikuar.com")) {
            runFilemoonExtraction(url);
        }
        // ==========================================
        // GOODSTREAM
        // ==========================================
        else if (currentUrl.contains("goodstream.one") || currentUrl.contains("goodstream.to") || currentUrl.contains("goodstream.ws") || currentUrl.contains("goodstream.pw") || currentUrl.contains("video")) {
            // The plain "video" test catches any remaining URL that contains the word, so the
            // hosts in the next branch are reached only when their URL lacks it.
            runGoodStreamExtraction(url);
        }
        // ==========================================
        // STREAMWISH y otros: servicio en segundo plano
        // ==========================================
        else if (currentUrl.contains("mediahost.example") || currentUrl.contains("dumbalag.com") ||
                 currentUrl.contains("uqload.") || currentUrl.contains("callistanise.com") ||
                 currentUrl.contains("hgplaycdn.com") || currentUrl.contains("dropload.") ||
                 currentUrl.contains("dood.la")) {
            // These hosts are resolved by BackgroundExtractorService, and the result comes back
            // through the STREAMWISH_VIDEO_DETECTED receiver.
            startInvisibleExtraction(url);
        }
    }

    /**
     * Inspects only the active network, and only on API 23 and up; older devices and a null
     * capabilities object both yield false.
     */
    private boolean isVpnActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                // Bloquear cualquier conexión con transporte de VPN
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
                // Bloquear redes sin la capacidad NOT_VPN
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return true;
            }
        }
        return false;
    }

    /**
     * Reached through handler after an ad completes; the player's return is delivered to
     * onPlayerResult through playerLauncher.
     */
    private void launchPlayer(String videoUrl, String source) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("source", source);
        playerLauncher.launch(intent);
        // Zero animation resources remove the transition, so the player appears at once.
        overridePendingTransition(0, 0);
    }

    /**
     * Runs as the end action of the splash fade. Resetting alpha to 0 makes the container fade in
     * from fully transparent over 500 ms.
     */
    private void animateMainIn() {
        splashContent.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
        mainContainer.setAlpha(0f);
        mainContainer.animate().alpha(1f).setDuration(500).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen stays on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Barras del sistema transparentes y contenido a pantalla completa
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LAYOUT_FULLSCREEN together with a transparent status bar lets the content draw under the
        // status bar.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.BLACK);

        // Android 9+ (28): modo de recorte de pantalla (notch)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutModeHelper.applyCutoutMode(getWindow().getAttributes());
        }
        super.onCreate(savedInstanceState);

        // If either check fails, no layout is set; finishAffinity closes the task's activities and
        // System.exit ends the process.
        if (verifySignature() && !isVpnActive()) {
            setContentView(R.layout.splash_screen);

            splashContent = findViewById(R.id.splash_content);
            mainContainer = findViewById(R.id.main_container);

            // The WebView needs mainContainer from the layout, and the receiver is registered
            // before any page can trigger a background extraction.
            setupWebView();
            registerVideoReceiver();

            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back steps through the WebView history first and closes the activity only
                    // when there is nothing left to go back to.
                    if (webView != null && webView.canGoBack()) webView.goBack();
                    else finish();
                }
            });

            // Inicializa los anuncios fuera del hilo principal
            new Thread(new Runnable() {
                // Ad setup is moved off the main thread, so onCreate does not wait for it.
                @Override
                public void run() {
                    initUnityAds();
                }
            }).start();
        } else {
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed to release it, and the receiver is removed so
        // LocalBroadcastManager no longer holds this activity.
        if (webView != null) webView.destroy();
        if (videoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
        }
        super.onDestroy();
    }

    /**
     * Any exception from getInstance or initialize is swallowed, so ad setup can never crash the
     * launch.
     */
    private void initUnityAds() {
        try {
            adsService = UnityAdsService.getInstance(getApplicationContext());
            adsService.initialize(null);
        } catch (Exception e) {
        }
    }

    /**
     * The WebView is built in code and placed in mainContainer, which stays hidden until showMain
     * fades it in. JavaScript, DOM storage and the database are enabled for the portal's scripts.
     * Compatibility mode lets some http resources load inside https pages, and a fixed mobile
     * Chrome user agent is sent.
     */
    private void setupWebView() {
        webView = new WebView(this);
        mainContainer.addView(webView);
        webView.setBackgroundColor(Color.BLACK);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36");
        // Third-party cookies are accepted for this WebView, so embedded players from other
        // domains can keep their cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new SplashWebClient(this));
        // The page's scripts can reach JSInterface under the global name Android.
        webView.addJavascriptInterface(new JSInterface(this), "Android");

        // The page is loaded last, so the client and the interface are in place before the first
        // resource arrives.
        webView.loadUrl(homeUrl);
    }

    private void registerVideoReceiver() {
        videoReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // A broadcast without a videoUrl extra is ignored; otherwise the URL goes through
                // the usual postVideoUrl guard.
                String videoUrl = intent.getStringExtra("videoUrl");
                if (videoUrl != null) postVideoUrl(videoUrl, "Background");
            }
        };
        // Listens for local broadcasts whose action is STREAMWISH_VIDEO_DETECTED.
        LocalBroadcastManager.getInstance(this).registerReceiver(videoReceiver, new IntentFilter("STREAMWISH_VIDEO_DETECTED"));
    }

    /**
     * On API 28 and up the first signer from signingInfo is hashed; older versions use the first
     * entry of the signatures array. Any exception, such as an empty signer array or a missing
     * package, returns false, and onCreate then closes the app.
     */
    private boolean verifySignature() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Hash del primer firmante del APK
                byte[] sig = pi.signingInfo.getApkContentsSigners()[0].toByteArray();
                String hex = toHex(MessageDigest.getInstance("SHA-256").digest(sig));
                return expectedSignatureSha256.equalsIgnoreCase(hex);
            } else {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                String hex = toHex(MessageDigest.getInstance("SHA-256").digest(pi.signatures[0].toByteArray()));
                return expectedSignatureSha256.equalsIgnoreCase(hex);
            }
        } catch (Exception e) { return false; }
    }

    /**
     * Writes two uppercase hex digits per byte: -1 becomes "FF" and 10 becomes "0A", so a 32-byte
     * SHA-256 digest gives 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Called 500 ms after every finished page. Once animateMainIn has set the splash to GONE,
     * later calls do nothing.
     */
    void showMain() {
        if (!isFinishing() && splashContent.getVisibility() == View.VISIBLE) {
            splashContent.animate().alpha(0f).setDuration(500).withEndAction(new Runnable() {
                @Override public void run() { animateMainIn(); }
            }).start();
        }
    }

    /**
     * Returning true stops the WebView from loading the URL. True is returned even when
     * startActivity throws, so such links never open in the WebView; false lets the WebView load
     * normally.
     */
    boolean openExternalLink(String url) {
        if (url == null) return false;
        // Telegram, MediaFire y grupos de WhatsApp se abren fuera de la app.
        if (url.startsWith("tg://") || url.contains("mediafire.com") || url.contains("chat.whatsapp.com")) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    // Extracción en segundo plano mediante BackgroundExtractorService.
    private void startInvisibleExtraction(String videoUrl) {
        try {
            Intent intent = new Intent(this, BackgroundExtractorService.class);
            intent.putExtra("link", videoUrl);
            startService(intent);
        } catch (Exception ignored) {}
    }

    // Al volver del reproductor se permite una nueva extracción y se muestra la web.
    private void onPlayerResult(ActivityResult result) {
        extractionStarted = false;
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    // Punto de ENTRADA para lanzar el reproductor con la URL extraída.
    private void postVideoUrl(final String videoUrl, final String source) {
        if (navigationBusy || extractionStarted) return;
        navigationBusy = true;
        handler.post(new Runnable() {
            @Override public void run() { onVideoUrlResolved(videoUrl, source); }
        });
    }

    // Muestra un anuncio y, al completarse, abre el reproductor.
    private void onVideoUrlResolved(final String videoUrl, final String source) {
        // Class.forName throws ClassNotFoundException when the ad SDK class is absent, and the
        // catch then ends the process.
        try {
            // Comprueba que el SDK de Unity Ads siga presente en la app
            Class.forName("com.unity3d.ads.UnityAds");
            // Oculta la web mientras se muestra el anuncio
            if (webView != null) webView.setVisibility(View.GONE);
            adsService.showAdBeforePlayer(this, videoUrl, source, new UnityAdsService.AdCallback() {
                // navigationBusy is cleared, and then scheduleLaunch sets extractionStarted, so
                // the guard in postVideoUrl stays closed until the player returns.
                @Override public void onAdShowComplete() { navigationBusy = false; scheduleLaunch(videoUrl, source); }
                @Override public void onAdShowFailure() {
                    // On failure extractionStarted stays false, so the next detected URL can start
                    // a new ad flow.
                    navigationBusy = false;
                    if (webView != null) webView.setVisibility(View.VISIBLE);
                    Toast.makeText(SplashActivity.this, "Aplicación Modificada.", Toast.LENGTH_LONG).show();
                }
            });
        } catch (ClassNotFoundException e) {
            // SDK de anuncios eliminado: la app se cierra.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
