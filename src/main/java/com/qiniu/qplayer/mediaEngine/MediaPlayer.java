/*
 * Wraps a native media player behind a listener-based playback API, with Android audio output
 * through AudioTrack and network and device details passed to the native side. The constructor
 * creates the native context with a weak reference to this object; native code then calls the
 * static videoDataFromNative, audioDataFromNative and postEventFromNative methods, which turn
 * native event ids into ResponseInfo timings, state changes and listener callbacks posted to the
 * main looper. Calls made while the player is PREPARING, or while queued calls are being replayed,
 * are wrapped as PlayerTask objects in mPendingTasks and replayed by runPendingTasks once
 * onPrepared fires. mPlayerState is written both by public methods on the caller's thread and by
 * runnables on the main looper. Callers must call setDataSource before prepareAsync, which throws
 * otherwise, and release ends the player's use.
 */
package com.qiniu.qplayer.mediaEngine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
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
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.ResponseInfo;
import com.pili.pldroid.player.common.Logger;
import com.pili.pldroid.player.common.Util;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods change mPlayerState on the caller's thread, while listener callbacks and the
 * state changes made through setPlayerState run later on the main looper's handler, so the field
 * is read and written from both sides.
 */
public class MediaPlayer {
    private static final String TAG = "QPlayer";

    static {
        // Loaded in a static initializer so the native methods declared below can be bound before
        // any instance exists; if the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("QPlayer");
    }

    /**
     * The constructor registers the receiver for this action, and the receiver ignores every other
     * action.
     */
    private static final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Handle returned by nativeInit and passed to every native call. setPlaySpeed refuses to run
     * while it is 0, and the -2003 fallback in onError replaces it with a new handle.
     */
    private long mNativeContext = 0;
    /**
     * Set whenever the "fast-open" key is present, whatever its value, and chooses the non-zero
     * open flag in prepareAsync.
     */
    private boolean mIsFastOpen = false;
    /**
     * Read in the constructor before init, which turns it into the nativeInit flag. The -2003
     * fallback in onError creates its new native player with flag 0 and leaves this field
     * unchanged.
     */
    private boolean mIsHardwareDecode = false;
    private Context mAppContext;
    /**
     * Built in init from the parent of the files directory plus "/lib/", and reused when onError
     * creates a new native player.
     */
    private String mLibPath;
    private String mVideoPath;
    private boolean mIsLooping = false;
    /**
     * Reset in prepareAsync and seekTo; onPrepared and the first-audio and first-video events
     * subtract it from the current time to report elapsed milliseconds.
     */
    private long mStartTimestampMs = -1;
    /**
     * Stays DESTROYED until init sets IDLE, so every method that checks for DESTROYED rejects
     * calls made before init or after release.
     */
    private PlayerState mPlayerState = PlayerState.DESTROYED;
    /**
     * Set when native buffering starts and subtracted when it ends to measure the buffering time.
     */
    private long mBufferingStartTime = -1;
    private boolean mIsLiveStreaming = false;
    /**
     * Set by pause on live streams and consumed by the next start, which sends a native parameter
     * once before playing; setDataSource clears it so a new source starts without it.
     */
    private boolean mIsNeedChaseFrame = false;
    /**
     * Parsed from the native metadata event; getMetadata copies it into a HashMap of strings.
     */
    private JSONObject mMetadata;
    /**
     * Static, so every instance shares it: each prepareAsync replaces it and native events from
     * any instance write their timings into the current one.
     */
    private static ResponseInfo mResponseInfo;
    /**
     * -1 means setVolume was never called; otherwise it holds the volume in percent, which
     * onPrepared sends again after each open.
     */
    private int mVolume = -1;
    /**
     * -1 means the "accurate-seek" option was not given; any other value is sent to the native
     * side in onPrepared.
     */
    private int mSeekMode = -1;
    private boolean mEnableAnal = true;
    /**
     * Configured number of reopen attempts after a failed connection, used to refill
     * mCurrentOpenRetryTimes after each successful prepare.
     */
    private int mOpenRetryTimes = 0;
    /**
     * Countdown decremented by runPendingTasks on each reopen attempt; retries stop once it
     * reaches 0.
     */
    private int mCurrentOpenRetryTimes = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoFps = 0;
    private int mAudioFps = 0;
    private int mAudioSampleRate;
    private int mAudioChannels;
    /**
     * Held as a BigInteger because it is assembled from two 32-bit event values and can exceed the
     * range of an int.
     */
    private BigInteger mHttpBufferSize = BigInteger.ZERO;

    /**
     * The four callback and external-render flags come from setAVOptions; prepareAsync uses them
     * to decide which render-mode parameters to send after a successful open.
     */
    private boolean mIsVideoDataCallback = false;
    private boolean mIsAudioDataCallback = false;
    private boolean mIsVideoRenderExternal = false;
    private boolean mIsAudioRenderExternal = false;
    /**
     * Cleared by prepareAsync so each open reports its first audio and first video render only
     * once.
     */
    private boolean mIsFirstVideoRendered = false;
    private boolean mIsFirstAudioRendered = false;
    /**
     * Seek handshake: seekTo clears this flag, the native seek-complete event sets
     * mIsInnerSeekComplete, and the next 10005 info sets this flag again and calls the
     * seek-complete listener; until then further seeks are refused with info 565.
     */
    private boolean mIsReadyToSeek = true;
    private boolean mIsInnerSeekComplete = false;
    /**
     * Set when info 701 is posted; the next 10005 info clears it and first delivers a 702 to the
     * info listener.
     */
    private boolean mIsBufferingStart = false;
    /**
     * True when the last open failure carried the connect-failure code that postEventFromNative
     * checks; onError and runPendingTasks use it to decide on a reopen.
     */
    private boolean mIsOpenConnectFailed = false;
    /**
     * Last network name seen, compared by the connectivity receiver so that network info is only
     * sent again when the name changes.
     */
    private String mNetworkName = null;

    /**
     * Null until setWakeMode, so stayAwake does nothing before it.
     */
    private PowerManager.WakeLock mWakeLock = null;

    private PLOnPreparedListener mOnPreparedListener;
    private PLOnInfoListener mOnInfoListener;
    private PLOnCompletionListener mOnCompletionListener;
    private PLOnErrorListener mOnErrorListener;
    private PLOnBufferingUpdateListener mOnBufferingUpdateListener;
    private PLOnSeekCompleteListener mOnSeekCompleteListener;
    private PLOnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private PLOnVideoFrameListener mOnVideoFrameListener;
    private PLOnAudioFrameListener mOnAudioFrameListener;
    private PLOnImageCapturedListener mOnImageCapturedListener;

    private AudioRender mAudioRender;
    /**
     * Calls deferred by isPending, replayed in arrival order by runPendingTasks; setDataSource
     * with isFirst true and release clear it.
     */
    private Queue<PlayerTask> mPendingTasks;
    /**
     * The task currently being replayed; isPending checks its tag so the replayed call runs
     * instead of being queued again.
     */
    private PlayerTask mCurrentTask;
    /**
     * True while runPendingTasks is draining the queue, which makes isPending queue any new call
     * behind the remaining tasks.
     */
    private boolean mIsRunningPendingTasks = false;
    /**
     * Remembered so prepareAsync can hand the same surface to the native player on every open.
     */
    private Surface mSurface;
    /**
     * Kept so the -2003 fallback in onError can apply the same options to the newly created native
     * player.
     */
    private AVOptions mAVOptions = null;
    /**
     * Handler on the main looper; every listener callback and every setPlayerState change runs
     * through it.
     */
    private Handler mHandler = null;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    /**
     * mediacodec must be read before init, because nativeInit takes the hardware decode flag;
     * values 1 and 2 both select it. The receiver is registered on the application context, which
     * release unregisters it from, and the task queue is created last.
     */
    public MediaPlayer(Context context, AVOptions options) {
        if (options != null && options.containsKey("mediacodec")) {
            int codecType = options.getInteger("mediacodec");
            if (codecType == 2
                    || codecType == 1) {
                mIsHardwareDecode = true;
            }
            Logger.i(TAG, "setAVOptions Hardware Decode: " + mIsHardwareDecode);
        }

        // Created before init because init can call onError, which posts to this handler.
        mHandler = new Handler(Looper.getMainLooper());
        init(context, true);
        // Runs after init because its setParam calls need mNativeContext, and the "sdk-id" key
        // reads mAppContext, which init sets.
        setAVOptions(options);

        // The receiver field is initialized with the object's fields, before this constructor body
        // runs, so it is registered whenever release has not yet cleared it.
        if (null != mNetworkStatusReceiver) {
            IntentFilter intentFilter = new IntentFilter(ACTION_NET);
            mAppContext.registerReceiver(mNetworkStatusReceiver, intentFilter);
        }
        mPendingTasks = new ArrayDeque<>();
    }

    private void setPlayerState(final PlayerState playerState) {
        // The change is applied later on the main looper and dropped if by then the state is
        // DESTROYED or COMPLETED, so native events posted after stop or release leave those states
        // in place.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayerState == PlayerState.DESTROYED || mPlayerState == PlayerState.COMPLETED) {
                    return;
                }

                mPlayerState = playerState;
                Logger.i(TAG, "change state State: " + mPlayerState);
            }
        });
    }

    /*
    Release all resources.
     */
    public void release() {
        // A second release only posts -2008; when it runs the state is still DESTROYED, which
        // onError checks before calling the listener.
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        Logger.i(TAG, "release + State: " + mPlayerState);
        synchronized (this) {
            // The receiver and the application context are cleared together, so the receiver is
            // unregistered at most once; unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            if (mAppContext != null && mNetworkStatusReceiver != null) {
                mAppContext.unregisterReceiver(mNetworkStatusReceiver);
                mNetworkStatusReceiver = null;
                mAppContext = null;
            }

            // The wake lock is dropped before the native player is torn down, whether or not the
            // teardown succeeds.
            stayAwake(false);
            // When nativeUninit returns non-zero, the state is left as it was, so later calls are
            // not rejected with -2008.
            int nResult = nativeUninit(mNativeContext);
            // Told at once: a posted info would find the listener cleared and the state DESTROYED.
            if (nResult == 0) {
                mPlayerState = PlayerState.DESTROYED;
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(30009, 0, null);
                }
            }

            // Stops and releases the AudioTrack and drops the renderer.
            if (mAudioRender != null) {
                mAudioRender.closeTrack();
                mAudioRender = null;
            }

            // Queued calls are discarded and replay state is reset, so nothing queued before
            // release runs afterwards.
            mPendingTasks.clear();
            mCurrentTask = null;
            mIsRunningPendingTasks = false;

            // Listeners are cleared, so callbacks that are still waiting in the handler queue find
            // them null and do nothing.
            if (mOnPreparedListener != null) {
                mOnPreparedListener = null;
            }
            if (mOnInfoListener != null) {
                mOnInfoListener = null;
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener = null;
            }
            if (mOnErrorListener != null) {
                mOnErrorListener = null;
            }
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener = null;
            }
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener = null;
            }
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener = null;
            }
            if (mOnVideoFrameListener != null) {
                mOnVideoFrameListener = null;
            }
            if (mOnAudioFrameListener != null) {
                mOnAudioFrameListener = null;
            }
            if (mOnImageCapturedListener != null) {
                mOnImageCapturedListener = null;
            }
        }
        Logger.i(TAG, "release -");
    }

    /*
    Specify the URL or local path for playing.

    @param path      url or local path
     */
    public void setDataSource(String path) {
        setDataSource(path, null, true);
    }

    public void setDataSource(final String path, final Map<String, String> headers, boolean isFirst) {
        // A call from the public overload clears every queued call, so a new source discards calls
        // queued for the previous one; the replayed call passes false so it does not wipe the
        // tasks queued after it.
        if (isFirst) {
            mPendingTasks.clear();
        }

        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        // While preparing or replaying, the call is queued with isFirst false, so running it later
        // keeps the rest of the queue.
        if (isPending("setDataSource")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setDataSource(path, headers, false);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "setDataSource"));
            Logger.i(TAG, "setDataSource *");
            return;
        }

        // Each header becomes "Key: Value\r\n", for example {"Referer": "a"} gives "Referer:
        // a\r\n". It is sent to the native side at once, while the path is only stored here and
        // opened later by prepareAsync.
        if (headers != null) {
            StringBuilder headerBuffer = new StringBuilder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headerBuffer.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            setParam(285213189, headerBuffer.toString());
        }

        // A new source starts without the pending live-stream frame chase set by an earlier pause.
        mIsNeedChaseFrame = false;
        mVideoPath = path;
        Logger.i(TAG, "setDataSource: " + mVideoPath + " State: " + mPlayerState);
    }

    /*
    Specify the Surface for displaying video content.

    @param surface      The Surface for displaying video content
     */
    public void setSurface(final Surface surface) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        // While preparing or replaying, the call is queued with this surface, so it reaches the
        // native side after onPrepared.
        if (isPending("setSurface")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setSurface(surface);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "setSurface"));
            Logger.i(TAG, "setSurface *");
            return;
        }

        Logger.i(TAG, "setSurface + State: " + mPlayerState);
        // Stored so prepareAsync can pass it to the native player again on the next open.
        mSurface = surface;
        nativeSetView(mNativeContext, surface);
        Logger.i(TAG, "setSurface -");
    }

    /*
    Specify the SurfaceHolder for displaying video content.

    @param surfaceHolder      The SurfaceHolder for displaying video content
     */
    public void setDisplay(final SurfaceHolder surfaceHolder) {
        // setDisplay does no DESTROYED check of its own; setSurface makes it, and a null holder
        // clears the surface.
        if (surfaceHolder == null) {
            setSurface(null);
            mSurface = null;
        } else {
            // mSurface is set before calling setSurface, so even when that call is queued, the
            // next prepareAsync uses this surface.
            mSurface = surfaceHolder.getSurface();
            setSurface(surfaceHolder.getSurface());
        }
    }

    /*
    Set the wake lock mode used during playback.

    @param context      Context used to get the power service
    @param flags        Wake lock flags
     */
    public void setWakeMode(Context context, int flags) {
        // Remembers whether the old lock was held so that the replacement is acquired again and
        // playback stays awake.
        boolean washeld = false;
        if (null != mWakeLock) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is added to whatever flags the caller passes, and the lock tag is the
        // player class name.
        mWakeLock = pm.newWakeLock(flags | PowerManager.ON_AFTER_RELEASE, PLMediaPlayer.class.getName());
        // Not reference-counted, so one release undoes any number of acquires and repeated start
        // calls do not stack up.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Playback holds the wake lock of setWakeMode from start() until pause(), stop() or release().
     * Without setWakeMode there is no lock to hold.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock == null) {
            return;
        }
        if (awake) {
            mWakeLock.acquire();
        } else {
            mWakeLock.release();
        }
    }

    /*
    Enable or disable the looping mode.

    @param isLooping     Whether it is in looping mode
     */
    public void setLooping(boolean isLooping) {
        // Applies immediately in every state, with no DESTROYED check and no queuing.
        Logger.i(TAG, "setLooping " + isLooping);
        mIsLooping = isLooping;
        setParam(285213504, mIsLooping ? 1 : 0);
    }

    /*
    Init the QPlayer, call this function before Start
     */
    public void prepareAsync() {
        // The missing-source check comes before the DESTROYED check, so a released player without
        // a source still throws.
        if (mVideoPath == null) {
            throw new IllegalStateException("must call setDataSource first !");
        }

        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        // A prepareAsync made while a prepare is already running waits in the queue until the
        // current one completes.
        if (isPending("prepareAsync")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    prepareAsync();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "prepareAsync"));
            Logger.i(TAG, "prepareAsync *");
            return;
        }
        Logger.i(TAG, "prepareAsync State: " + mPlayerState);

        // Resets the first-render flags so the next open reports first audio and first video
        // again.
        mIsFirstVideoRendered = false;
        mIsFirstAudioRendered = false;
        // Start of the timing used for the prepared time and the first-frame infos.
        mStartTimestampMs= System.currentTimeMillis();

        // PREPARING is set before nativeOpen, so every queuing method called from here until
        // onPrepared is deferred by isPending.
        mPlayerState = PlayerState.PREPARING;
        // A new open cancels any seek still in flight, so seekTo is accepted again.
        mIsReadyToSeek = true;
        mIsInnerSeekComplete = false;

        // The state is already PREPARING, so this call goes through isPending and is normally
        // queued; the surface then reaches the native side when the queue is replayed after
        // onPrepared.
        setSurface(mSurface);
        // mIsFastOpen chooses the non-zero open flag; otherwise the open uses flag 0.
        int openCode = nativeOpen(
                mNativeContext, mVideoPath, mIsFastOpen ? 33554432 : 0);
        // A new ResponseInfo for every open, shared by all instances. The query is the text after
        // the last '?', so "a?b?c" gives "c" and a path without '?' sets no query.
        mResponseInfo = new ResponseInfo();
        mResponseInfo.setUrl(mVideoPath);
        if (mVideoPath.lastIndexOf('?') != -1) {
            String query = mVideoPath.substring(mVideoPath.lastIndexOf('?') + 1);
            mResponseInfo.setQuery(query);
        }
        // A non-zero open result is reported as error -1, and the state becomes ERROR.
        if (openCode != 0) {
            Logger.e(TAG, "native Open errorCode=" + openCode);
            mPlayerState = PlayerState.ERROR;
            onError(-1, "native Open errorCode=" + openCode);
            return;
        }
        Logger.i(TAG, "nativeOpen: " + openCode);

        // The render-mode parameter is sent only when callbacks or external rendering were asked
        // for; its value says whether rendering is external. For example, a video data callback
        // without external render sends 0.
        if (mIsVideoDataCallback || mIsVideoRenderExternal) {
            setParam(285213488, mIsVideoRenderExternal ? 1 : 0);
        }
        if (mIsAudioDataCallback || mIsAudioRenderExternal) {
            setParam(285213489, mIsAudioRenderExternal ? 1 : 0);
        }
    }

    /*
    Start play the URL or file
     */
    public void start() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("start")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "start"));
            Logger.i(TAG, "start *");
            return;
        }
        Logger.i(TAG, "start + State: " + mPlayerState);

        // PLAYING is set on the caller's thread at once; later native events can change it through
        // setPlayerState.
        mPlayerState = PlayerState.PLAYING;
        stayAwake(true);
        // Only after a pause of a live stream: the native parameter is sent once before playing
        // and the flag is cleared, so a second start does not send it again.
        if (mIsLiveStreaming && mIsNeedChaseFrame) {
            setParam(285212709, 0);
            mIsNeedChaseFrame = false;
        }

        nativePlay(mNativeContext);
        Logger.i(TAG, "start -");
    }

    /*
    Pause the playing URL or file
     */
    public void pause() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("pause")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "pause"));
            Logger.i(TAG, "pause *");
            return;
        }

        Logger.i(TAG, "pause + State: " + mPlayerState);
        // pause does not set PAUSED itself; that state arrives from the native paused event
        // through setPlayerState.
        stayAwake(false);
        nativePause(mNativeContext);

        // Marks that the next start must send the live-stream chase parameter.
        if (mIsLiveStreaming) {
            mIsNeedChaseFrame = true;
        }
        Logger.i(TAG, "pause -");
    }

    /*
    Stop the playing URL or file
     */
    public void stop() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("stop")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "stop"));
            Logger.i(TAG, "stop *");
            return;
        }

        Logger.i(TAG, "stop + State: " + mPlayerState);
        // COMPLETED is set directly, and from then on setPlayerState drops native state changes
        // until a public method sets a state again.
        mPlayerState = PlayerState.COMPLETED;
        // Stopping cancels any seek in flight, so seekTo is accepted again.
        mIsReadyToSeek = true;
        mIsInnerSeekComplete = false;
        stayAwake(false);
        nativeStop(mNativeContext);
        Logger.i(TAG, "stop -");
    }

    /*
    Get whether the media is playing

    @return Return true if it is playing, false if not.
    */
    public boolean isPlaying() {
        // PLAYING_CACHE, set after a reconnect, also counts as playing.
        if (mPlayerState == PlayerState.PLAYING ||
                mPlayerState == PlayerState.PLAYING_CACHE) {
            return true;
        }
        return false;
    }

    /*
    Get the current playback state of the player

    @return Return the current playback state of the player
    */
    public PlayerState getPlayerState() {
        return mPlayerState;
    }

    /*
    Specify the position for playing

    @param ms    Specify the position for playing
    */
    public void seekTo(final int ms) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        // While an earlier seek is still in flight, the request is dropped and info 565 is posted
        // instead.
        if (!mIsReadyToSeek) {
            onInfo(this, 565, 0, null);
            return;
        }

        // seekTo queues only while PREPARING, not while the queue is being replayed, so a seek
        // replayed from the queue runs at once.
        if (mPlayerState == PlayerState.PREPARING) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    seekTo(ms);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "seekTo"));
            Logger.i(TAG, "seekTo *");
            return;
        }

        Logger.i(TAG, "seekTo " + ms + " state=" + mPlayerState);
        // Resets the timing start, so elapsed times reported after this are measured from the
        // seek.
        mStartTimestampMs = System.currentTimeMillis();

        int result = nativeSetPos(mNativeContext, ms);
        // On success the seek stays in flight until the handshake in onInfo completes. A paused
        // player is started so the seek takes effect in playback.
        if (result == 0) {
            mIsInnerSeekComplete = false;
            mIsReadyToSeek = false;
            if (mPlayerState == PlayerState.PAUSED) {
                start();
            }
            Logger.i(TAG, "seekTo -");
        } else {
            // Error -4 goes through onError, which makes seeking available again.
            onError(-4, null);
            Logger.i(TAG, "seekTo failed");
        }
    }

    /*
    Get the current position

    @return Return the current position, in milliseconds
    */
    public long getCurrentPosition() {
        // Queries the native player directly, in every state, with no queuing.
        return nativeGetPos(mNativeContext);
    }

    /*
    Get the duration of current playing media

    @return Return the duration of current playing media, in milliseconds
    */
    public long getDuration() {
        return nativeGetDuration(mNativeContext);
    }

    /*
    Get the video width of current playing media

    @return Return the video width of current playing media
    */
    public int getVideoWidth() {
        // 0 until a video size event with positive width and height arrives.
        return mVideoWidth;
    }

    /*
    Get the video height of current playing media

    @return Return the video height of current playing media
    */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getAudioSampleRate() {
        // 0 until the native audio format event delivers a positive sample rate and channel count.
        return mAudioSampleRate;
    }

    public int getAudioChannels() {
        return mAudioChannels;
    }

    public int getVideoBitrate() {
        // Filled by the native bitrate and frame-rate events in postEventFromNative; 0 until they
        // arrive.
        return mVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getVideoFps() {
        return mVideoFps;
    }

    public int getAudioFps() {
        return mAudioFps;
    }

    /*
    Get the URL of a file or stream

    @return Return the URL of a file or stream
    */
    public String getDataSource() {
        return mVideoPath;
    }

    /*
    Get whether it is in looping mode

    @return Return whether it is in looping mode
    */
    public boolean isLooping() {
        return mIsLooping;
    }

    /*
    Get the current timestamp of RTMP audio

    @return Return the current timestamp of RTMP audio
    */
    public long getRtmpAudioTimestamp() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return -1;
        }

        // A queued call returns -1 right away, and the value computed when it is later replayed is
        // discarded.
        if (isPending("getRtmpAudioTimestamp")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getRtmpAudioTimestamp();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "getRtmpAudioTimestamp"));
            Logger.i(TAG, "getRtmpAudioTimestamp *");
            return -1;
        }

        // Read straight from the native side as an int and widened to long.
        return getParam(285212787, 0);
    }

    /*
    Get the current timestamp of RTMP video

    @return Return the current timestamp of RTMP video
    */
    public long getRtmpVideoTimestamp() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return -1;
        }

        // As for the audio timestamp, a queued call returns -1 and its replayed result is not
        // returned to anyone.
        if (isPending("getRtmpVideoTimestamp")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getRtmpVideoTimestamp();
                }
            };
            mPendingTasks.add(new PlayerTask(r, "getRtmpVideoTimestamp"));
            Logger.i(TAG, "getRtmpVideoTimestamp *");
            return -1;
        }

        return getParam(285212788, 0);
    }

    /*
    Specify the playback speed.

    @param speed      Target speed
     */
    public boolean setPlaySpeed(final int speed) {
        // Refused without a native context or on a live stream, and reported as false.
        if (mNativeContext == 0 || mIsLiveStreaming) {
            return false;
        }

        if (isPending("setPlaySpeed")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setPlaySpeed(speed);
                }
            };
            // A queued call also returns false, even though the speed is applied when the queue is
            // replayed.
            mPendingTasks.add(new PlayerTask(r, "setPlaySpeed"));
            Logger.i(TAG, "setPlaySpeed *");
            return false;
        }

        setParam(285212674, speed);
        Logger.i(TAG, "setPlaySpeed: " + Integer.toHexString(speed));
        return true;
    }

    /*
    Specify the playback volume

    @param volume       Target volume
    */
    public void setVolume(final float volume) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("setVolume")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setVolume(volume);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "setVolume"));
            Logger.i(TAG, "setVolume *");
            return;
        }

        // The volume is stored in percent: 0.5 gives 50, 1.0 gives 100, and 1.5 gives 150 since
        // there is no upper limit. It is sent now and again after each prepare; negative values
        // are only logged.
        if (volume >= 0.0f) {
            mVolume = (int) (100 * volume);
            setParam(257, mVolume);
        } else {
            Logger.e(TAG, "Invalid volume value");
        }
    }

    /*
    Add a internet URL to cache

    @param url       Internet URL
    */
    public void addCache(final String url) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        // The cache and IO-cache methods share this pattern: a DESTROYED check, queuing while
        // preparing or replaying, then one string parameter naming the URL.
        if (isPending("addCache")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    addCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "addCache"));
            Logger.i(TAG, "addCache *");
            return;
        }

        // The URL is passed to the native side as a string parameter.
        setParam(285213264, url);
        Logger.i(TAG, "add Cache: " + url);
    }

    /*
    Delete a cache of a internet URL cached before.

    @param url       Internet URL
    */
    public void delCache(final String url) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("delCache")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    delCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "delCache"));
            Logger.i(TAG, "delCache *");
            return;
        }

        setParam(285213265, url);
        Logger.i(TAG, "del Cache: " + url);
    }

    /*
    Add a internet URL to IO cache

    @param url       Internet URL
    */
    public void addIOCache(final String url) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("addIOCache")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    addIOCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "addIOCache"));
            Logger.i(TAG, "addIOCache *");
            return;
        }

        // Each IO-cache method uses its own native option for the URL.
        setParam(285213269, url);
        Logger.i(TAG, "add IOCache: " + url);
    }

    /*
    Delete a IO cache of a internet URL cached before.

    @param url       Internet URL
    */
    public void delIOCache(final String url) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("delIOCache")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    delIOCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "delIOCache"));
            Logger.i(TAG, "delIOCache *");
            return;
        }

        setParam(285213270, url);
        Logger.i(TAG, "del IOCache: " + url);
    }

    /*
    Set a size of IO cache.

    @param size       IO cache size
    */
    public void setIOCacheSize(final Long size) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }

        if (isPending("setIOCacheSize")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setIOCacheSize(size);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "setIOCacheSize"));
            Logger.i(TAG, "setIOCacheSize *");
            return;
        }

        // size is unboxed for the comparison, so it must be non-null; negative sizes are only
        // logged.
        if (size >= 0L) {
            setParam(285213271, size.longValue());
            Logger.i(TAG, "set IOCache size: " + size);
        } else {
            Logger.e(TAG, "Invalid size value");
        }
    }

    /*
    Enable or disable video

    @param enabled       Turn on or turn off
    */
    public void setVideoEnabled(final boolean enabled) {
        // No DESTROYED check here; the call is still queued while preparing or replaying.
        if (isPending("setVideoEnabled")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setVideoEnabled(enabled);
                }
            };
            mPendingTasks.add(new PlayerTask(r, "setVideoEnabled"));
            Logger.i(TAG, "setVideoEnabled *");
            return;
        }

        // The native value is inverted: enabled true sends 0 and false sends 1, the same meaning
        // as the "video-disable" option.
        setParam(285212675, enabled ? 0 : 1);
    }

    /*
    Fetch the metadata of current file.

    @return HashMap that contains a list of metadata, where key is metadata name
    */
    public HashMap<String, String> getMetadata() {
        // Null until the native metadata event has been parsed.
        if (mMetadata == null) {
            Logger.e(TAG, "Null metadata");
            return null;
        }

        HashMap<String, String> result = new HashMap<String, String>();
        // Each value is read with getString; a key that fails is logged and skipped, and the other
        // keys are still copied.
        Iterator<String> i = mMetadata.keys();
        while (i.hasNext()) {
            try {
                String key = i.next();
                String value = mMetadata.getString(key);
                result.put(key, value);
            } catch (JSONException e) {
                Logger.e(TAG, "Error when parsing metadata");
            }
        }

        return result;
    }

    /*
    Capture an image when frame decoded

    @param delayTimeMs     Delay of the capture, in milliseconds
    */
    public void captureImage(long delayTimeMs) {
        Logger.i(TAG, "captureImage +");
        // The captured image comes back through videoDataFromNative with flag 16 and reaches the
        // image-captured listener.
        setParam(285213456, delayTimeMs);
    }

    /*
    Set the area of video

    @param x1     the X coordinate of the upper left corner of the video area
    @param y1     the Y coordinate of the upper left corner of the video area
    @param x2     the X coordinate of the lower right corner of the video area
    @param y2     the Y coordinate of the lower right corner of the video area
    */
    public void setVideoArea(int x1, int y1, int x2, int y2) {
        Logger.i(TAG, "setVideoArea +");
        // The corners are passed as one int array in the object argument.
        int[] area = {x1, y1, x2, y2};
        nativeSetParam(
                mNativeContext, 285212689, 0, area);
        Logger.i(TAG, "setVideoArea -");
    }

    /*
    Turn on or turn off the player buffering function.

    @param bEnable     Whether to turn on player buffering
    */
    public void setBufferingEnabled(boolean bEnable) {
        Logger.i(TAG, "setBufferingEnabled +");
        // Inverted like setVideoEnabled: true sends 0 and false sends 1.
        setParam(285212721, bEnable ? 0 : 1);
        Logger.i(TAG, "setBufferingEnabled -");
    }

    public BigInteger getHttpBufferSize() {
        return mHttpBufferSize;
    }

    public void setAVOptions(AVOptions options) {
        // A null argument leaves the stored options unchanged.
        if (options == null) {
            Logger.i(TAG, "Null AVOptions param");
            return;
        }

        // Stored for the -2003 fallback, which applies them again to the new native player.
        mAVOptions = options;

        if (options.containsKey("log-level")) {
            // The native log level is LEVEL_NUM minus the Logger level, so higher Logger levels
            // give lower native values; -1 maps to 5.
            int logLevel = options.getInteger("log-level", 2);
            Logger.setLevel(logLevel);
            Logger.i(TAG, "log level: " + logLevel);

            if (logLevel == -1) {
                setParam(285213472, 5);
            } else {
                setParam(285213472, Logger.LEVEL_NUM - logLevel);
            }
        }

        if (options.containsKey("dns-server")) {
            setParam(285213192, options.getString("dns-server"));
            Logger.i(TAG, "setAVOptions dns server: " + options.getString("dns-server"));
        }

        // Each host of the array is sent as its own parameter, in array order.
        if (options.containsKey("domain-list")) {
            String[] hosts = options.getStringArray("domain-list");
            if (hosts != null && hosts.length > 0) {
                for (String host : hosts) {
                    setParam(285213193, host);
                }
            }
        }

        if (options.containsKey("open-retry-times")) {
            // Both the configured count and the running countdown start from the same value.
            mOpenRetryTimes = options.getInteger("open-retry-times");
            mCurrentOpenRetryTimes = options.getInteger("open-retry-times");
            Logger.i(TAG, "setAVOptions open retry times: " + mCurrentOpenRetryTimes);
        }

        if (options.containsKey("accurate-seek")) {
            mSeekMode = options.getInteger("accurate-seek");
            Logger.i(TAG, "setAVOptions seek mode " + mSeekMode);
        }

        if (options.containsKey("live-streaming")) {
            // Only the value 1 enables live mode; any other value turns it off.
            mIsLiveStreaming = (options.getInteger("live-streaming", 0) == 1);
        }

        if (options.containsKey("http-head-refer")) {
            // Headers are formatted as in setDataSource, one "Key: Value\r\n" line per entry.
            HashMap<String, String> httpHeader = options.getHashMap("http-head-refer");
            if (httpHeader != null) {
                StringBuilder headerBuffer = new StringBuilder();
                for (Map.Entry<String, String> header : httpHeader.entrySet()) {
                    headerBuffer.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                setParam(285213189, headerBuffer.toString());
                Logger.i(TAG, "setAVOptions head refer: " + headerBuffer.toString());
            }
        }

        if (options.containsKey("video-disable")) {
            int value = options.getInteger("video-disable");
            setParam(285212675, value);
            Logger.i(TAG, "setAVOptions KEY_VIDEO_DISABLE: " + value);
        }
        if (options.containsKey("timeout")) {
            int value = options.getInteger("timeout");
            setParam(285213184, value);
            Logger.i(TAG, "setAVOptions KEY_PREPARE_TIMEOUT: " + value);
        }

        if (options.containsKey("cache-buffer-duration")) {
            int value = options.getInteger("cache-buffer-duration", 500);
            setParam(285213202, value);
            Logger.i(TAG, "setAVOptions KEY_CACHE_BUFFER_DURATION: " + value);
        }
        if (options.containsKey("cache-buffer-duration-speed-adjust")) {
            int value = options.getInteger("cache-buffer-duration-speed-adjust", 1);
            setParam(285213204, value);
            Logger.i(TAG, "setAVOptions KEY_CACHE_BUFFER_DURATION_SPEED_ADJUST: " + value);
        }
        if (options.containsKey("max-cache-buffer-duration")) {
            int value = options.getInteger("max-cache-buffer-duration", 2000);
            setParam(285213201, value);
            Logger.i(TAG, "setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + value);
        }

        if (options.containsKey("drm-key")) {
            // The key bytes go to the native side as the object argument.
            byte[] value = options.getByteArray("drm-key");
            nativeSetParam(
                    mNativeContext, 285213441, 0, value);
            Logger.i(TAG, "setAVOptions KEY_DRM_KEY");
        }

        if (options.containsKey("comp-key")) {
            String value = options.getString("comp-key");
            setParam(285213443, value);
            Logger.i(TAG, "setAVOptions COMP_DRM_KEY");
        }

        // The extension and filename-encoding keys are only read when "cache-dir" is present, and
        // they are sent before the directory itself.
        if (options.containsKey("cache-dir")) {
            String cacheDir = options.getString("cache-dir");
            if (options.containsKey("cache-ext")) {
                String cacheExt = options.getString("cache-ext");
                setParam(285212770, cacheExt);
                Logger.i(TAG, "setAVOptions cache ext: " + cacheExt);
            }
            if (options.containsKey("cache-filename_encode")) {
                int encodeFormat = options.getInteger("cache-filename_encode");
                setParam(285212771, encodeFormat);
                Logger.i(TAG, "setAVOptions cache file name encode: " + encodeFormat);
            }
            setParam(285212768, 6);
            setParam(285212769, cacheDir);
            Logger.i(TAG, "setAVOptions cache dir: " + cacheDir);
        }

        if (options.containsKey("prefer-format")) {
            int value = options.getInteger("prefer-format");
            setParam(285212752, value);
            Logger.i(TAG, "setAVOptions prefer format: " + value);
        }

        // The key's presence alone enables fast open; its value is not read.
        if (options.containsKey("fast-open")) {
            mIsFastOpen = true;
        }

        if (options.containsKey("start-position")) {
            int nStartPos = options.getInteger("start-position");
            setParam(285212706, nStartPos);
            Logger.i(TAG, "setAVOptions start pos: " + nStartPos);
        }

        if (options.containsKey("mp4-preload")) {
            int nPreload = options.getInteger("mp4-preload");
            setParam(833, nPreload);
            Logger.i(TAG, "setAVOptions mp4 preload: " + nPreload);
        }
        if (options.containsKey("sdk-id")) {
            String deviceId = options.getString("sdk-id");
            // Uses mAppContext, which init sets and release clears. commit writes the preference
            // synchronously.
            SharedPreferences prefs = mAppContext.getSharedPreferences("qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("deviceId", deviceId);
            edit.commit();
            Logger.i(TAG, "setAVOptions sdk id: " + deviceId);
        }
        // These four flags are recomputed on every call with default 0, so a later setAVOptions
        // without these keys turns them off, unlike the other keys, which keep their earlier
        // values.
        mIsVideoDataCallback = (options.getInteger("video-data-callback", 0) == 1);
        mIsAudioDataCallback = (options.getInteger("audio-data-callback", 0) == 1);
        mIsVideoRenderExternal = (options.getInteger("video-render-external", 0) == 1);
        mIsAudioRenderExternal = (options.getInteger("audio-render-external", 0) == 1);
        Logger.i(TAG, "setAVOptions [v_callback, a_callback, v_render, a_render]: " + mIsVideoDataCallback
                + ", " + mIsAudioDataCallback + ", " + mIsVideoRenderExternal + ", " + mIsAudioRenderExternal);
    }

    /**
     * Listeners are stored as given; release clears them, and the posted callbacks read them on
     * the main looper.
     */
    public void setOnPreparedListener(PLOnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(PLOnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoFrameListener(PLOnVideoFrameListener listener) {
        mOnVideoFrameListener = listener;
    }

    public void setOnAudioFrameListener(PLOnAudioFrameListener listener) {
        mOnAudioFrameListener = listener;
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
        mOnImageCapturedListener = listener;
    }

    private void init(Context context, boolean enableAnal) {
        Logger.i(TAG, "init: 2.3.3, QPlayer-v1.1.0.88, 16842840");
        // The flag is passed to nativeInit here and again when onError creates a new native
        // player.
        mEnableAnal = enableAnal;
        // The application context is kept rather than the caller's context, so the player does not
        // hold a shorter-lived context.
        mAppContext = context.getApplicationContext();
        mLibPath = context.getFilesDir().getAbsolutePath();
        // Strips the last path segment and appends "/lib/", so a files directory of "/x/y/files"
        // gives "/x/y/lib/".
        mLibPath = mLibPath.substring(0, mLibPath.lastIndexOf('/'));
        mLibPath += "/lib/";
        // Native code gets a weak reference, so its callbacks do not keep the player alive; each
        // static callback returns when the reference is cleared.
        mNativeContext = nativeInit(
                new WeakReference<MediaPlayer>(this), mLibPath,
                mIsHardwareDecode ? 16777216 : 0,
                mEnableAnal);

        mAudioRender = new AudioRender(mAppContext, this);

        mNetworkName = getNetworkName();
        recordBasicInfo();
        // IDLE is set before the version check, so a mismatch still leaves a usable player and
        // only posts -9527.
        mPlayerState = PlayerState.IDLE;

        // The native build number is compared with the constant also printed in the init log.
        int buildVersion = getParam(272, 0);
        if (16842840 != buildVersion) {
            Logger.i(TAG, "qplayer version: " + buildVersion);
            onError(-9527, null);
            return;
        }

        Logger.i(TAG, "init done: " + mNativeContext);
    }

    private int getParam(int option, int arg) {
        // Thin wrappers over nativeGetParam and nativeSetParam; the long and String overloads pass
        // 0 as the int argument and the value as the object, so a long is boxed to Long.
        return nativeGetParam(mNativeContext, option, arg, null);
    }

    private void setParam(int option, int arg) {
        nativeSetParam(mNativeContext, option, arg, null);
    }

    private void setParam(int option, long arg) {
        nativeSetParam(mNativeContext, option, 0, arg);
    }

    private void setParam(int option, String arg) {
        nativeSetParam(mNativeContext, option, 0, arg);
    }

    private static void videoDataFromNative(
            Object mediaPlayerObj, byte[] byteArray, int size, long timestamp, int flag) {
        // The reference holds the player weakly; a collected player means the frame is dropped.
        MediaPlayer mediaPlayer = (MediaPlayer) ((WeakReference<?>) mediaPlayerObj).get();
        if (mediaPlayer == null) {
            return;
        }

        // flag 16 marks a captured image rather than a video frame
        if (flag == 16) {
            mediaPlayer.onImageCaptured(byteArray);
            Logger.i(TAG, "captureImage -");
        } else {
            // Width and height come from the last size event, so they are 0 if no size event has
            // arrived. The listener is called directly, not through mHandler.
            mediaPlayer.onVideoFrameAvailable(
                    byteArray, size, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), flag, timestamp);
        }
    }

    private static void audioDataFromNative(
            Object mediaPlayerObj, byte[] byteArray, int size, long timestamp) {
        MediaPlayer mediaPlayer = (MediaPlayer) ((WeakReference<?>) mediaPlayerObj).get();
        if (mediaPlayer == null) {
            return;
        }

        // PCM goes to the AudioTrack only when one is open; the listener is then told 16 bits per
        // sample, matching the PCM 16-bit encoding of openTrack.
        if (mediaPlayer.mAudioRender.getAudioTrack() != null) {
            mediaPlayer.mAudioRender.writeData(byteArray, size);
        }
        // Called directly on the thread native code uses, not posted to the main looper.
        mediaPlayer.onAudioFrameAvailable(
                byteArray, size, mediaPlayer.getAudioSampleRate(), mediaPlayer.getAudioChannels(), 16, timestamp);
    }

    private static void postEventFromNative(
            Object mediaPlayerObj, int nEventId, int nEventData, int nEventData2, Object sMsg) {
        MediaPlayer mediaPlayer = (MediaPlayer) ((WeakReference<?>) mediaPlayerObj).get();
        Logger.i(TAG, "postEventFromNative: " + Integer.toHexString(nEventId) + ", " + nEventData + ", " + nEventData2 + ", " + sMsg);

        // Created here when no prepareAsync has run yet, so the timing events below always have an
        // object to write into, even for a collected player.
        if (mResponseInfo == null) {
            mResponseInfo = new ResponseInfo();
        }

        if (mediaPlayer == null) {
            return;
        }

        // Maps each native event id to a ResponseInfo timing, a state change through
        // setPlayerState, or an info or error code delivered through the posted helpers.
        switch (nEventId) {
        case 285212673:
            mResponseInfo.setConnectStart(nEventData);
            break;
        case 285212674:
        case 285212752:
        case 285212753:
        case 285278210:
        case 285278215:
        case 285278216:
            // Outside PREPARING these failures move the player to RECONNECTING, which later
            // render-start events turn into PLAYING_CACHE; they are always reported as error -3.
            if (mediaPlayer.mPlayerState != PlayerState.PREPARING) {
                mediaPlayer.setPlayerState(PlayerState.RECONNECTING);
            }
            mediaPlayer.onError(-3, sMsg);
            break;
        case 285212675:
            mResponseInfo.setConnectSuccess(nEventData);
            // Connect time is success minus start; a start of 100 and a success of 160 give 60.
            mResponseInfo.setConnectTime(mResponseInfo.getConnectSuccess() - mResponseInfo.getConnectStart());
            mediaPlayer.onInfo(mediaPlayer, 200, nEventData, sMsg);
            break;
        case 285212676:
            mResponseInfo.setDnsStart(nEventData);
            break;
        case 285212677:
            // This event and the next one record the same DNS fields: done time, IP from the
            // message, and done minus start.
            mResponseInfo.setDnsDone(nEventData);
            if (sMsg != null) {
                mResponseInfo.setIp(sMsg.toString());
            }
            mResponseInfo.setDnsTime(mResponseInfo.getDnsDone() - mResponseInfo.getDnsStart());
            break;
        case 285212678:
            mResponseInfo.setDnsDone(nEventData);
            if (sMsg != null) {
                mResponseInfo.setIp(sMsg.toString());
            }
            mResponseInfo.setDnsTime(mResponseInfo.getDnsDone() - mResponseInfo.getDnsStart());
            break;
        case 285212688:
            mResponseInfo.setGetHeadData(nEventData);
            // Response time is measured from connect start, not from connect success.
            mResponseInfo.setResponseTime(mResponseInfo.getGetHeadData() - mResponseInfo.getConnectStart());
            break;
        case 285212707:
            mResponseInfo.setResponseCode(nEventData);
            break;
        case 285212754:
        case 285278211:
        case 285278217:
            mediaPlayer.onInfo(mediaPlayer, 200, nEventData, sMsg);
            break;
        case 285212768:
            if (mediaPlayer.mPlayerState != PlayerState.DESTROYED) {
                mediaPlayer.onBufferingUpdate(100);
            }
            break;
        case 285212769:
            // Received bytes are estimated from the content size and the percentage, so a size of
            // 2000000 at 25 percent gives 500000; the size comes from a separate event, so an
            // earlier percentage event uses the older value.
            mResponseInfo.setReceiveBytes(mResponseInfo.getContentSize() * nEventData / 100);
            if (mediaPlayer.mPlayerState != PlayerState.DESTROYED) {
                mediaPlayer.onBufferingUpdate(nEventData);
            }
            break;
        case 285212770:
            mResponseInfo.setContentSize(nEventData);
            break;
        case 285212771:
            // Builds the size from the binary digits of nEventData2, the high 32 bits, followed by
            // the 32 digits of nEventData, the low 32 bits, parsed as one base-2 number, so the
            // value is not limited to the int range.
            mediaPlayer.mHttpBufferSize = new BigInteger(
                    Integer.toBinaryString(nEventData2) +
                    String.format("%32s", Integer.toBinaryString(nEventData)).replace(' ', '0'), 2);
            Logger.i(TAG, "http buffer size = " + mediaPlayer.mHttpBufferSize.toString());
            break;
        case 285212772:
            if (sMsg != null) {
                mResponseInfo.setContentType(sMsg.toString());
            }
            break;
        case 285212773:
            mResponseInfo.setSendBytes(nEventData);
            break;
        case 285278214:
            try {
                // On a parse failure the exception is thrown before the assignment, so the earlier
                // metadata is kept and info 340 is not posted.
                mediaPlayer.mMetadata = new JSONObject((String) sMsg);
                Logger.i(TAG, "length = " + mediaPlayer.mMetadata.length());

                mediaPlayer.onInfo(
                        mediaPlayer, 340, 0, sMsg);
            } catch (JSONException e) {
                Logger.e(TAG, "JsonException when parsing metadata");
            }
            break;
        case 285343745:
            mResponseInfo.setFirstByteDone(nEventData);
            // First packet time is counted from connect success.
            mResponseInfo.setFirstPacketTime(mResponseInfo.getFirstByteDone() - mResponseInfo.getConnectSuccess());
            break;
        case 285343747:
            mResponseInfo.setSslStart(nEventData);
            break;
        case 285343749:
            mResponseInfo.setSslDone(nEventData);
            mResponseInfo.setSslTime(mResponseInfo.getSslDone() - mResponseInfo.getSslStart());
            break;
        case 335544321:
            // ERROR is posted first, so that the fallback reopen in onError leaves it PREPARING.
            mediaPlayer.setPlayerState(PlayerState.ERROR);
            mediaPlayer.onError(-2003, sMsg);
            break;
        case 353370113:
            // Reported once per open, with the milliseconds since prepareAsync or the last seek as
            // extra.
            if (!mediaPlayer.mIsFirstAudioRendered) {
                mediaPlayer.mIsFirstAudioRendered = true;
                mediaPlayer.onInfo(mediaPlayer, 10002, (int)(System.currentTimeMillis() - mediaPlayer.mStartTimestampMs), sMsg);
            }
            break;
        case 353370115:
            // Only positive rates and channel counts open a track. The || stops after a failing
            // openTrack, so the track is only queried after a return of 0, when it is non-null;
            // either failure becomes error -4410.
            if (nEventData > 0 && nEventData2 > 0) {
                mediaPlayer.mAudioSampleRate = nEventData;
                mediaPlayer.mAudioChannels = nEventData2;
                int nResult = mediaPlayer.mAudioRender.openTrack(nEventData, nEventData2);
                if (nResult != 0 || mediaPlayer.mAudioRender.getAudioTrack().getState() == AudioTrack.STATE_UNINITIALIZED) {
                    mediaPlayer.onError(-4410, sMsg);
                }
            }
            break;
        case 353370116:
            // Info 10005 also drives the seek handshake and the extra 702 in onInfo. The state
            // read here is the one on the caller's side; the change itself is posted.
            mediaPlayer.onInfo(mediaPlayer, 10005, nEventData, sMsg);
            if (mediaPlayer.mPlayerState == PlayerState.RECONNECTING) {
                mediaPlayer.setPlayerState(PlayerState.PLAYING_CACHE);
            } else {
                mediaPlayer.setPlayerState(PlayerState.PLAYING);
            }
            break;
        case 354418689:
            if (!mediaPlayer.mIsFirstVideoRendered) {
                mediaPlayer.mIsFirstVideoRendered = true;
                mediaPlayer.onInfo(mediaPlayer, 3, (int)(System.currentTimeMillis() - mediaPlayer.mStartTimestampMs), sMsg);
            }
            break;
        case 354418691:
            // Only positive dimensions are stored and reported.
            if (nEventData > 0 && nEventData2 > 0) {
                mediaPlayer.mVideoWidth = nEventData;
                mediaPlayer.mVideoHeight = nEventData2;
                mediaPlayer.onVideoSizeChanged(nEventData, nEventData2);
            }
            break;
        case 354418692:
            mediaPlayer.onInfo(mediaPlayer, 10004, nEventData, sMsg);
            if (mediaPlayer.mPlayerState == PlayerState.RECONNECTING) {
                mediaPlayer.setPlayerState(PlayerState.PLAYING_CACHE);
            } else {
                mediaPlayer.setPlayerState(PlayerState.PLAYING);
            }
            break;
        case 354418693:
            mediaPlayer.onInfo(mediaPlayer, 10001, nEventData, sMsg);
            break;
        case 369098753:
            mediaPlayer.onPrepared();
            break;
        case 369098754:
            // With retries left and the connect-failure code, the state stays PREPARING and the
            // flag is set, so onError's -2 leads runPendingTasks to reopen. With retries at 0 and
            // the same code, the flag is still set but the state becomes ERROR, and
            // runPendingTasks then replays the queue instead.
            if (mediaPlayer.mCurrentOpenRetryTimes <= 0 || nEventData != -2147483632) {
                mediaPlayer.mIsOpenConnectFailed = false;
                mediaPlayer.setPlayerState(PlayerState.ERROR);
            }

            if (nEventData == -2147483632) {
                mediaPlayer.mIsOpenConnectFailed = true;
            }
            mediaPlayer.onError(-2, sMsg);
            break;
        case 369098757:
            // Only marks the native seek as done; the seek-complete listener is called on the next
            // 10005 info.
            mediaPlayer.onSeekComplete();
            break;
        case 369098758:
            // -4 makes seeking available again in onError, so the following onSeekFailed does not
            // lead to a seek-complete callback.
            mediaPlayer.setPlayerState(PlayerState.ERROR);
            mediaPlayer.onError(-4, sMsg);
            mediaPlayer.onSeekFailed();
            break;
        case 369098759:
            // Data 0 is the end of playback and data 1 becomes info 1345; any other value is
            // ignored.
            switch (nEventData)
            {
            case 0:
                mediaPlayer.setPlayerState(PlayerState.COMPLETED);
                mediaPlayer.onCompletion(mediaPlayer);
                break;
            case 1:
                mediaPlayer.onInfo(mediaPlayer, 1345, 0, sMsg);
                break;
            }
            break;
        case 369098765:
            // The only place PAUSED is set; pause itself does not set it.
            mediaPlayer.setPlayerState(PlayerState.PAUSED);
            mediaPlayer.onInfo(mediaPlayer, 30008, 0, null);
            break;
        case 369098769:
            mediaPlayer.onInfo(mediaPlayer, 8088, nEventData, sMsg);
            break;
        case 369098785:
            mediaPlayer.onInfo(mediaPlayer, 901, 0, sMsg);
            break;
        case 369098786:
            // Errors of this event are dropped once the player is destroyed.
            if (mediaPlayer.mPlayerState != PlayerState.DESTROYED) {
                mediaPlayer.onError(-5, sMsg);
            }
            break;
        case 402653187:
            mediaPlayer.onInfo(mediaPlayer, 10003, nEventData, sMsg);
            break;
        case 402653188:
            // Each of these stats events stores its value for the matching getter before posting
            // its info.
            mediaPlayer.mVideoFps = nEventData;
            mediaPlayer.onInfo(mediaPlayer, 20002, nEventData, sMsg);
            break;
        case 402653189:
            mediaPlayer.mAudioFps = nEventData;
            mediaPlayer.onInfo(mediaPlayer, 20004, nEventData, sMsg);
            break;
        case 402653190:
            mediaPlayer.mVideoBitrate = nEventData;
            mediaPlayer.onInfo(mediaPlayer, 20001, nEventData, sMsg);
            break;
        case 402653191:
            mediaPlayer.mAudioBitrate = nEventData;
            mediaPlayer.onInfo(mediaPlayer, 20003, nEventData, sMsg);
            break;
        case 402653206:
            // Starts the buffering timer used by the buffering-end event.
            mediaPlayer.setPlayerState(PlayerState.BUFFERING);
            mediaPlayer.mBufferingStartTime = System.currentTimeMillis();
            mediaPlayer.onInfo(mediaPlayer, 701, nEventData, sMsg);
            break;
        case 402653207:
            mediaPlayer.setPlayerState(PlayerState.PLAYING);
            // Buffering time is now minus the start; onInfo returns before calling the listener
            // for 702, so listeners instead get a 702 with extra 0 when the next 10005 arrives.
            int bufferTime = (int)(System.currentTimeMillis() - mediaPlayer.mBufferingStartTime);
            mediaPlayer.onInfo(mediaPlayer, 702, bufferTime, sMsg);
            break;
        default:
            break;
        }
    }

    /**
     * mResponseInfo is static and stays null until a prepareAsync or native event on any instance
     * has created it, and until then this returns null.
     */
    public String getResponseInfo() {
        return mResponseInfo == null ? null : mResponseInfo.toString();
    }

    private String getNetworkName() {
        String netType = Util.netType(mAppContext);
        // An empty, "Unknown" or "None" network type gives null; otherwise the first element of
        // the Wi-Fi or phone info is the name.
        if (netType.equals("Unknown") || netType.equals("None") || netType.isEmpty()) {
            return null;
        }

        if (Util.netType(mAppContext).equals("WIFI")) {
            return Util.getWifiInfo(mAppContext)[0];
        } else {
            return Util.getPhoneInfo(mAppContext)[0];
        }
    }

    private void recordBasicInfo() {
        // replaceNull is applied to each value before it is sent as a string parameter.
        String deviceId = Util.replaceNull(Util.getDeviceId(mAppContext));
        String appName = Util.replaceNull(Util.appName(mAppContext));
        String appVer = Util.replaceNull(Util.appVersion(mAppContext));
        setParam(553648131, deviceId);

        setParam(553648132, "2.3.3");
        setParam(553648130, appName);
        setParam(553648129, appVer);
    }

    private void recordNetworkInfo() {
        String netType = Util.netType(mAppContext);
        String wifiName = null;
        String carrier = null;
        int rssi = 0;
        int cellPDBM = 0;

        // Three cases: "WIFI", "None", and every other type, including "Unknown", treated as
        // mobile.
        boolean isWifiConnected = netType.equals("WIFI");
        boolean isNotConnected = netType.equals("None");

        if (isWifiConnected) {
            // is WIFI network
            String[] wifiInfo = Util.getWifiInfo(mAppContext);
            if (wifiInfo != null && wifiInfo.length >= 2) {
                wifiName = wifiInfo[0];
                // The signal value is parsed only when it is numeric, so Wi-Fi info of {"net",
                // "-55"} gives rssi -55, while a non-numeric value leaves 0.
                if(Util.isNumber(wifiInfo[1])) {
                    rssi = Integer.parseInt(wifiInfo[1]);
                }
            }
        } else if (!isNotConnected) {
            // mobile network
            String[] phoneInfo = Util.getPhoneInfo(mAppContext);
            if (phoneInfo != null && phoneInfo.length >= 2) {
                carrier = phoneInfo[0];
                if(Util.isNumber(phoneInfo[1])) {
                    cellPDBM = Integer.parseInt(phoneInfo[1]);
                }
            }
        }

        // All five values are sent even when not connected, with missing strings passed through
        // replaceNull and numbers left at 0.
        setParam(536870913, Util.replaceNull(netType));
        setParam(536870914, Util.replaceNull(carrier));
        setParam(536870915, Util.replaceNull(wifiName));
        setParam(536870916, rssi);
        setParam(536870917, cellPDBM);
        Logger.i(TAG, "network info: " + netType + ", " + carrier + ", " + wifiName + ", " + rssi + ", " + cellPDBM);
    }

    private boolean isPending(String tag) {
        // A replayed task calls its own public method, which reaches here with the same tag; the
        // first such check marks the task invoked and lets the call run instead of queuing it
        // again. A second call with that tag during the same task falls through to the normal
        // rule.
        if (mCurrentTask != null && mCurrentTask.tag.equals(tag) && !mCurrentTask.isInvoked) {
            mCurrentTask.isInvoked = true;
            return false;
        }

        Logger.i(TAG, "player state=: " + mPlayerState + ", isRunningPending=" + mIsRunningPendingTasks);
        // Otherwise calls are queued while preparing or while the queue is replaying, so calls
        // made during replay keep their order behind the tasks still queued.
        return mPlayerState == PlayerState.PREPARING || mIsRunningPendingTasks;
    }

    private void runPendingTasks(boolean isOnError) {
        // Only an error coming from a failed connection, with retries left, reopens. For example,
        // with 2 retries the first failure leaves 1, and the next successful prepare refills the
        // count.
        if (isOnError && mIsOpenConnectFailed && mCurrentOpenRetryTimes > 0) {
            --mCurrentOpenRetryTimes;
            Logger.i(TAG, "reconnect on open failed, " + mCurrentOpenRetryTimes + " times left");
            // The failed open left the state PREPARING, in which isPending would only queue this.
            mPlayerState = PlayerState.IDLE;
            prepareAsync();
        } else {
            while (!mPendingTasks.isEmpty()) {
                // Set on every pass so that calls made from inside a replayed task are queued
                // behind the rest.
                mIsRunningPendingTasks = true;
                mCurrentTask = mPendingTasks.poll();
                if (mCurrentTask == null) {
                    continue;
                }
                // Runs the task; its isPending check lets it execute because it is mCurrentTask.
                mCurrentTask.runnable.run();

                // A replayed prepareAsync sets PREPARING again, so the remaining tasks stay queued
                // for the next onPrepared.
                if (mCurrentTask.tag.equals("prepareAsync")) {
                    // Stop run pending task because of callback from native code
                    mIsRunningPendingTasks = false;
                    break;
                }
            }
            // The flag is cleared once the queue is drained; after the break above it has already
            // been cleared.
            if (mPendingTasks.isEmpty()) {
                mIsRunningPendingTasks = false;
            }
        }
    }

    private void onPrepared() {
        // Set directly rather than through setPlayerState, so isPending stops queuing before the
        // posted replay below runs.
        mPlayerState = PlayerState.PREPARED;
        mIsOpenConnectFailed = false;
        // A successful open refills the reopen countdown and clears the connection-failure flag.
        mCurrentOpenRetryTimes = mOpenRetryTimes;

        recordNetworkInfo();
        final int preparedTime = (int)(System.currentTimeMillis() - mStartTimestampMs);
        Logger.i(TAG, "onPrepared: " + preparedTime + " ms");

        // Volume and seek mode set before or during prepare are applied again now that the native
        // player is open.
        if (mVolume >= 0) {
            setParam(257, mVolume);
        }
        if (mSeekMode != -1) {
            setParam(285212705, mSeekMode);
        }
        // On the main looper the prepared listener is called first, then the queue is replayed, so
        // the listener sees the prepared state before any queued start runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(preparedTime);
                }
                runPendingTasks(false);
            }
        });
    }

    private void onInfo(final MediaPlayer mp, final int what, final int extra, final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // Completes the seek handshake: only a 10005 arriving after the native
                    // seek-complete event, while a seek is in flight, makes seeking available
                    // again and calls the seek-complete listener.
                    if (what == 10005 && !mIsReadyToSeek && mIsInnerSeekComplete) {
                        mIsReadyToSeek = true;
                        mIsInnerSeekComplete = false;
                        Logger.i(TAG, "seekcomplete");
                        if (mOnSeekCompleteListener != null) {
                            mOnSeekCompleteListener.onSeekComplete();
                        }
                    }
                    if (what == 701) {
                        mIsBufferingStart = true;
                    }
                    // 702 infos stop here, so the listener never receives the buffering end from
                    // postEventFromNative.
                    if (what == 702) {
                        return;
                    }
                    // The first 10005 after a 701 sends the listener a 702 with extra 0 before the
                    // 10005 itself.
                    if (what == 10005) {
                        if (mIsBufferingStart && mOnInfoListener != null && mPlayerState != PlayerState.DESTROYED) {
                            Logger.i(TAG, "onInfo: " + what + ", " + extra + ", " + obj);
                            mIsBufferingStart = false;
                            mOnInfoListener.onInfo(702, 0, 0);
                        }
                    }
                    // Every other info reaches the listener unless the player is destroyed.
                    if (mOnInfoListener != null && mPlayerState != PlayerState.DESTROYED) {
                        Logger.i(TAG, "onInfo: " + what + ", " + extra + ", " + obj);
                        mOnInfoListener.onInfo(what, extra, obj);
                    }
                }
            }
        });
    }

    private void onCompletion(final MediaPlayer mp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Completion is dropped once the player is destroyed.
                if (mOnCompletionListener != null && mPlayerState != PlayerState.DESTROYED) {
                    mOnCompletionListener.onCompletion();
                }
            }
        });
    }

    /**
     * Runs on the main looper. A -4 seek error re-enables seeking. -2003 never reaches the
     * listener. Unless the player is destroyed or completed, the native player is torn down,
     * recreated with decode flag 0, given the stored options again, and reopened. After a -2 from
     * an open that failed to connect, runPendingTasks(true) reopens it while retries remain.
     */
    private void onError(final int errorCode, final Object sMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.e(TAG, "onError: " + errorCode);
                switch (errorCode) {
                // A failed seek ends the seek in flight, so seekTo is accepted again.
                case -4:
                    mIsReadyToSeek = true;
                    mIsInnerSeekComplete = false;
                    break;
                default:
                }
                if (errorCode == -2003) {
                    Logger.i(TAG, "Hard Decode failed State: " + mPlayerState);

                    // The fallback is skipped after stop or release.
                    if (mPlayerState == PlayerState.DESTROYED || mPlayerState == PlayerState.COMPLETED) {
                        return;
                    }
                    // re-create the native player without hardware decoding
                    Logger.i(TAG, "uninit player");
                    nativeUninit(mNativeContext);
                    Logger.i(TAG, "reinit player");
                    mNativeContext = nativeInit(
                            new WeakReference<MediaPlayer>(MediaPlayer.this), mLibPath, 0, mEnableAnal);
                    // If no options were ever stored, setAVOptions only logs. The error state
                    // posted beforehand means prepareAsync is normally not queued here.
                    setAVOptions(mAVOptions);
                    prepareAsync();
                    Logger.i(TAG, "finish prepareAsync");
                    return;
                }
                // The listener is called only when the player is not destroyed, and before any
                // reopen below.
                if (mOnErrorListener != null && mPlayerState != PlayerState.DESTROYED) {
                    mOnErrorListener.onError(errorCode, sMsg);
                }
                // runPendingTasks then chooses between a reopen and replaying the queue, based on
                // the remaining retry count.
                if (errorCode == -2 && mIsOpenConnectFailed) {
                    runPendingTasks(true);
                }
            }
        });
    }

    private void onBufferingUpdate(final int percent) {
        // Called from the native callback thread; only the listener call is posted to the main
        // looper.
        Logger.i(TAG, "onBufferingUpdate: " + percent);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnBufferingUpdateListener != null && mPlayerState != PlayerState.DESTROYED) {
                    mOnBufferingUpdateListener.onBufferingUpdate(percent);
                }
            }
        });
    }

    private void onVideoSizeChanged(final int width, final int height) {
        Logger.i(TAG, "onVideoSizeChanged");
        // The native parameter is sent right away, before the size reaches the listener on the
        // main looper.
        setParam(256, 0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
                }
            }
        });
    }

    private void onSeekComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "onSeekComplete");
                // Only marks the native seek as done; the listener is called later, by onInfo on
                // the next 10005.
                mIsInnerSeekComplete = true;
            }
        });
    }

    private void onSeekFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "onSeekFailed");
                // Marks the handshake as done, but the -4 handled first has already made seeking
                // available, so no seek-complete callback follows.
                mIsInnerSeekComplete = true;
            }
        });
    }

    private void onVideoFrameAvailable(
            byte[] videoFrame, int videoFrameSize, int width, int height, int pixelFormat, long timestamp) {
        // map the native pixel format to the listener's frame format
        switch (pixelFormat) {
        case 0:
            pixelFormat = 0;
            break;
        case 32:
            pixelFormat = 2;
            break;
        default:
            pixelFormat = -1;
            break;
        }
        // Frame callbacks run on the thread native code calls from, not on the main looper.
        if (mOnVideoFrameListener == null) {
            return;
        }
        mOnVideoFrameListener.onVideoFrameAvailable(
                videoFrame, videoFrameSize, width, height, pixelFormat, timestamp);
    }

    private void onAudioFrameAvailable(
            byte[] audioFrame, int audioFrameSize, int sampleRate, int nbChannels, int bitsPerSample, long timestamp) {
        if (mOnAudioFrameListener == null) {
            return;
        }
        mOnAudioFrameListener.onAudioFrameAvailable(
                audioFrame, audioFrameSize, sampleRate, nbChannels, bitsPerSample, timestamp);
    }

    private void onImageCaptured(byte[] imageBuffer) {
        if (mOnImageCapturedListener == null) {
            return;
        }
        // Called directly on the thread of videoDataFromNative, not on the main looper.
        mOnImageCapturedListener.onImageCaptured(imageBuffer);
    }

    /**
     * A deferred public call: runnable calls the method again with its original arguments, tag
     * names the method for isPending, and isInvoked lets that one call run instead of being queued
     * again.
     */
    private class PlayerTask {

        private Runnable runnable;
        private String tag;
        private boolean isInvoked = false;

        PlayerTask(Runnable runnable, String tag) {
            this.runnable = runnable;
            this.tag = tag;
        }
    }

    /**
     * Plays the PCM that audioDataFromNative receives through one AudioTrack, which openTrack
     * creates for each audio format event and closeTrack releases.
     */
    private class AudioRender {

        private AudioTrack mAudioTrack;
        private MediaPlayer mPlayer;
        private int mOffset = 0;

        AudioRender(Context context, MediaPlayer mediaPlayer) {
            mPlayer = mediaPlayer;
            mAudioTrack = null;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The Bluetooth A2DP check happens once, when the renderer is created.
            if (am != null && (am.isBluetoothA2dpOn())) {
                mOffset = 250;
            }
        }

        int openTrack(int sampleRate, int nbChannels) {
            // A new format replaces the current track, so at most one track exists at a time.
            if (mAudioTrack != null) {
                closeTrack();
            }

            // Any channel count other than 1 plays as stereo.
            int nChannelConfig;
            if (nbChannels == 1) {
                nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            } else {
                nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            int nMinBufSize = AudioTrack.getMinBufferSize(
                    sampleRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // An unsupported format returns -1, which postEventFromNative reports as error -4410.
            if (nMinBufSize == AudioTrack.ERROR_BAD_VALUE || nMinBufSize == AudioTrack.ERROR) {
                return -1;
            }
            // Twice the minimum size, but at least 8 KiB: a minimum of 3528 gives 7056, raised to
            // 8192, while 7680 gives 15360.
            nMinBufSize = nMinBufSize * 2;
            if (nMinBufSize < 8 * 1024) {
                nMinBufSize = 8 * 1024;
            }
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    nChannelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    nMinBufSize,
                    AudioTrack.MODE_STREAM);

            // Buffer bytes times 1000 divided by rate times channels, with the top bit set on the
            // value. For example, 8192 bytes at 44100 Hz stereo give 8192000 / 88200 = 92 in
            // integer division.
            int delay = (nMinBufSize * 1000 / (sampleRate * nbChannels)) | 0x80000000;
            mPlayer.setParam(285212704, delay);
            // Only an initialized track is started, yet 0 is returned either way; the caller
            // checks the track state itself.
            if (mAudioTrack != null &&
                    mAudioTrack.getState() ==
                    AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.play();
            }
            return 0;
        }

        void writeData(byte[] audioData, long nSize) {
            if (mAudioTrack != null && nSize > 0) {
                // The long size is cast to int; in stream mode this write overload blocks until
                // the data is queued.
                mAudioTrack.write(audioData, 0, (int)nSize);
            }
        }

        void closeTrack() {
            if (mAudioTrack != null) {
                // Only an initialized track can be stopped, but any track is released.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
                // The field is cleared so that getAudioTrack returns null and audioDataFromNative
                // stops writing.
                mAudioTrack = null;
            }
        }

        AudioTrack getAudioTrack() {
            return mAudioTrack;
        }
    }

    /**
     * Returns the native handle stored in mNativeContext; the object is the weak reference that
     * the static callbacks receive.
     */
    private native long nativeInit(
            Object mediaPlayerObj, String libPath, int flag, boolean anal);

    private native int nativeUninit(long nativeContext);

    private native int nativeSetView(
            long nativeContext, Object obj);

    private native int nativeOpen(long nativeContext, String path, int flag);

    private native int nativePlay(long nativeContext);

    private native int nativePause(long nativeContext);

    private native int nativeStop(long nativeContext);

    private native long nativeGetPos(long nativeContext);

    private native int nativeSetPos(long nativeContext, long pos);

    private native long nativeGetDuration(long nativeContext);

    private native int nativeGetParam(
            long nativeContext, int option, int arg, Object obj);

    /**
     * The object argument carries long, String and array values; the int argument carries int
     * values.
     */
    private native int nativeSetParam(
            long nativeContext, int option, int arg, Object obj);

    private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity-change broadcasts are handled.
            if (!ACTION_NET.equals(intent.getAction())) {
                return;
            }

            String extraInfo = intent.getStringExtra("extraInfo");
            // Network info is sent again only when the name changes, so "A" then "B" sends it once
            // and "B" again does not; a null extra clears the stored name without sending
            // anything, so the next non-null name always sends.
            if (extraInfo != null && !extraInfo.equals(mNetworkName)) {
                Logger.i(TAG, "onNetworkChanged !");
                recordNetworkInfo();
                // After the new network info, the native side is told about the network change.
                setParam(536870912, 0);
            }
            mNetworkName = extraInfo;
        }
    };
}
