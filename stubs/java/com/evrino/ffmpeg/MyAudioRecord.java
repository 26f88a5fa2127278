// Stand-in for the maker's talk recorder (com.evrino.ffmpeg.MyAudioRecord, part of a native
// ffmpeg wrapper library that cannot be had), written for this project. Only the members the app
// calls are here.
package com.evrino.ffmpeg;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.evrino.rollereye.Bean.VoipFrameMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;

/**
 * Microphone recorder for talking through the robot's speaker. startVoip() starts a capture
 * thread that is paused at first; pause(false) records from android.media.AudioRecord (mono,
 * 16-bit PCM at the given sample rate) and posts each 20 ms of sound as a VoipFrameMessage on
 * EventBus, where the live screens pass it to P2PClient.sendVoipMessage. pause(true) stops
 * recording; destroy() ends the thread.
 * <p>
 * The audio is sent as raw PCM (no encoder in the stand-in). Frame info: type
 * {@link #FRAME_TYPE_AUDIO}, format {@link #FORMAT_PCM_S16LE}, par1 = sample rate, par2 = channel
 * count, index counting from 0, timestamp in ms, session 0. These values are this stand-in's own
 * choice; nothing in the app reads them.
 */
public class MyAudioRecord {

    private static final String TAG = "MyAudioRecord";
    /** Frame type written into the 34-byte frame info. */
    public static final int FRAME_TYPE_AUDIO = 1;
    /** Format written into the frame info: signed 16-bit little-endian PCM. */
    public static final int FORMAT_PCM_S16LE = 0;
    private static final int FRAME_MS = 20;

    private final int sampleRate;
    private final int frameBytes;
    private volatile boolean paused = true;
    private volatile boolean destroyed;
    private Thread thread;
    private int index;

    public MyAudioRecord(int sampleRate) {
        this.sampleRate = sampleRate;
        this.frameBytes = Math.max(2, sampleRate * FRAME_MS / 1000 * 2);
    }

    /** Starts the capture thread (once); nothing is recorded until pause(false). */
    public synchronized void startVoip() {
        if (thread != null || destroyed) {
            return;
        }
        thread = new Thread(this::captureLoop, "Voip Record");
        thread.start();
    }

    /** true: stop recording and sending; false: record and send. */
    public void pause(boolean pause) {
        paused = pause;
    }

    /** Ends the capture thread and frees the microphone. */
    public synchronized void destroy() {
        destroyed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void captureLoop() {
        AudioRecord record = null;
        boolean recording = false;
        byte[] buffer = new byte[frameBytes];
        try {
            while (!destroyed) {
                if (paused) {
                    if (recording) {
                        record.stop();
                        recording = false;
                    }
                    Thread.sleep(FRAME_MS);
                    continue;
                }
                if (record == null) {
                    record = openRecorder();
                    if (record == null) {
                        return;
                    }
                }
                if (!recording) {
                    record.startRecording();
                    recording = true;
                }
                long begin = System.currentTimeMillis();
                int n = record.read(buffer, 0, frameBytes);
                if (n > 0 && !paused && !destroyed) {
                    EventBus.getDefault().post(new VoipFrameMessage(Arrays.copyOf(buffer, n), index++,
                            System.currentTimeMillis(), 0, FRAME_TYPE_AUDIO, FORMAT_PCM_S16LE,
                            sampleRate, 1, 0, 0));
                }
                // A real microphone blocks in read() for the frame's duration; keep that pace
                // when read() returns early.
                long left = FRAME_MS - (System.currentTimeMillis() - begin);
                if (left > 0) {
                    Thread.sleep(left);
                }
            }
        } catch (InterruptedException e) {
            // destroy() interrupts the sleep
        } catch (RuntimeException e) {
            Log.w(TAG, "recording failed", e);
        } finally {
            if (record != null) {
                try {
                    if (recording) {
                        record.stop();
                    }
                } catch (RuntimeException ignored) {
                    // already stopped
                }
                record.release();
            }
        }
    }

    private AudioRecord openRecorder() {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int size = Math.max(minSize, frameBytes * 4);
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "microphone not available (permission or device)");
                record.release();
                return null;
            }
            return record;
        } catch (RuntimeException e) {
            Log.w(TAG, "microphone not available", e);
            return null;
        }
    }
}
