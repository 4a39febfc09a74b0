/*
 * Stand-in for the native engine libQPlayer, which can't be had here: a Robolectric shadow whose
 * methods replace MediaPlayer's native ones (robolectric.properties names it). It is not a real
 * decoder or renderer. It keeps every param that reaches it, so that a test can read it.
 */
package enginestub;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer {
    /** The build number that nativeGetParam(272) answers; MediaPlayer.init checks it. */
    public static int sBuildNumber = 16842840;

    private static final AtomicLong sNextContext = new AtomicLong(1);
    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();

    private Engine mEngine;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeInit(Object mediaPlayerObj, String apkPath, int flag, boolean anal) {
        long context = sNextContext.getAndIncrement();
        mEngine = new Engine(mediaPlayerObj, flag);
        sEngines.put(context, mEngine);
        return context;
    }

    @Implementation
    protected int nativeUninit(long nativeContext) {
        return sEngines.remove(nativeContext) == null ? -1 : 0;
    }

    @Implementation
    protected int nativeSetView(long nativeContext, Object obj) {
        return nativeSetParam(nativeContext, 0, 0, obj);
    }

    @Implementation
    protected int nativeGetParam(long nativeContext, int option, int arg, Object obj) {
        Engine engine = sEngines.get(nativeContext);
        if (engine == null) {
            return -1;
        }
        if (option == 272) {
            return sBuildNumber;
        }
        Object value = engine.mParams.get(option);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Option 0 holds the view that nativeSetView was given. */
    @Implementation
    protected int nativeSetParam(long nativeContext, int option, int arg, Object obj) {
        Engine engine = sEngines.get(nativeContext);
        if (engine == null) {
            return -1;
        }
        engine.mParams.put(option, obj != null ? obj : arg);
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

    /** One native context. */
    static class Engine {
        final Object mPlayer;
        final int mFlag;
        final Map<Integer, Object> mParams = new ConcurrentHashMap<>();

        Engine(Object player, int flag) {
            mPlayer = player;
            mFlag = flag;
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
