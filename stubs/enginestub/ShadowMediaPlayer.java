/*
 * Stand-in for the native engine libQPlayer, which can't be had here: a Robolectric shadow whose
 * methods replace MediaPlayer's native ones (robolectric.properties names it). It is not a real
 * decoder or renderer: it opens PCM WAV and YUV4MPEG2 4:2:0 files (see Media), local or fetched
 * over http:// with the JDK's HTTP client, plays them in real time on a thread of its own and calls
 * back into MediaPlayer as the engine does. It keeps every param that reaches it, so that a test
 * can read it.
 */
package enginestub;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer {
    /** The build number that nativeGetParam(272) answers; MediaPlayer.init checks it. */
    public static int sBuildNumber = 16842840;

    static final int OPEN_CONNECT_FAILED = -2147483632;
    static final int OPEN_FAILED = -2147483647;

    private static final HttpClient sHttp = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    private static final AtomicLong sNextContext = new AtomicLong(1);
    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();

    private Engine mEngine;

    @Resetter
    public static void reset() {
        for (Engine engine : sEngines.values()) {
            engine.close();
        }
        sEngines.clear();
    }

    /**
     * Robolectric runs this empty body in place of MediaPlayer's static initializer, so nothing
     * that initializer does happens while this shadow is in use.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeInit(Object mediaPlayerObj, String libPath, int flag, boolean anal) {
        long context = sNextContext.getAndIncrement();
        mEngine = new Engine(mediaPlayerObj, flag);
        sEngines.put(context, mEngine);
        return context;
    }

    @Implementation
    protected int nativeUninit(long nativeContext) {
        Engine engine = sEngines.remove(nativeContext);
        if (engine == null) {
            return -1;
        }
        engine.close();
        return 0;
    }

    @Implementation
    protected int nativeSetView(long nativeContext, Object obj) {
        return nativeSetParam(nativeContext, 0, 0, obj);
    }

    @Implementation
    protected int nativeOpen(long nativeContext, String path, int flag) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? -1 : engine.open(path);
    }

    @Implementation
    protected int nativePlay(long nativeContext) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? -1 : engine.play();
    }

    @Implementation
    protected int nativePause(long nativeContext) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? -1 : engine.pause();
    }

    @Implementation
    protected int nativeStop(long nativeContext) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? -1 : engine.stop();
    }

    @Implementation
    protected long nativeGetPos(long nativeContext) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? 0 : engine.position();
    }

    @Implementation
    protected int nativeSetPos(long nativeContext, long pos) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? -1 : engine.setPosition(pos);
    }

    @Implementation
    protected long nativeGetDuration(long nativeContext) {
        Engine engine = sEngines.get(nativeContext);
        return engine == null ? 0 : engine.duration();
    }

    @Implementation
    protected int nativeGetParam(long nativeContext, int option, int arg, Object obj) {
        Engine engine = sEngines.get(nativeContext);
        if (engine == null) {
            return -1;
        }
        switch (option) {
        case 272:
            return sBuildNumber;
        case 285212787:
            return (int) engine.mLastAudioMs;
        case 285212788:
            return (int) engine.mLastVideoMs;
        default:
            Object value = engine.mParams.get(option);
            return value instanceof Integer ? (Integer) value : 0;
        }
    }

    /** Option 0 holds the view that nativeSetView was given. */
    @Implementation
    protected int nativeSetParam(long nativeContext, int option, int arg, Object obj) {
        Engine engine = sEngines.get(nativeContext);
        if (engine == null) {
            return -1;
        }
        engine.mParams.put(option, obj != null ? obj : arg);
        if (option == 285213456) {
            engine.mCaptureAtMs = System.currentTimeMillis() + ((Number) obj).longValue();
        }
        return 0;
    }

    /** The value of a param as it reached the player's current engine, or null. */
    public Object param(int option) {
        return mEngine.mParams.get(option);
    }

    /** The flag that the player's current engine was created with. */
    public int initFlag() {
        return mEngine.mFlag;
    }

    /** Sends an event to the player as the engine does. */
    public void postEvent(int eventId, int data, int data2, Object msg) {
        mEngine.post(eventId, data, data2, msg);
    }

    /** One native context: its params, the media it opened and its playback. */
    static class Engine {
        final Object mPlayer;
        final int mFlag;
        final long mInitMs = System.currentTimeMillis();
        final Map<Integer, Object> mParams = new ConcurrentHashMap<>();
        final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "engine stand-in");
            thread.setDaemon(true);
            return thread;
        });
        volatile long mLastAudioMs;
        volatile long mLastVideoMs;
        volatile long mCaptureAtMs = -1;

        // Guarded by this. mGeneration changes whenever playback stops or moves, so that a tick
        // scheduled before that does nothing; mOpens does the same for an open.
        private Media mMedia;
        private int mOpens;
        private int mGeneration;
        private boolean mPlaying;
        private long mPosMs;
        private long mAnchorMs;
        private int mNext;
        private int mFirstEvent;

        Engine(Object player, int flag) {
            mPlayer = player;
            mFlag = flag;
        }

        synchronized int open(final String path) {
            if (path == null || path.isEmpty()) {
                return -1;
            }
            final int open = ++mOpens;
            mGeneration++;
            mPlaying = false;
            mMedia = null;
            mThread.execute(() -> load(path, open));
            return 0;
        }

        private void load(String path, int open) {
            Media media;
            try {
                if (path.startsWith("http://")) {
                    media = Media.parse(fetch(URI.create(path)));
                } else {
                    media = Media.parse(Files.readAllBytes(
                            path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path)));
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                if (isOpen(open)) {
                    boolean refused = e instanceof ConnectException || e instanceof HttpConnectTimeoutException;
                    post(369098754, refused ? OPEN_CONNECT_FAILED : OPEN_FAILED, 0, e.toString());
                }
                return;
            }
            synchronized (this) {
                if (open != mOpens) {
                    return;
                }
                mMedia = media;
                Object start = mParams.get(285212706);
                moveTo(start instanceof Integer ? (Integer) start : 0);
                mFirstEvent = media.mVideo ? 354418689 : 353370113;
            }
            post(285278214, 0, 0, media.mTags.toString());
            if (media.mVideo) {
                post(354418691, media.mWidth, media.mHeight, null);
                post(402653188, media.mUnitsPerSecond, 0, null);
                post(402653190, media.mKbps, 0, null);
            } else {
                post(353370115, media.mSampleRate, media.mChannels, null);
                post(402653189, media.mUnitsPerSecond, 0, null);
                post(402653191, media.mKbps, 0, null);
            }
            post(285212768, 100, 0, null);
            post(369098753, 0, 0, null);
        }

        /** Sends the request lines of param 285213189, and the events of each step. */
        private byte[] fetch(URI uri) throws IOException, InterruptedException {
            post(285212676, elapsedMs(), 0, null);
            post(285212677, elapsedMs(), 0, InetAddress.getByName(uri.getHost()).getHostAddress());
            HttpRequest.Builder request = HttpRequest.newBuilder(uri);
            Object headers = mParams.get(285213189);
            if (headers instanceof String) {
                for (String line : ((String) headers).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            post(285212673, elapsedMs(), 0, null);
            HttpResponse<InputStream> response = sHttp.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            post(285212675, elapsedMs(), 0, null);
            post(285212707, response.statusCode(), 0, null);
            response.headers().firstValueAsLong("Content-Length").ifPresent(size -> post(285212770, (int) size, 0, null));
            response.headers().firstValue("Content-Type").ifPresent(type -> post(285212772, 0, 0, type));
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    throw new IOException("response " + response.statusCode());
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int first = body.read();
                if (first >= 0) {
                    post(285343745, elapsedMs(), 0, null);
                    data.write(first);
                    body.transferTo(data);
                }
                long read = data.size();
                post(285212771, (int) read, (int) (read >>> 32), null);
                return data.toByteArray();
            }
        }

        /** Event times are milliseconds since this context's nativeInit. */
        private int elapsedMs() {
            return (int) (System.currentTimeMillis() - mInitMs);
        }

        private synchronized boolean isOpen(int open) {
            return open == mOpens;
        }

        /** Without a hardware decoder, a hardware decode fails at once. */
        synchronized int play() {
            if (mMedia == null) {
                return -1;
            }
            if ((mFlag & 16777216) != 0) {
                mThread.execute(() -> post(335544321, 0, 0, "no hardware decoder"));
            } else if (!mPlaying) {
                if (mNext >= mMedia.mUnits.size()) {
                    moveTo(0);
                }
                mPlaying = true;
                mAnchorMs = System.currentTimeMillis();
                schedule(0);
            }
            return 0;
        }

        synchronized int pause() {
            mPosMs = position();
            mPlaying = false;
            mGeneration++;
            mThread.execute(() -> post(369098765, 0, 0, null));
            return 0;
        }

        synchronized int stop() {
            mPlaying = false;
            mGeneration++;
            moveTo(0);
            return 0;
        }

        synchronized long position() {
            if (!mPlaying) {
                return mPosMs;
            }
            return Math.min(mPosMs + System.currentTimeMillis() - mAnchorMs, mMedia.mDurationMs);
        }

        synchronized long duration() {
            return mMedia == null ? 0 : mMedia.mDurationMs;
        }

        synchronized int setPosition(long pos) {
            if (mMedia == null || pos < 0 || pos > mMedia.mDurationMs) {
                return -1;
            }
            moveTo(pos);
            mFirstEvent = mMedia.mVideo ? 354418692 : 353370116;
            mThread.execute(() -> post(369098757, 0, 0, null));
            if (mPlaying) {
                mAnchorMs = System.currentTimeMillis();
                schedule(0);
            }
            return 0;
        }

        private void moveTo(long pos) {
            mPosMs = Math.min(pos, mMedia.mDurationMs);
            mNext = mMedia.unitAt(mPosMs);
        }

        private void schedule(long delayMs) {
            final int generation = ++mGeneration;
            mThread.schedule(() -> tick(generation), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        }

        /** Delivers the next frame or audio chunk when it is due, and plays on or ends. */
        private void tick(int generation) {
            Media media;
            int unit;
            int first;
            boolean capture;
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
                media = mMedia;
                if (mNext >= media.mUnits.size() && Integer.valueOf(1).equals(mParams.get(285213504))) {
                    moveTo(0);
                    mAnchorMs = System.currentTimeMillis();
                }
                if (mNext >= media.mUnits.size()) {
                    mPlaying = false;
                    mGeneration++;
                    mPosMs = media.mDurationMs;
                    unit = -1;
                    first = 0;
                    capture = false;
                } else {
                    unit = mNext++;
                    first = mFirstEvent;
                    mFirstEvent = 0;
                    capture = media.mVideo && mCaptureAtMs >= 0 && System.currentTimeMillis() >= mCaptureAtMs;
                    if (capture) {
                        mCaptureAtMs = -1;
                    }
                    schedule(mAnchorMs + media.timestamp(mNext) - mPosMs - System.currentTimeMillis());
                }
            }
            if (unit < 0) {
                post(369098759, 0, 0, null);
                return;
            }
            if (first != 0) {
                post(first, 0, 0, null);
            }
            byte[] data = media.mUnits.get(unit);
            long timestamp = media.timestamp(unit);
            if (!media.mVideo) {
                mLastAudioMs = timestamp;
                callBack("audioDataFromNative", new Class<?>[] {Object.class, byte[].class, int.class, long.class},
                        mPlayer, data, data.length, timestamp);
                return;
            }
            mLastVideoMs = timestamp;
            if (mParams.containsKey(285213488) && !Integer.valueOf(1).equals(mParams.get(285212675))) {
                frame(data, timestamp, 0);
            }
            if (capture) {
                frame(data, timestamp, 16);
            }
        }

        private void frame(byte[] data, long timestamp, int flag) {
            callBack("videoDataFromNative", new Class<?>[] {Object.class, byte[].class, int.class, long.class, int.class},
                    mPlayer, data, data.length, timestamp, flag);
        }

        synchronized void close() {
            mOpens++;
            mGeneration++;
            mPlaying = false;
            mThread.shutdownNow();
        }

        void post(int eventId, int data, int data2, Object msg) {
            callBack("postEventFromNative", new Class<?>[] {Object.class, int.class, int.class, int.class, Object.class},
                    mPlayer, eventId, data, data2, msg);
        }

        private static void callBack(String name, Class<?>[] types, Object... args) {
            try {
                Method method = MediaPlayer.class.getDeclaredMethod(name, types);
                method.setAccessible(true);
                method.invoke(null, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
