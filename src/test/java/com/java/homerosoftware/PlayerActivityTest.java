/*
 * Starts PlayerActivity under Robolectric with a videoUrl for a one-segment HLS playlist served by
 * a Behind.Server. It checks that the activity's player view holds the ExoPlayer that
 * PlayerManager hands out, with that URL as the current item. The main looper is then advanced in
 * short steps until playback ends, noting whether the player was ever ready and ever playing.
 * Finally, pause, stop and destroy must leave PlayerManager with no active player.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the player plays the videoUrl it is given and releases it when left. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    // About one second of AAC in ADTS frames (44.1 kHz, mono); no codec decodes it here.
    private static byte[] adtsSegment() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is a 7-byte ADTS header without CRC plus 16 zero payload bytes, so the frame
        // length written into the header is 23.
        int length = 7 + 16;
        for (int frame = 0; frame < 44; frame++) {
            // The 13-bit frame length is spread over three header bytes: its top bits go into the
            // fourth byte (23 >> 11 = 0), the middle eight into the fifth (23 >> 3 = 2), and the
            // low three into the top of the sixth ((23 & 7) << 5 = 0xE0, ORed with 0x1F to give
            // 0xFF).
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[16]);
        }
        return out.toByteArray();
    }

    @Test
    public void playsTheHlsStreamAndReleasesTheSharedPlayer() throws Exception {
        try (Behind.Server server = new Behind.Server(false)) {
            server.page("/hls/master.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nsegment0.aac\n#EXT-X-ENDLIST\n");
            // The segment goes into pages as raw bytes, while page() above is given the playlist
            // as text.
            server.pages.put("/hls/segment0.aac", adtsSegment());
            String url = server.base + "/hls/master.m3u8";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                    .putExtra("videoUrl", url).putExtra("source", "Directo");
            ActivityController<PlayerActivity> controller =
                    Robolectric.buildActivity(PlayerActivity.class, intent).setup();

            ExoPlayer player = PlayerManager.getPlayer(controller.get());
            assertSame(player, ((StyledPlayerView) controller.get().findViewById(R.id.playerView)).getPlayer());
            assertEquals(Uri.parse(url), player.getCurrentMediaItem().localConfiguration.uri);
            boolean ready = false;
            boolean playing = false;
            // Runs up to 1000 rounds of 20 ms of looper time, 20 s in all against a 1 s segment.
            // Each round adds a 5 ms real sleep so player work off the main thread can progress.
            // States are only sampled once per round, so a state held only between two samples is
            // missed.
            for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
                Behind.idle(Duration.ofMillis(20));
                Thread.sleep(5);
                ready |= player.getPlaybackState() == Player.STATE_READY;
                playing |= player.isPlaying();
            }
            assertTrue(ready);
            assertTrue(playing);
            assertEquals(Player.STATE_ENDED, player.getPlaybackState());

            // Leaves the activity in the order Android does; the player must be released by the
            // end of this chain.
            controller.pause().stop().destroy();
            assertFalse(PlayerManager.isPlayerActive());
        }
    }
}
