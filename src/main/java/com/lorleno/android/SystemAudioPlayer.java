/*
 * Plays a live stream of 48 kHz 16-bit stereo PCM through an AudioTrack on a dedicated thread.
 * receive is the producer: it appends timestamped chunks to a byte-capped queue and starts the
 * playback thread on the first chunk. play is the consumer: it sets up the track and audio focus,
 * then pulls chunks through next, which blocks on the object's monitor. The queue, its byte count
 * and the stopped flag are guarded by that monitor, while track and playedFrames are volatile for
 * readers on other threads. Once stop runs or playback fails, the instance stays stopped and never
 * plays again.
 */
package com.lorleno.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.function.Consumer;

final class SystemAudioPlayer implements SystemAudioClient.Playback {
    private static final int MAX_BYTES = 38_400; // 200ms of 48kHz 16-bit stereo PCM.

    private final AudioManager manager;
    private final Consumer<String> error;
    private final ArrayDeque<Chunk> queue = new ArrayDeque<>();
    /**
     * Running total of the bytes held in queue, adjusted by every method that adds or removes
     * chunks.
     */
    private int queuedBytes;
    /**
     * Set once and never cleared, so each instance starts at most one playback thread.
     */
    private boolean started;
    /**
     * Never reset to false, so after stop or a playback failure every later receive call is
     * ignored.
     */
    private boolean stopped;
    /**
     * Written by the playback thread and read by the focus listener on the main thread.
     */
    private volatile AudioTrack track;
    private volatile long playedFrames;

    SystemAudioPlayer(Context context, Consumer<String> error) {
        manager = context.getSystemService(AudioManager.class);
        this.error = error;
    }

    @Override
    public synchronized void receive(byte[] data) {
        if (stopped || !SystemAudioClient.validPCM(data)) return;
        // Drops the oldest whole chunks until the new one fits; with 38,400 bytes queued and a
        // 3,840-byte chunk arriving, chunks are dropped until at most 34,560 remain, and a single
        // oversized chunk is still queued once the queue is empty.
        while (!queue.isEmpty() && queuedBytes + data.length > MAX_BYTES)
            queuedBytes -= queue.removeFirst().data.length;
        queue.addLast(new Chunk(data, SystemClock.elapsedRealtime()));
        queuedBytes += data.length;
        if (!started) {
            started = true;
            new Thread(this::play, "LorleNo-computer-audio").start();
        }
        // Wakes the playback thread if it is waiting in next.
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        queue.clear();
        queuedBytes = 0;
        // Waking the waiter makes next return null, which ends the playback loop.
        notifyAll();
    }

    synchronized boolean stopped() { return stopped; }
    long playedFrames() { return playedFrames; }

    private Chunk next() throws InterruptedException {
        synchronized (this) {
            while (!stopped && queue.isEmpty()) wait();
            if (stopped) return null;
            Chunk chunk = queue.removeFirst();
            queuedBytes -= chunk.data.length;
            return chunk;
        }
    }

    private void play() {
        AudioTrack output = null;
        AudioFocusRequest focus = null;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            int minimum = AudioTrack.getMinBufferSize(48_000,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports an unsupported format as zero or a negative error code.
            if (minimum <= 0) throw new IllegalStateException("48 kHz playback is unavailable.");
            output = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(48_000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum, 9_600))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (output.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("Audio output could not start.");
            track = output;
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(change -> {
                        // The listener runs on the main looper, so it locks the player before
                        // touching track; a duckable loss lowers volume to 0.2, and any other loss
                        // mutes.
                        synchronized (SystemAudioPlayer.this) {
                            if (!stopped && track != null)
                                track.setVolume(change == AudioManager.AUDIOFOCUS_GAIN ? 1f
                                        : change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? .2f : 0f);
                        }
                    }, new Handler(Looper.getMainLooper()))
                    .build();
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IllegalStateException("Audio output is in use. Turn computer audio on to retry.");
            // stop may have arrived while the track and focus were being set up.
            if (stopped()) return;
            output.play();

            long writtenFrames = 0;
            for (Chunk chunk; (chunk = next()) != null; ) {
                // Chunks that have waited more than 200 ms since arrival are skipped rather than
                // played late.
                if (SystemClock.elapsedRealtime() - chunk.arrival > 200) continue;
                // The head position is an int that wraps, so it is read as an unsigned 32-bit
                // frame count.
                playedFrames = Integer.toUnsignedLong(output.getPlaybackHeadPosition());
                // Keep playback close to real time.
                if ((writtenFrames - playedFrames) * 4 + chunk.data.length > MAX_BYTES) {
                    output.pause();
                    output.flush();
                    playedFrames = 0;
                    output.play();
                    writtenFrames = 0;
                }
                // Writes in 3,840-byte (20 ms) blocking slices so that a stop is noticed between
                // slices.
                for (int offset = 0; offset < chunk.data.length && !stopped(); ) {
                    int written = output.write(chunk.data, offset,
                            Math.min(3840, chunk.data.length - offset), AudioTrack.WRITE_BLOCKING);
                    if (written <= 0) throw new IllegalStateException("Audio output was interrupted.");
                    offset += written;
                    writtenFrames += written / 4;
                }
            }
        } catch (Exception failure) {
            // Failures after a stop are not reported.
            if (!stopped()) error.accept("Could not play computer audio: " + failure.getMessage());
        } finally {
            // Marking stopped here makes later receive calls no-ops, and clearing track turns the
            // focus listener into a no-op.
            synchronized (this) {
                track = null;
                stopped = true;
                queue.clear();
                queuedBytes = 0;
            }
            if (output != null) {
                // pause or flush can throw IllegalStateException on a track that is not playing;
                // it is swallowed so release always runs.
                try { output.pause(); output.flush(); } catch (IllegalStateException ignored) { }
                output.release();
            }
            if (focus != null) manager.abandonAudioFocusRequest(focus);
        }
    }

    /**
     * arrival is an elapsedRealtime timestamp in milliseconds.
     */
    private record Chunk(byte[] data, long arrival) { }
}
