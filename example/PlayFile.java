/*
 * Plays one media file under Robolectric, prints each callback the player makes, then releases the
 * player. All listeners are registered before setDataSource and prepareAsync, so no early callback
 * is missed. The prepared listener starts playback at once, and the completion and error listeners
 * both set mDone. Meanwhile the test thread loops, idling the main looper so that callbacks posted
 * there can run, until one of those two listeners ends the wait.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the file named by -Dplay=... as an app would, and prints what the player reports:
 * mvn -q test -Dtest=PlayFile -Dplay=stubs/sample.wav
 */
@RunWith(RobolectricTestRunner.class)
public class PlayFile {
    /**
     * Set only by the completion or error listener; it is the only thing that ends the wait loop
     * below.
     */
    private boolean mDone = false;

    @Test
    public void play() throws InterruptedException {
        final MediaPlayer player = new MediaPlayer(RuntimeEnvironment.getApplication());
        player.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int preparedTime) {
                System.out.println("prepared in " + preparedTime + " ms, duration " + player.getDuration() + " ms");
                player.start();
            }
        });
        player.setOnInfoListener(new PLOnInfoListener() {
            @Override
            public void onInfo(int what, int extra, Object extraData) {
                System.out.println("info " + what + ", " + extra);
            }
        });
        player.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                System.out.println("video size " + width + "x" + height);
            }
        });
        player.setOnCompletionListener(new PLOnCompletionListener() {
            @Override
            public void onCompletion() {
                System.out.println("completion at " + player.getCurrentPosition() + " ms");
                mDone = true;
            }
        });
        player.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public void onError(int errorCode, Object extraData) {
                System.out.println("error " + errorCode + ": " + extraData);
                mDone = true;
            }
        });
        // getProperty returns null when -Dplay is not given.
        player.setDataSource(System.getProperty("play"));
        player.prepareAsync();
        // There is no timeout, so a file that neither completes nor fails keeps this loop running.
        // Each pass runs what the player has posted to the main looper, then sleeps 10 ms.
        while (!mDone) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        player.release();
    }
}
