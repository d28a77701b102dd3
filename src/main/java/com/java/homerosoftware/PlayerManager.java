/*
 * Keeps one process-wide ExoPlayer and its DefaultTrackSelector, each created lazily with
 * double-checked locking on volatile fields. getPlayer builds the selector through
 * getTrackSelector, so the player and any caller of getTrackSelector share one selector.
 * releasePlayer releases and clears both, and the next getPlayer builds a fresh pair. Only the
 * application context is kept, never the one passed in.
 */
package com.java.homerosoftware;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class PlayerManager {
    
    private static volatile ExoPlayer player;
    private static volatile DefaultTrackSelector trackSelector;
    
    // Constructor privado
    private PlayerManager() {}
    
    public static ExoPlayer getPlayer(Context context) {
        if (player == null) {
            synchronized (PlayerManager.class) {
                if (player == null) {
                    // Calls another synchronized-on-class method while holding the lock; Java
                    // monitors are reentrant, so this cannot deadlock.
                    trackSelector = getTrackSelector(context);
                    player = new ExoPlayer.Builder(context.getApplicationContext())
                            .setTrackSelector(trackSelector)
                            .build();
                }
            }
        }
        return player;
    }
    
    public static DefaultTrackSelector getTrackSelector(Context context) {
        if (trackSelector == null) {
            synchronized (PlayerManager.class) {
                if (trackSelector == null) {
                    trackSelector = new DefaultTrackSelector(context.getApplicationContext());
                }
            }
        }
        return trackSelector;
    }
    
    public static void releasePlayer() {
        synchronized (PlayerManager.class) {
            if (player != null) {
                player.release();
                player = null;
            }
            // Cleared even when no player exists, so a selector from getTrackSelector alone is
            // also dropped.
            trackSelector = null;
        }
    }
    
    public static boolean isPlayerActive() {
        return player != null;
    }
}
