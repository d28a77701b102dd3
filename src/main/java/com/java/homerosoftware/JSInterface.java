/*
 * Exposes a callback to WebView JavaScript that opens PlayerActivity with a video URL reported by
 * the page.
 */
package com.java.homerosoftware;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JSInterface {

    Context context;

    public JSInterface(Context c) {
        this.context = c;
    }

    @JavascriptInterface
    public void onVideoFound(String url) {
        // Null or empty URLs are ignored.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("videoUrl", url); 
            context.startActivity(intent);
        }
    }
}
