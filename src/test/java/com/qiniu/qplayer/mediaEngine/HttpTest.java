/*
 * Tests http playback against a JDK HttpServer on the loopback address, which answers every path
 * with a generated 200 ms WAV. One test checks that request headers reach the server and that
 * getResponseInfo and getHttpBufferSize describe the response. Two other tests point the player at
 * a port with no listener, to check how open-retry-times turns refused connections into repeated
 * error -2 reports. The server is stopped after each test.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PlayerState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP sources, from a server on the loopback address that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Recorder mRecorder = new Recorder();
    private HttpServer mServer;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String mReferer;

    /** Serves a 200 ms WAV as audio/wav at any path. */
    private void serve(int port) throws IOException {
        File file = mFolder.newFile();
        // 44100 Hz stereo 16-bit audio for 200 ms gives 35280 data bytes, plus a 44-byte header.
        MediaFiles.writeWav(file, 44100, 2, 200, null);
        final byte[] wav = Files.readAllBytes(file.toPath());
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            mReferer = exchange.getRequestHeaders().getFirst("Referer");
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // Passing the length sends it as Content-Length, which the test expects back as
            // contentSize.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(wav);
            }
        });
        mServer.start();
    }

    /**
     * Binds an ephemeral loopback port and then closes it, so nothing listens there and
     * connections are refused until something binds the port again.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static long field(String info, String name) {
        Matcher matcher = Pattern.compile(name + "=(-?\\d+)").matcher(info);
        // Fails with the whole info text as the message when the field is missing.
        assertTrue(info, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void playsHttpSourceWithHeadersAndResponseInfo() throws IOException {
        serve(0);
        String url = "http://localhost:" + mServer.getAddress().getPort() + "/tone.wav?k=1";
        MediaPlayer player = mRecorder.attach(null);
        player.setDataSource(url, Collections.singletonMap("Referer", "x"), true);
        player.prepareAsync();
        mRecorder.await("prepared");
        assertEquals("x", mReferer);

        String info = player.getResponseInfo();
        // The 44 header bytes are the RIFF header (12), the fmt chunk (8 + 16) and the data chunk
        // header (8). 44100 * 2 * 2 / 5 gives 35280 bytes for 200 ms.
        long size = 44 + 44100 * 2 * 2 / 5;
        assertTrue(info, info.contains("url=" + url + ", query=k=1, responseCode=200, contentSize=" + size
                + ", contentType=audio/wav"));
        assertTrue(field(info, "connectTime") >= 0);
        assertTrue(field(info, "dnsTime") >= 0);
        assertEquals(size, player.getHttpBufferSize().longValue());

        player.start();
        mRecorder.await("completion");
    }

    @Test
    public void refusedOpenIsRetriedThenGivesUp() throws IOException {
        AVOptions options = new AVOptions();
        // Two retries after the first attempt make three refused opens, and each one is reported
        // as error -2.
        options.setInteger("open-retry-times", 2);
        MediaPlayer player = mRecorder.attach(options);
        player.setDataSource("http://localhost:" + freePort() + "/tone.wav");
        player.prepareAsync();
        mRecorder.await("error -2", 3);
        // Waits past the third error and then runs the looper again, so a fourth report would be
        // counted.
        MediaFiles.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mRecorder.count("error -2"));
        assertEquals(PlayerState.ERROR, player.getPlayerState());
    }

    @Test
    public void refusedOpenIsRetriedUntilTheServerListens() throws IOException {
        AVOptions options = new AVOptions();
        options.setInteger("open-retry-times", 2);
        final int port = freePort();
        MediaPlayer player = mRecorder.attach(options);
        // Starts the server on the refused port from the first error, so the retry finds it
        // listening and only one error -2 is recorded.
        player.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public void onError(int errorCode, Object extraData) {
                mRecorder.onError(errorCode, extraData);
                try {
                    serve(port);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        player.setDataSource("http://localhost:" + port + "/tone.wav");
        player.prepareAsync();
        mRecorder.await("prepared");
        assertEquals(1, mRecorder.count("error -2"));
    }
}
