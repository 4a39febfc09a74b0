/*
 * Records every player callback as a short string in one ordered list that tests then query.
 * attach builds a MediaPlayer on the Robolectric application, registers this one object for all
 * ten listeners and remembers that player. Each callback appends its text to mEvents, and has,
 * count, indexOf, infos and await read that shared list. await pumps the main looper, so a test
 * has to call it, or idle the looper itself, before callbacks that the player posts there can
 * appear.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.pili.pldroid.player.PLOnVideoFrameListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Creates players as an app would and records, in order, what their listeners hear. */
class Recorder implements PLOnPreparedListener, PLOnInfoListener, PLOnCompletionListener, PLOnErrorListener,
        PLOnBufferingUpdateListener, PLOnSeekCompleteListener, PLOnVideoSizeChangedListener,
        PLOnVideoFrameListener, PLOnAudioFrameListener, PLOnImageCapturedListener {
    /**
     * Callbacks append here while the test thread reads. The readers below walk a toArray copy,
     * which the synchronized list takes under its lock, so a concurrent add cannot break a read.
     */
    final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set it before preparing, and onPrepared starts the player itself.
     */
    boolean mStartOnPrepared = false;
    /**
     * Only the last player attached is kept, so with several players onPrepared starts this one,
     * whichever player was prepared.
     */
    private MediaPlayer mPlayer;

    MediaPlayer attach(AVOptions options) {
        MediaPlayer player = new MediaPlayer(RuntimeEnvironment.getApplication(), options);
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnVideoFrameListener(this);
        player.setOnAudioFrameListener(this);
        player.setOnImageCapturedListener(this);
        mPlayer = player;
        // Runs whatever is already queued on the main looper, so work posted while the player was
        // built and wired up is done before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Runs the main looper until the event was heard count times, for about 5 s at most. (Robolectric
     * serves this package's clock from its own paused one, so the wait counts steps of 5 ms.)
     */
    void await(String event, int count) {
        // The count is checked before each round, so an event already heard returns at once.
        // Otherwise rounds with step 0 to 1000 each idle and sleep 5 ms, and step 1001 fails,
        // listing every event heard so far.
        for (int step = 0; count(event) < count; step++) {
            if (step > 1000) {
                fail("no " + event + " x" + count + " in " + mEvents);
            }
            shadowOf(Looper.getMainLooper()).idle();
            MediaFiles.sleep(5);
        }
    }

    void await(String event) {
        await(event, 1);
    }

    boolean has(String event) {
        return mEvents.contains(event);
    }

    /**
     * Only exact strings match: "buffering" counts nothing, while "buffering 50" counts each
     * update that reported 50.
     */
    int count(String event) {
        return Collections.frequency(Arrays.asList(mEvents.toArray()), event);
    }

    /**
     * Gives -1 when the event was never heard, and otherwise its first position, so two results
     * can show which event came first.
     */
    int indexOf(String event) {
        return mEvents.indexOf(event);
    }

    /**
     * Keeps the "info <what>" entries in the order heard, duplicates included.
     */
    List<String> infos() {
        List<String> infos = new ArrayList<>();
        for (String event : mEvents.toArray(new String[0])) {
            if (event.startsWith("info ")) {
                infos.add(event);
            }
        }
        return infos;
    }

    @Override
    public void onPrepared(int preparedTime) {
        mEvents.add("prepared");
        if (mStartOnPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public void onInfo(int what, int extra, Object extraData) {
        mEvents.add("info " + what);
    }

    @Override
    public void onCompletion() {
        mEvents.add("completion");
    }

    @Override
    public void onError(int errorCode, Object extraData) {
        mEvents.add("error " + errorCode);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        mEvents.add("buffering " + percent);
    }

    @Override
    public void onSeekComplete() {
        mEvents.add("seek");
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        mEvents.add("size " + width + "x" + height);
    }

    @Override
    public void onVideoFrameAvailable(byte[] data, int size, int width, int height, int format, long ts) {
        // The data, size and ts are dropped, so frames with equal size and format give equal
        // strings and can only be counted.
        mEvents.add("video " + width + "x" + height + " format " + format);
    }

    @Override
    public void onAudioFrameAvailable(byte[] data, int size, int samplerate, int channels, int datawidth, long ts) {
        mEvents.add("audio " + samplerate + " " + channels + " " + datawidth);
    }

    @Override
    public void onImageCaptured(byte[] data) {
        // Only the length of the captured bytes is kept.
        mEvents.add("captured " + data.length);
    }
}
