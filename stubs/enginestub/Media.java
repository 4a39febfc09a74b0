/*
 * Part of the stand-in for the native engine (see ShadowMediaPlayer): the two formats that it
 * plays, PCM WAV audio in chunks of 20 ms and YUV4MPEG2 4:2:0 video frames, and the file's own
 * tags (WAV LIST/INFO, Y4M X parameters).
 */
package enginestub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Media {
    boolean mVideo;
    int mWidth;
    int mHeight;
    int mSampleRate;
    int mChannels;
    /** Frames or audio chunks a second, and the length of one in ms. */
    int mUnitsPerSecond;
    double mUnitMs;
    int mKbps;
    long mDurationMs;
    final List<byte[]> mUnits = new ArrayList<>();
    final JSONObject mTags = new JSONObject();

    static Media parse(byte[] data) throws IOException {
        try {
            if (startsWith(data, 0, "RIFF") && startsWith(data, 8, "WAVE")) {
                return parseWav(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            }
            if (startsWith(data, 0, "YUV4MPEG2 ")) {
                return parseY4m(data);
            }
        } catch (RuntimeException | JSONException e) {
            throw new IOException("broken file", e);
        }
        throw new IOException("unknown format");
    }

    long timestamp(int unit) {
        return Math.min((long) (unit * mUnitMs), mDurationMs);
    }

    int unitAt(long ms) {
        return (int) Math.min(ms / mUnitMs, mUnits.size());
    }

    private static Media parseWav(ByteBuffer in) throws IOException, JSONException {
        Media media = new Media();
        int byteRate = 0;
        int blockAlign = 0;
        byte[] pcm = null;
        in.position(12);
        while (in.remaining() >= 8) {
            String id = text(in, 4);
            int size = in.getInt();
            int next = in.position() + size + (size & 1);
            if (id.equals("fmt ")) {
                if (in.getShort() != 1) {
                    throw new IOException("not PCM");
                }
                media.mChannels = in.getShort();
                media.mSampleRate = in.getInt();
                byteRate = in.getInt();
                blockAlign = in.getShort();
            } else if (id.equals("LIST") && text(in, 4).equals("INFO")) {
                while (in.position() + 8 <= next - (size & 1)) {
                    String key = text(in, 4);
                    int length = in.getInt();
                    int end = in.position() + length + (length & 1);
                    media.mTags.put(key, text(in, length).replaceAll("\0+$", ""));
                    in.position(end);
                }
            } else if (id.equals("data")) {
                pcm = new byte[Math.min(size, in.remaining())];
                in.get(pcm);
            }
            in.position(Math.min(next, in.limit()));
        }
        if (pcm == null || byteRate <= 0 || blockAlign <= 0) {
            throw new IOException("no PCM data");
        }
        int chunk = Math.max(blockAlign, byteRate / 50 / blockAlign * blockAlign);
        for (int i = 0; i < pcm.length; i += chunk) {
            media.mUnits.add(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + chunk)));
        }
        media.mUnitsPerSecond = 50;
        media.mUnitMs = chunk * 1000.0 / byteRate;
        media.mKbps = byteRate * 8 / 1000;
        media.mDurationMs = pcm.length * 1000L / byteRate;
        return media;
    }

    private static Media parseY4m(byte[] data) throws IOException, JSONException {
        Media media = new Media();
        media.mVideo = true;
        int end = indexOf(data, 0);
        int rateNum = 25;
        int rateDen = 1;
        for (String token : new String(data, 0, end, StandardCharsets.US_ASCII).split(" ")) {
            String value = token.substring(1);
            switch (token.charAt(0)) {
            case 'W':
                media.mWidth = Integer.parseInt(value);
                break;
            case 'H':
                media.mHeight = Integer.parseInt(value);
                break;
            case 'F':
                rateNum = Integer.parseInt(value.split(":")[0]);
                rateDen = Integer.parseInt(value.split(":")[1]);
                break;
            case 'C':
                if (!value.startsWith("420")) {
                    throw new IOException("not 4:2:0");
                }
                break;
            case 'X':
                String[] tag = value.split("=", 2);
                media.mTags.put(tag[0], tag.length > 1 ? tag[1] : "");
                break;
            default:
                break;
            }
        }
        int frameSize = media.mWidth * media.mHeight + 2 * ((media.mWidth + 1) / 2) * ((media.mHeight + 1) / 2);
        for (int at = end + 1; at < data.length; ) {
            int start = indexOf(data, at) + 1;
            if (!startsWith(data, at, "FRAME") || start + frameSize > data.length) {
                throw new IOException("no whole frame at " + at);
            }
            media.mUnits.add(Arrays.copyOfRange(data, start, start + frameSize));
            at = start + frameSize;
        }
        if (media.mWidth <= 0 || media.mHeight <= 0 || rateNum <= 0 || rateDen <= 0) {
            throw new IOException("bad header");
        }
        media.mUnitsPerSecond = Math.max(1, Math.round((float) rateNum / rateDen));
        media.mUnitMs = 1000.0 * rateDen / rateNum;
        media.mKbps = (int) (8L * frameSize * rateNum / rateDen / 1000);
        media.mDurationMs = (long) (media.mUnits.size() * media.mUnitMs);
        return media;
    }

    private static boolean startsWith(byte[] data, int at, String prefix) {
        return data.length >= at + prefix.length()
                && new String(data, at, prefix.length(), StandardCharsets.US_ASCII).equals(prefix);
    }

    /** The index of the next line feed from at; throws when there is none. */
    private static int indexOf(byte[] data, int at) {
        while (data[at] != '\n') {
            at++;
        }
        return at;
    }

    private static String text(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
