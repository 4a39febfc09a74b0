/*
 * Tests a MediaPlayer's setup and teardown without opening any media. Each setter and AVOptions
 * key is checked by the value that the player's ShadowMediaPlayer holds for a numeric option.
 * mRecorder creates every player and collects its callbacks as strings in mEvents. Events posted
 * to the main looper appear there only after the looper has been idled. A param that reads as null
 * means the player never set that option.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PlayerState;

import enginestub.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Creating, configuring and releasing a player (no media is opened here). */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Recorder mRecorder = new Recorder();

    private MediaPlayer create(AVOptions options) {
        return mRecorder.attach(options);
    }

    /**
     * Reads the option through the ShadowMediaPlayer that Robolectric keeps for this player.
     */
    private static Object param(MediaPlayer player, int option) {
        return ((ShadowMediaPlayer) Shadow.extract(player)).param(option);
    }

    @Test
    public void createsIdlePlayerWithOrWithoutOptions() {
        MediaPlayer plain = create(null);
        assertEquals(PlayerState.IDLE, plain.getPlayerState());
        assertEquals(0, ((ShadowMediaPlayer) Shadow.extract(plain)).initFlag());

        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 2);
        MediaPlayer hardware = create(options);
        assertEquals(PlayerState.IDLE, hardware.getPlayerState());
        assertEquals(16777216, ((ShadowMediaPlayer) Shadow.extract(hardware)).initFlag());
        // Creating players posts no callback at all.
        assertTrue(mRecorder.mEvents.isEmpty());
    }

    @Test
    public void buildMismatchReportsErrorAndStaysIdle() {
        // sBuildNumber is static, so the finally block restores the value every other test relies
        // on, even if creation throws.
        ShadowMediaPlayer.sBuildNumber = 1;
        try {
            MediaPlayer player = create(null);
            assertEquals(PlayerState.IDLE, player.getPlayerState());
        } finally {
            ShadowMediaPlayer.sBuildNumber = 16842840;
        }
        // The build error is posted rather than called directly, so it shows only after the looper
        // runs, and the player still reads IDLE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error -9527"), mRecorder.mEvents);
    }

    @Test
    public void volumeIsPercentAndNegativeIsRefused() {
        MediaPlayer player = create(null);
        player.setVolume(0.5f);
        // A negative volume is dropped, so param 257 keeps the 50 that came from 0.5f.
        player.setVolume(-1f);
        assertEquals(50, param(player, 257));
    }

    @Test
    public void playSpeedIsRefusedForLiveStreams() {
        MediaPlayer player = create(null);
        // For a player that is not live, 0x20002 passes through unchanged.
        assertTrue(player.setPlaySpeed(0x20002));
        assertEquals(0x20002, param(player, 285212674));

        AVOptions options = new AVOptions();
        options.setInteger("live-streaming", 1);
        MediaPlayer live = create(options);
        // A live player refuses the speed and never sets its param.
        assertFalse(live.setPlaySpeed(0x20002));
        assertNull(param(live, 285212674));
    }

    @Test
    public void videoBufferingAndAreaReachTheEngine() {
        MediaPlayer player = create(null);
        // Disabling video and disabling buffering both arrive as 1, not 0.
        player.setVideoEnabled(false);
        player.setBufferingEnabled(false);
        player.setVideoArea(1, 2, 3, 4);
        assertEquals(1, param(player, 285212675));
        assertEquals(1, param(player, 285212721));
        // The four area values arrive as one int array, in argument order.
        assertArrayEquals(new int[] {1, 2, 3, 4}, (int[]) param(player, 285212689));
    }

    @Test
    public void cachesReachTheEngineAndNegativeSizeIsRefused() {
        MediaPlayer player = create(null);
        player.addCache("http://a/1");
        player.delCache("http://a/2");
        player.addIOCache("http://a/3");
        player.delIOCache("http://a/4");
        player.setIOCacheSize(4096L);
        // The negative size is dropped, so 4096 stays.
        player.setIOCacheSize(-1L);
        assertEquals("http://a/1", param(player, 285213264));
        assertEquals("http://a/2", param(player, 285213265));
        assertEquals("http://a/3", param(player, 285213269));
        assertEquals("http://a/4", param(player, 285213270));
        assertEquals(4096L, param(player, 285213271));
    }

    @Test
    public void everyOptionReachesItsParam() {
        AVOptions options = new AVOptions();
        options.setInteger("log-level", 3);
        options.setString("dns-server", "127.0.0.1");
        options.setStringArray("domain-list", new String[] {"a.example"});
        HashMap<String, String> refer = new HashMap<>();
        refer.put("Referer", "x");
        options.setHashMap("http-head-refer", refer);
        options.setInteger("video-disable", 1);
        options.setInteger("timeout", 7000);
        options.setInteger("cache-buffer-duration", 600);
        options.setInteger("cache-buffer-duration-speed-adjust", 0);
        options.setInteger("max-cache-buffer-duration", 3000);
        options.setByteArray("drm-key", new byte[] {1, 2});
        options.setString("comp-key", "ck");
        options.setString("cache-dir", "/tmp/c");
        options.setString("cache-ext", "mp4");
        options.setInteger("cache-filename_encode", 1);
        options.setInteger("prefer-format", 2);
        options.setInteger("start-position", 1500);
        options.setInteger("mp4-preload", 1);
        options.setString("sdk-id", "device-7");
        MediaPlayer player = create(options);

        // log-level 3 reaches the engine as 2, not unchanged.
        assertEquals(2, param(player, 285213472));
        assertEquals("127.0.0.1", param(player, 285213192));
        // A one-element domain list arrives as that element's string.
        assertEquals("a.example", param(player, 285213193));
        // The header map is sent as header lines, each one ending in CRLF.
        assertEquals("Referer: x\r\n", param(player, 285213189));
        // video-disable lands in the same param as setVideoEnabled(false).
        assertEquals(1, param(player, 285212675));
        assertEquals(7000, param(player, 285213184));
        assertEquals(600, param(player, 285213202));
        assertEquals(0, param(player, 285213204));
        assertEquals(3000, param(player, 285213201));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) param(player, 285213441));
        assertEquals("ck", param(player, 285213443));
        assertEquals("mp4", param(player, 285212770));
        assertEquals(1, param(player, 285212771));
        // Of these keys, only cache-dir sets two params: 285212768 gets 6, and 285212769 gets the
        // directory.
        assertEquals(6, param(player, 285212768));
        assertEquals("/tmp/c", param(player, 285212769));
        assertEquals(2, param(player, 285212752));
        assertEquals(1500, param(player, 285212706));
        assertEquals(1, param(player, 833));

        // sdk-id outlives the player that set it. A new player made without options still sends
        // device-7, read back from the app's shared preferences.
        assertEquals("device-7", param(create(null), 553648131));
    }

    @Test
    public void networkChangeSendsFreshNetworkInfo() {
        MediaPlayer player = create(null);
        // No network info is sent at creation, and the broadcast reaches the receiver only once
        // the looper is idled.
        assertNull(param(player, 536870912));
        // Sent on the application context, where the player registers its receiver, as the last
        // test checks.
        mContext.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("extraInfo", "new-net"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, param(player, 536870912));
        assertTrue(param(player, 536870913) instanceof String);
    }

    @Test
    public void releasedPlayerDoesNothing() {
        MediaPlayer player = create(null);
        player.setVolume(0.5f);
        player.release();
        assertEquals(PlayerState.DESTROYED, player.getPlayerState());

        // After release, every setter is ignored and a second release does nothing more. Only one
        // info 30009 is recorded, and the params keep their earlier values.
        player.setVolume(0.9f);
        player.addCache("http://a/1");
        player.setLooping(true);
        player.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, param(player, 257));
        assertNull(param(player, 285213264));
        assertNull(param(player, 285213504));
        assertEquals(List.of("info 30009"), mRecorder.mEvents);

        // A player made with an activity's context listens on the application's, so it can go.
        Context activity = new ContextWrapper(mContext) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                // Fails the test if the receiver is registered on the wrapper instead of on its
                // application context.
                throw new AssertionError("registered on the activity");
            }
        };
        MediaPlayer onActivity = new MediaPlayer(activity, null);
        onActivity.release();
        assertEquals(PlayerState.DESTROYED, onActivity.getPlayerState());
    }
}
