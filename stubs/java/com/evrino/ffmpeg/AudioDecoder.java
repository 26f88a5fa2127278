// Stand-in for the maker's audio decoder (com.evrino.ffmpeg.AudioDecoder, part of a native ffmpeg
// wrapper library that cannot be had), written for this project. Only the members the app calls
// are here.
package com.evrino.ffmpeg;

import android.util.Log;

/**
 * Decodes and plays the robot's audio frames. The stand-in plays nothing: between prepare() and
 * release() it accepts frames and counts them. The recorder handed to the second constructor
 * (the talk recorder, likely as echo reference) is only kept.
 */
public class AudioDecoder {

    private static final String TAG = "AudioDecoder";

    private final MyAudioRecord recorder;
    private boolean prepared;
    private long frames;
    private long bytes;

    public AudioDecoder() {
        this(null);
    }

    public AudioDecoder(MyAudioRecord recorder) {
        this.recorder = recorder;
    }

    public synchronized void prepare() {
        prepared = true;
        frames = 0;
        bytes = 0;
    }

    /**
     * Takes one encoded audio frame (data[offset, offset + length)).
     *
     * @return length when accepted, -1 when not prepared or the range is invalid
     */
    public synchronized int decode(byte[] data, int offset, int length) {
        if (!prepared || data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return -1;
        }
        frames++;
        bytes += length;
        return length;
    }

    public synchronized void release() {
        if (prepared) {
            Log.i(TAG, "released after " + frames + " frames, " + bytes + " bytes (not played)");
        }
        prepared = false;
    }
}
