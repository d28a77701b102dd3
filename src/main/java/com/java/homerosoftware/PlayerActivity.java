/*
 * Plays the URL in the videoUrl extra on the player that PlayerManager.getPlayer returns, shown in
 * the layout's StyledPlayerView, and hands the player back to PlayerManager when the activity is
 * destroyed.
 */
package com.java.homerosoftware;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

public class PlayerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Reproduce la URL recibida (HLS o MP4) con el reproductor compartido.
        StyledPlayerView playerView = findViewById(R.id.playerView);
        ExoPlayer player = PlayerManager.getPlayer(this);
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("videoUrl")));
        // prepare starts loading the media, and play starts playback once it is ready.
        player.prepare();
        player.play();
    }

    @Override
    public void onDestroy() {
        PlayerManager.releasePlayer();
        super.onDestroy();
    }
}
