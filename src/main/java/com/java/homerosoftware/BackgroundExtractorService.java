/*
 * Resolves the link from the start intent on a worker thread, trying StreamWish and then
 * DroploadExtractor, and sends the first URL found as a local broadcast; nothing is sent when both
 * return null.
 */
package com.java.homerosoftware;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Extrae en segundo plano el enlace recibido en "link" (StreamWish, luego Dropload) y avisa a
 * SplashActivity con STREAMWISH_VIDEO_DETECTED y "videoUrl".
 */
public class BackgroundExtractorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String link = intent != null ? intent.getStringExtra("link") : null;
        // onStartCommand runs on the main thread, so the network calls go to their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String videoUrl = new StreamWish().extractVideoUrl(link);
                if (videoUrl == null) videoUrl = new DroploadExtractor().extractVideoUrl(link);
                if (videoUrl != null) {
                    Intent found = new Intent("STREAMWISH_VIDEO_DETECTED");
                    found.putExtra("videoUrl", videoUrl);
                    LocalBroadcastManager.getInstance(BackgroundExtractorService.this).sendBroadcast(found);
                }
                // stopSelf with this startId stops the service only if no later start has come in,
                // so overlapping links each get to finish.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
