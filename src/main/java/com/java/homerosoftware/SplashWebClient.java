/*
 * Relays WebView events to SplashActivity. Each loaded resource URL is checked on a new thread, a
 * finished page reveals the main content after 500 ms through the activity's main-thread handler,
 * and link navigations go to openExternalLink.
 */
package com.java.homerosoftware;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SplashWebClient extends WebViewClient {

    final SplashActivity activity;

    public SplashWebClient(SplashActivity activity) { this.activity = activity; }

    @Override
    public void onLoadResource(WebView view, final String url) {
        // One thread per resource keeps the substring checks and any work they start off the
        // WebView callback.
        new Thread(new Runnable() {
            @Override
            public void run() { checkVideoResource(url); }
        }).start();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Muestra la pantalla cuando el sitio ya cargó.
        activity.handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() { showMainScreen(); }
                }, 500);
    }

    /**
     * A true result cancels the WebView's own load for this URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Enlaces de compartir (Telegram / MediaFire / WhatsApp) → app/navegador.
        return activity.openExternalLink(url);
    }

    private void checkVideoResource(String url) {
        activity.checkForVideoPage(url);
    }

    private void showMainScreen() {
        activity.showMain();
    }

}
