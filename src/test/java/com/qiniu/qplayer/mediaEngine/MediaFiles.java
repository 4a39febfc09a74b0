/*
 * Builds test media in memory and writes each file out in one call. One format is a RIFF WAV of
 * zeroed 16-bit PCM with an optional LIST/INFO chunk; the other is a YUV4MPEG2 stream of zeroed
 * 4:2:0 frames with X header parameters. Sizes follow directly from the arguments, so tests can
 * predict durations and byte counts.
 */
package com.qiniu.qplayer.mediaEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Writes the small media files that the tests play. */
class MediaFiles {

    /** A 16-bit PCM WAV of silence, with the tags in a LIST/INFO chunk. */
    static void writeWav(File file, int rate, int channels, int millis, Map<String, String> tags) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (tags != null) {
            info.write("INFO".getBytes(StandardCharsets.US_ASCII));
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                // Each tag value is UTF-8 with a terminating NUL, so "Tone" becomes 5 bytes,
                // padded to 6 by chunk.
                byte[] value = (tag.getValue() + "\0").getBytes(StandardCharsets.UTF_8);
                info.write(chunk(tag.getKey(), value));
            }
        }
        // Integer division truncates. For example, 44100 Hz stereo for 300 ms gives 52920 bytes.
        // At this rate and channel count, the int product stays in range up to about 12 seconds.
        int dataSize = rate * channels * 2 * millis / 1000;
        ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt fields in order: format 1 for PCM, channels, sample rate, byte rate, block
        // align, and 16 bits per sample.
        fmt.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        body.write(chunk("fmt ", fmt.array()));
        if (tags != null) {
            body.write(chunk("LIST", info.toByteArray()));
        }
        body.write(chunk("data", new byte[dataSize]));
        write(file, chunk("RIFF", body.toByteArray()));
    }

    /** A YUV4MPEG2 4:2:0 clip of grey frames, with the tags as X parameters. */
    static void writeY4m(File file, int width, int height, int fps, int frames, Map<String, String> tags)
            throws IOException {
        StringBuilder header = new StringBuilder("YUV4MPEG2 W" + width + " H" + height + " F" + fps + ":1 C420jpeg");
        // Unlike in writeWav, tags must not be null here.
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            header.append(" X").append(tag.getKey()).append('=').append(tag.getValue());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((header + "\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < frames; i++) {
            out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            // One frame holds a full luma plane and two quarter-size chroma planes, so 64x48 gives
            // 3072 + 768 + 768 = 4608 bytes.
            out.write(new byte[width * height * 3 / 2]);
        }
        write(file, out.toByteArray());
    }

    static void write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] chunk(String id, byte[] data) {
        // An odd-length body gets one zero pad byte, while the size field keeps the unpadded
        // length.
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length + (data.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return chunk.array();
    }
}
