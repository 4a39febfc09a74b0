/*
 * Plays generated WAV and YUV4MPEG2 files through MediaPlayer and checks the callbacks that
 * mRecorder collects, the player's state and the values its ShadowMediaPlayer holds. Most tests
 * wait with mRecorder.await for a recorded string, sometimes for its nth occurrence. Tests that
 * must control when an open finishes point the player at a named pipe, which holds the open until
 * the test writes a file into it. Some tests post engine events directly through postEvent and
 * idle the main looper to see how the player turns them into state and callbacks.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PlayerState;

import enginestub.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

/** Opening and playing files through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Recorder mRecorder = new Recorder();

    private MediaPlayer prepared(AVOptions options, String path) {
        MediaPlayer player = mRecorder.attach(options);
        player.setDataSource(path);
        player.prepareAsync();
        // Waits for one more prepared than has already been seen, so a test can call this several
        // times on one recorder.
        mRecorder.await("prepared", mRecorder.count("prepared") + 1);
        return player;
    }

    private String wav(int millis, Map<String, String> tags) throws IOException {
        File file = mFolder.newFile();
        MediaFiles.writeWav(file, 44100, 2, millis, tags);
        return file.getPath();
    }

    private String y4m(int frames) throws IOException {
        File file = mFolder.newFile();
        // 64x48 at 10 frames per second, so each frame lasts 100 ms and 3 frames last 300 ms.
        MediaFiles.writeY4m(file, 64, 48, 10, frames, Collections.singletonMap("TITLE", "clip"));
        return file.getPath();
    }

    private static ShadowMediaPlayer engine(MediaPlayer player) {
        return Shadow.extract(player);
    }

    @Test
    public void playsWavToTheEnd() throws IOException {
        MediaPlayer player = mRecorder.attach(null);
        Surface surface = new Surface(new SurfaceTexture(0));
        // The surface is set before any source and reaches param 0 as the same object.
        player.setSurface(surface);
        player.setDataSource("file://" + wav(300, null));
        player.prepareAsync();
        mRecorder.await("prepared");
        assertEquals(PlayerState.PREPARED, player.getPlayerState());
        assertEquals(300, player.getDuration());
        assertEquals(44100, player.getAudioSampleRate());
        assertEquals(2, player.getAudioChannels());
        assertSame(surface, engine(player).param(0));

        player.start();
        assertTrue(player.isPlaying());
        mRecorder.await("completion");
        assertTrue(mRecorder.has("info 10002"));
        assertEquals(PlayerState.COMPLETED, player.getPlayerState());
        // At completion, the position equals the full 300 ms duration.
        assertEquals(300, player.getCurrentPosition());
    }

    @Test
    public void playsY4mToTheEnd() throws IOException {
        MediaPlayer player = prepared(null, y4m(3));
        assertEquals(300, player.getDuration());
        assertTrue(mRecorder.has("size 64x48"));
        assertEquals(64, player.getVideoWidth());
        assertEquals(48, player.getVideoHeight());
        player.start();
        mRecorder.await("completion");
        assertTrue(mRecorder.has("info 3"));
    }

    @Test
    public void openErrors() throws IOException {
        MediaPlayer player = mRecorder.attach(null);
        // Without a data source, prepareAsync throws instead of reporting an error.
        assertThrows(IllegalStateException.class, player::prepareAsync);

        player.setDataSource(mFolder.getRoot() + "/missing.wav");
        player.prepareAsync();
        mRecorder.await("error -2");
        assertEquals(PlayerState.ERROR, player.getPlayerState());

        File text = mFolder.newFile();
        MediaFiles.write(text, "not media".getBytes());
        // A file that exists but is not media gives the same error -2 as a missing file.
        player.setDataSource(text.getPath());
        player.prepareAsync();
        mRecorder.await("error -2", 2);

        player.setDataSource("");
        player.prepareAsync();
        mRecorder.await("error -1");
        player.setDataSource(wav(100, null));
        player.prepareAsync();
        mRecorder.await("prepared");
    }

    /** The open waits on a named pipe until the test writes the file into it. */
    private File pipe() throws IOException, InterruptedException {
        File pipe = new File(mFolder.getRoot(), "pipe");
        // Needs a system with mkfifo; an exit status of 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    @Test
    public void callsWhilePreparingRunInOrderOncePrepared() throws Exception {
        MediaPlayer player = mRecorder.attach(null);
        File pipe = pipe();
        player.setDataSource(pipe.getPath());
        player.prepareAsync();
        // Calls made while preparing are held back: param 257 stays unset until the player is
        // prepared. Then the last volume (0.4, sent as 40) and the start apply in order.
        player.setVolume(0.2f);
        player.setVolume(0.4f);
        player.start();
        assertNull(engine(player).param(257));
        // Writing blocks until a reader has the pipe open, which the pending open provides, and
        // then preparing goes on with this WAV.
        MediaFiles.write(pipe, Files.readAllBytes(Paths.get(wav(300, null))));
        mRecorder.await("prepared");
        assertEquals(40, engine(player).param(257));
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
    }

    @Test
    public void setDataSourceClearsQueuedCalls() throws Exception {
        MediaPlayer player = mRecorder.attach(null);
        File pipe = pipe();
        player.setDataSource(pipe.getPath());
        player.prepareAsync();
        player.start();
        String other = wav(200, null);
        // A new data source drops the queued start. The player then ends PREPARED, not PLAYING,
        // and reports the new path.
        player.setDataSource(other);
        // The pipe is still written, so the open blocked on it is released.
        MediaFiles.write(pipe, Files.readAllBytes(Paths.get(other)));
        mRecorder.await("prepared");
        assertEquals(PlayerState.PREPARED, player.getPlayerState());
        assertEquals(other, player.getDataSource());
    }

    @Test
    public void pauseAndResumeSendsCatchUpForLiveStreams() throws IOException {
        AVOptions options = new AVOptions();
        options.setInteger("live-streaming", 1);
        MediaPlayer player = prepared(options, wav(600, null));
        player.start();
        mRecorder.await("info 10002");
        player.pause();
        mRecorder.await("info 30008");
        assertEquals(PlayerState.PAUSED, player.getPlayerState());
        long position = player.getCurrentPosition();
        // While paused, the position does not move over 100 ms and param 285212709 stays unset.
        // Resuming this live stream then sets that param to 0.
        MediaFiles.sleep(100);
        assertEquals(position, player.getCurrentPosition());
        assertNull(engine(player).param(285212709));

        player.start();
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        assertEquals(0, engine(player).param(285212709));
        mRecorder.await("completion");
    }

    @Test
    public void stopsAndPreparesAgain() throws IOException {
        MediaPlayer player = prepared(null, wav(200, null));
        player.start();
        player.stop();
        // stop leaves the player COMPLETED, and prepareAsync can be called again without a new
        // source.
        assertEquals(PlayerState.COMPLETED, player.getPlayerState());
        player.prepareAsync();
        mRecorder.await("prepared", 2);
        player.start();
        mRecorder.await("completion");
    }

    @Test
    public void wakeLockIsHeldWhilePlaying() throws IOException {
        MediaPlayer player = prepared(null, wav(1000, null));
        player.start();
        // Without setWakeMode no wake lock exists, even while playing.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        player.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Calling setWakeMode while already playing does not acquire the lock; the next start
        // does. From then on, the lock is held exactly while the player is PLAYING: pause, stop
        // and release each let it go.
        assertFalse(lock.isHeld());
        player.start();
        assertTrue(lock.isHeld());
        player.pause();
        assertFalse(lock.isHeld());
        player.start();
        assertTrue(lock.isHeld());
        player.stop();
        assertFalse(lock.isHeld());

        player.prepareAsync();
        mRecorder.await("prepared", 2);
        player.start();
        assertTrue(lock.isHeld());
        player.release();
        assertFalse(lock.isHeld());
    }

    @Test
    public void seekIsHeardAfterNext10005AndOneRunsAtATime() throws IOException {
        MediaPlayer player = prepared(null, wav(1000, null));
        player.start();
        // Two seeks in a row. When the first one is heard, the position is already at least 500,
        // so the seek to 100 has not taken effect yet.
        player.seekTo(500);
        player.seekTo(100);
        mRecorder.await("seek");
        assertTrue(mRecorder.has("info 565"));
        // The seek callback is recorded immediately before info 10005.
        assertEquals(mRecorder.indexOf("seek") + 1, mRecorder.indexOf("info 10005"));
        assertTrue(player.getCurrentPosition() >= 500);

        player.pause();
        mRecorder.await("info 30008");
        // Seeking while paused reads PLAYING at once.
        player.seekTo(200);
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        mRecorder.await("seek", 2);

        // A seek past the 1000 ms end reports error -4, and later seeks still work.
        player.seekTo(5000);
        mRecorder.await("error -4");
        player.seekTo(0);
        mRecorder.await("seek", 3);
    }

    @Test
    public void loopingPlaysRoundWithoutCompletion() throws IOException {
        MediaPlayer player = prepared(null, wav(200, null));
        player.setLooping(true);
        assertTrue(player.isLooping());
        player.start();
        long last = 0;
        boolean wentRound = false;
        // 60 polls 10 ms apart span about three rounds of the 200 ms file. A position lower than
        // the previous poll means playback wrapped back to the start.
        for (int i = 0; i < 60; i++) {
            MediaFiles.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            long position = player.getCurrentPosition();
            wentRound |= position < last;
            last = position;
        }
        assertTrue(wentRound);
        assertFalse(mRecorder.has("completion"));
    }

    @Test
    public void metadataHoldsTheFileTags() throws IOException {
        // Before any open there is no metadata at all, not even an empty map.
        assertNull(mRecorder.attach(null).getMetadata());
        MediaPlayer player = prepared(null, wav(100, Collections.singletonMap("INAM", "Tone")));
        assertTrue(mRecorder.has("info 340"));
        // WAV tags come from the LIST/INFO chunk and Y4M tags from the X header parameters, each
        // under its own key.
        assertEquals("Tone", player.getMetadata().get("INAM"));
        assertEquals("clip", prepared(null, y4m(1)).getMetadata().get("TITLE"));
    }

    @Test
    public void capturedImageHoldsAFrame() throws IOException {
        MediaPlayer player = prepared(null, y4m(5));
        player.start();
        player.captureImage(100);
        // One 64x48 4:2:0 frame is 3072 luma bytes plus 2 x 768 chroma bytes, 4608 in all.
        mRecorder.await("captured " + 64 * 48 * 3 / 2);
    }

    @Test
    public void frameCallbacksGiveVideoFramesAndPcm() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("video-data-callback", 1);
        options.setInteger("audio-data-callback", 1);
        prepared(options, y4m(2)).start();
        mRecorder.await("video 64x48 format 0");
        prepared(options, wav(100, null)).start();
        // The WAV's PCM arrives as 44100 Hz, 2 channels and 16 bits.
        mRecorder.await("audio 44100 2 16");

        MediaPlayer player = mRecorder.attach(null);
        // videoDataFromNative is private and static and takes the player as a WeakReference, so
        // the test calls it through reflection.
        Method frame = MediaPlayer.class.getDeclaredMethod("videoDataFromNative",
                Object.class, byte[].class, int.class, long.class, int.class);
        frame.setAccessible(true);
        Object self = new WeakReference<>(player);
        // With no stream opened, the size reads 0x0. Format value 32 comes out as 2, and 7 comes
        // out as -1.
        frame.invoke(null, self, new byte[4], 4, 0L, 32);
        frame.invoke(null, self, new byte[4], 4, 0L, 7);
        assertTrue(mRecorder.has("video 0x0 format 2"));
        assertTrue(mRecorder.has("video 0x0 format -1"));
    }

    @Test
    public void hardwareDecodeFallsBackToSoftware() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        // Lets mRecorder start playback once the player is prepared, which is why the next await
        // sees completion without any call to start.
        mRecorder.mStartOnPrepared = true;
        MediaPlayer player = prepared(options, wav(200, null));
        mRecorder.await("completion");
        assertFalse(mRecorder.has("error -2003"));
        // The hardware request ends in a software decode: no error -2003 reaches the listener, and
        // the init flag is back to 0.
        assertEquals(0, engine(player).initFlag());

        // The reopen stays PREPARING, not ERROR, until the file comes through the pipe.
        MediaPlayer reopening = mRecorder.attach(options);
        File pipe = pipe();
        reopening.setDataSource(pipe.getPath());
        engine(reopening).postEvent(335544321, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.PREPARING, reopening.getPlayerState());
        MediaFiles.write(pipe, Files.readAllBytes(Paths.get(wav(100, null))));
        mRecorder.await("prepared", 2);
    }

    @Test
    public void streamStatistics() throws IOException {
        MediaPlayer audio = prepared(null, wav(300, null));
        // 1411 is 44100 x 2 channels x 16 bits = 1411200 bits per second, counted in thousands.
        assertEquals(1411, audio.getAudioBitrate());
        assertEquals(50, audio.getAudioFps());
        assertTrue(mRecorder.has("buffering 100"));
        audio.start();
        mRecorder.await("completion");
        // The last audio timestamp is within 20 ms of the 300 ms end.
        assertTrue(audio.getRtmpAudioTimestamp() >= 280);

        MediaPlayer video = prepared(null, y4m(3));
        assertEquals(10, video.getVideoFps());
        // 368 is 4608 bytes x 8 bits x 10 frames per second = 368640 bits per second, counted in
        // thousands.
        assertEquals(368, video.getVideoBitrate());
        video.start();
        mRecorder.await("completion", 2);
        // Frames start at 0, 100 and 200 ms, so the last timestamp is 200.
        assertEquals(200, video.getRtmpVideoTimestamp());

        engine(video).postEvent(285212771, 5, 1, null);
        // The event's second value is the high 32 bits: 1 x 4294967296 + 5 = 4294967301.
        assertEquals(BigInteger.ONE.shiftLeft(32).add(BigInteger.valueOf(5)), video.getHttpBufferSize());
    }

    @Test
    public void bufferingEndIsSentBeforeTheFirst10005AndFirstFramesOnce() {
        MediaPlayer player = mRecorder.attach(null);
        ShadowMediaPlayer engine = engine(player);
        // Eight events yield six infos. The first two events, each posted twice, are reported once
        // each. The next two give 701 and then 702, before any 10005. The last event, posted
        // twice, gives 10005 both times.
        engine.postEvent(353370113, 0, 0, null);
        engine.postEvent(353370113, 0, 0, null);
        engine.postEvent(354418689, 0, 0, null);
        engine.postEvent(354418689, 0, 0, null);
        engine.postEvent(402653206, 0, 0, null);
        engine.postEvent(402653207, 0, 0, null);
        engine.postEvent(353370116, 0, 0, null);
        engine.postEvent(353370116, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[info 10002, info 3, info 701, info 702, info 10005, info 10005]",
                mRecorder.infos().toString());
    }

    @Test
    public void completedAndDestroyedKeepTheirState() {
        MediaPlayer player = mRecorder.attach(null);
        ShadowMediaPlayer engine = engine(player);
        // This event on its own leaves the player PAUSED.
        engine.postEvent(369098765, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.PAUSED, player.getPlayerState());
        // Once 369098759 has made the player COMPLETED, the event that paused it above no longer
        // changes the state.
        engine.postEvent(369098759, 0, 0, null);
        engine.postEvent(369098765, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.COMPLETED, player.getPlayerState());

        player.release();
        // After release, events that still arrive do not move the state off DESTROYED.
        engine.postEvent(402653206, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.DESTROYED, player.getPlayerState());
    }
}
