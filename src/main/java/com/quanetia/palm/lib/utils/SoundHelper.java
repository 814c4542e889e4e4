/*
 * Plays one WAV clip from the raw resources through a static AudioTrack and parses the RIFF chunks
 * itself to find the format and the sample data. playSound and waitForPlayComplete share the track
 * and its frame count under the class lock. A new playSound releases the previous track, and
 * waitForPlayComplete polls the playback position until it reaches the frame count, then releases
 * the track.
 */
package com.quanetia.palm.lib.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the raw clips (PCM WAV) of the palm screen, one at a time, and waits for their end.
 */
public final class SoundHelper {
    private static final String TAG = "SoundHelper";
    /**
     * Chunk ids, compared with the little-endian int at the start of each chunk.
     */
    private static final int CHUNK_FMT = 0x20746d66;
    private static final int CHUNK_DATA = 0x61746164;

    private static AudioTrack sTrack;
    private static int sFrames;

    private SoundHelper() {
    }

    /**
     * Stops the clip that is playing, if any, and starts the raw clip rawId.
     */
    public static synchronized void playSound(Context context, int rawId) {
        // The previous track is released even when the new clip then fails to load.
        release();
        try {
            byte[] wav = readAll(context.getResources().openRawResource(rawId));
            ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 1, rate = 8000, bits = 16, start = 0, length = 0;
            // Chunks begin after the 12-byte RIFF header; each has an 8-byte id and size header
            // before its body.
            for (int pos = 12; pos + 8 <= wav.length; ) {
                int id = buffer.getInt(pos), size = buffer.getInt(pos + 4);
                if (size < 0) {
                    break;
                } else if (id == CHUNK_FMT) {
                    // Offsets within the fmt body: channels at 2, sample rate at 4, bits per
                    // sample at 14.
                    channels = buffer.getShort(pos + 10);
                    rate = buffer.getInt(pos + 12);
                    bits = buffer.getShort(pos + 22);
                } else if (id == CHUNK_DATA) {
                    start = pos + 8;
                    // Clipped to the bytes the file holds when the declared size runs past its
                    // end.
                    length = Math.min(size, wav.length - start);
                    break;
                }
                // An odd-sized chunk is followed by one pad byte.
                pos += 8 + size + (size & 1);
            }
            int frameSize = channels * bits / 8;
            // A missing data chunk leaves length 0, which returns here for any positive frame
            // size.
            if (length < frameSize) {
                return;
            }
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                    channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                    length, AudioTrack.MODE_STATIC);
            track.write(wav, start, length);
            track.play();
            sTrack = track;
            // Frames, as getPlaybackHeadPosition counts them: 16-bit stereo has 4-byte frames, so
            // 8000 bytes are 2000 frames.
            sFrames = length / frameSize;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "playSound failed", e);
        }
    }

    /**
     * Waits up to millis for the clip to end. True when it ended (or none plays), false when the
     * time ran out first.
     */
    public static boolean waitForPlayComplete(Context context, long millis) {
        for (long waited = 0; ; waited += 5) {
            synchronized (SoundHelper.class) {
                // The lock is held only for this check, so playSound can start a new clip between
                // polls.
                if (sTrack == null || sTrack.getPlaybackHeadPosition() >= sFrames) {
                    release();
                    return true;
                }
            }
            // waited counts 5 ms sleeps, so with millis 12 the check runs at 0, 5, 10 and 15
            // before false is returned.
            if (waited >= millis) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private static void release() {
        if (sTrack != null) {
            sTrack.release();
            sTrack = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
