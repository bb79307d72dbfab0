/*
 * Plays a fixed AAC stream. Frames passed to write go to an AudioDecodeThread, and AudioTrackSink
 * writes the decoded PCM into a 44.1 kHz stereo 16-bit streaming AudioTrack. The expected order is
 * open to build the track, play to start the track and a fresh decoder, write for each frame, then
 * stop, which ends the decoder and releases the track for good.
 */
package com.caldalor.player.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Pairs an AudioTrack with an AudioDecodeThread. Once stop() has run, the player stays released,
 * and play, stop and write all throw.
 */
public final class AudioPlayer {
    /**
     * Controls only whether stop logs the decoder statistics.
     */
    public static final boolean debugEnabled = SWPlayEngine.DEBUG_LOG;
    private static final Logger logger = Logger.getLogger("AudioPlayer");
    private final MediaFormat format;
    private AudioTrack audioTrack;
    private AudioDecodeThread decoder;
    /**
     * Nothing here changes it from -1, so open always calls createAudioTrack without a session id.
     */
    private int sessionId = -1;
    private boolean released = false;

    AudioPlayer(MediaFormat format) {
        this.format = format;
    }

    /**
     * Builds the decoder's input format: AAC LC with ADTS-framed input, stereo, 44100 Hz, 64 kbps,
     * plus fixed codec-specific data in csd-0.
     */
    public static MediaFormat createAacFormat() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        return format;
    }

    /**
     * Must run before play(). Otherwise the sink holds a null track, and every write fails inside
     * deliver and is only logged.
     */
    void open() throws IllegalStateException {
        audioTrack = createAudioTrack(sessionId);
    }

    /**
     * A running decoder is only told to stop, not awaited, and the same track is reused; each call
     * starts a new decode thread with a new sink over the current track.
     */
    public void play() {
        if (released) {
            throw new IllegalStateException("audio player is already released");
        }
        if (decoder != null) {
            decoder.stopDecode();
        }
        log("start enter");
        if (audioTrack != null) {
            audioTrack.play();
        }
        decoder = new AudioDecodeThread(format);
        decoder.setSink(new AudioTrackSink(audioTrack));
        decoder.start();
        log("start exit");
    }

    public synchronized void stop() {
        log("stop enter");
        if (released) {
            throw new IllegalStateException("audio player is already released");
        }
        try {
            if (decoder != null) {
                decoder.stopDecode();
                // The stats are read just after the stop signal, so they cover every frame
                // enqueued up to this call.
                logger.infoIf(debugEnabled, "dump:%s", decoder.getStats());
                decoder = null;
            }
            if (audioTrack != null) {
                audioTrack.release();
                logger.info("audioTrack " + audioTrack + " released");
            }
        } finally {
            // Set even if release throws, so any later call to play, write or stop throws.
            released = true;
        }
        log("stop exit");
    }

    /**
     * The buffer size is the platform minimum for 44100 Hz stereo 16-bit PCM. From API 23 the
     * builder sets a music content type, adds a low-latency flag from API 24 and a low-latency
     * performance mode from API 26. Earlier versions use the legacy STREAM_MUSIC constructor. A
     * sessionId of -1 means no session is set.
     */
    static AudioTrack createAudioTrack(int sessionId) throws IllegalStateException {
        int sampleRate = 44100;
        int channel = AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
            }

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channel)
                    .build();

            AudioTrack.Builder trackBuilder = new AudioTrack.Builder()
                    .setAudioAttributes(builder.build())
                    .setAudioFormat(audioFormat)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBufferSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                trackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            }
            if (sessionId != -1) {
                trackBuilder.setSessionId(sessionId);
            }
            track = trackBuilder.build();
        } else {
            if (sessionId == -1) {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM);
            } else {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM,
                        sessionId);
            }

        }
        logger.info("audioTrack " + track + " created");
        return track;
    }

    /**
     * Frames fed before play() are silently ignored, because no decoder exists yet.
     */
    public void write(byte[] data) {
        if (released) {
            throw new IllegalStateException("audio player is already released");
        }
        if (decoder != null) {
            decoder.enqueue(data);
        }
    }

    /**
     * Puts the hash code and thread id ahead of the args to fill the "[%x] tid:%d" prefix added to
     * format.
     */
    private void log(String format, Object... args) {
        Object[] newArgs = new Object[args.length + 2];
        System.arraycopy(args, 0, newArgs, 2, args.length);
        newArgs[0] = hashCode();
        newArgs[1] = Thread.currentThread().getId();
        logger.info("[%x] tid:%d " + format, newArgs);
    }

    static class AudioTrackSink implements AudioDecodeThread.FrameSink {
        private final AudioTrack track;
        /**
         * Grows but never shrinks and is reused across calls: sizes 4096 and then 2048 share one
         * array, while a later 8192 replaces it.
         */
        private byte[] scratch;

        AudioTrackSink(AudioTrack track) {
            this.track = track;
        }

        private byte[] ensureScratch(int capacity) {
            if (scratch == null || scratch.length < capacity) {
                scratch = new byte[capacity];
            }
            return scratch;
        }

        @Override
        public void onBuffer(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            byte[] buffer = ensureScratch(bufferInfo.size);

            // Copies bufferInfo.size bytes starting at data's current position.
            data.get(buffer, 0, bufferInfo.size);
            // A short or negative result is only logged; the rest of the data is not retried.
            int written = track.write(buffer, 0, bufferInfo.size);
            if (written != bufferInfo.size) {
                logger.warn("write:" + bufferInfo.size + " written:" + written);
            }
        }
    }
}
