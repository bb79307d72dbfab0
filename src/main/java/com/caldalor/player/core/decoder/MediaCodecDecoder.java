/*
 * Decodes compressed video units to a Surface with Android MediaCodec, across a producer, a decode
 * thread and an output thread. decodeNal copies each unit into a bounded queue. start launches the
 * decode thread, whose run builds the codec in setupDecoder, which also launches an output thread;
 * the decode thread then takes queued units and feeds them to codec input buffers through
 * sendToDecoder and feedInputBuffer. The output thread dequeues decoded frames, renders them,
 * reports size changes and averages latency over windows of about one second. The codec field is
 * shared and replaced under lock, stopped ends both loops, and setMimeType and configure only take
 * effect when a codec is next built.
 */
package com.caldalor.player.core.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.caldalor.player.core.Logger;
import com.caldalor.player.core.h264.PlayerUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MediaCodecDecoder extends VideoDecoder implements Runnable {
    private static final Logger LOG = Logger.getLogger("MediaCodec");
    /**
     * setMimeType accepts only these four types; decodeNal can also switch to HEVC on its own.
     */
    private static final String[] SUPPORTED_MIME_TYPES = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_VP9};

    private final Surface surface;
    private final AtomicBoolean formatChanged = new AtomicBoolean(false);
    private final Object lock = new Object();
    /**
     * Holds at most 100 pending units; decodeNal clears the whole queue when an offer fails.
     */
    private final LinkedBlockingQueue<InputBuffer> inputQueue = new LinkedBlockingQueue<>(100);
    /**
     * Filled by configure from its "mediaFormat" object and applied to the format only in
     * setupDecoder.
     */
    private final Map<String, Object> vendorOptions = new HashMap<>();
    /**
     * Reused for every dequeue, which only the output thread performs.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Volatile because the decode thread assigns it (setupDecoder, resetDecoder) while the output
     * thread reads it on every iteration.
     */
    private volatile MediaCodec codec;
    private volatile Thread decodeThread;
    private Thread outputThread;

    /**
     * The codec format is built from these sizes; onFormatChanged reports the real output size
     * through the callback without changing them.
     */
    private int width = 720;
    private int height = 1280;
    private boolean keyFrameSeen = false;
    private boolean preferSoftDecoder = false;
    /**
     * Bytes parsed from the "afterEachNal" hex string in configure, queued after every unit as a
     * type 0 buffer.
     */
    private byte[] extraNal;
    /**
     * Start of the current latency window in wall-clock ms; zero until the first frame is output.
     */
    private long latencyWindowStartMs;
    private int latencySum;
    private int frameCount;
    private boolean released = false;
    /**
     * Set by start and never cleared here, so isStarted stays true after release.
     */
    private boolean started = false;

    public MediaCodecDecoder(Surface surface) {
        super(surface);
        this.surface = surface;
    }

    /**
     * The loop ends once stopped is set, or once setupDecoder interrupts it to replace the codec.
     * Once stopped, the codec is stopped and released on this thread, after its last
     * dequeueOutputBuffer call returns; a replaced codec is released by setupDecoder.
     */
    private Thread createOutputThread() {
        return new Thread("AndroidVideoDecoder.outputThread") {
            @Override
            public void run() {
                // The 100 ms dequeue timeout in deliverOutputFrame bounds how long a stop or
                // interrupt waits to be noticed.
                while (!stopped.get() && !isInterrupted()) {
                    deliverOutputFrame();
                }
                // An interrupt without stop means setupDecoder is replacing the codec and releases
                // it itself, so this thread must not touch it.
                if (stopped.get()) {
                    releaseCodec();
                }
            }
        };
    }

    private void deliverOutputFrame() {
        // Read once, so a frame is released to the codec it came from even if resetDecoder
        // replaces the codec meanwhile.
        MediaCodec codec = this.codec;
        try {
            // The timeout is in microseconds, so each call waits at most 100 ms.
            int index = codec.dequeueOutputBuffer(bufferInfo, 100_000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormatChanged(codec.getOutputFormat());
                return;
            } else if (index < 0) {
                return;
            }
            long now = System.currentTimeMillis();
            // presentationTimeUs holds the wall-clock milliseconds passed to queueInputBuffer in
            // feedInputBuffer, so this is milliseconds from feeding to output.
            long latency = now - bufferInfo.presentationTimeUs;
            if (latencyWindowStartMs == 0) {
                latencyWindowStartMs = now;
            }
            // Integer division is 0 while less than 1000 ms have passed, so the frame joins the
            // current window; the frame that closes a window is not added to the next.
            if ((now - latencyWindowStartMs) / 1000 == 0) {
                latencySum += latency;
                frameCount++;
            } else {
                //over 1000ms
                decodeLatency = latencySum * 1000f / (now - latencyWindowStartMs) / frameCount;
                latencySum = 0;
                frameCount = 0;
                latencyWindowStartMs = now;
            }
            // Uses the local codec so the buffer index goes back to the codec that produced it.
            releaseOutputBuffer(codec, index, bufferInfo);
        } catch (IllegalStateException exception) {
            LOG.error("deliverDecodedFrame failed state error");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (Exception exception) {
            LOG.error("deliverDecodedFrame failed unknown error ");
        }
    }

    /**
     * stop and release are attempted separately, so a failed stop still lets release run.
     */
    private void releaseCodec() {
        LOG.info("Releasing MediaCodec on output thread");
        try {
            codec.stop();
        } catch (Exception e) {
            LOG.info("Media decoder stop failed while release");
        }
        try {
            codec.release();
        } catch (Exception e) {
            LOG.info("Media decoder release failed", e);
        }
        LOG.info("Release on output thread done");
    }

    /**
     * Called from sendToDecoder after an IllegalStateException or a switch to HEVC. It releases
     * the old codec without stopping it and starts a new one from mimeType, width and height only.
     * The output thread keeps running and picks up the new codec through the volatile field. If
     * creation fails, codec stays null and feedInputBuffer returns false.
     */
    private void resetDecoder() {
        LOG.info("resetDecoder enter");
        synchronized (lock) {
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
        if (width == 0 || height == 0) {
            LOG.warn("invalid width/height " + width + "," + height);
            return;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        synchronized (lock) {
            try {
                codec = MediaCodec.createDecoderByType(mimeType);
                codec.configure(mediaFormat, surface, null, 0);
                codec.start();
                LOG.info("resetDecoder done");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the decode thread at the start of run, and again on each start call. Under lock, it
     * ends the previous output thread, stops and releases the previous codec, creates and starts a
     * new codec, and starts a new output thread bound to it.
     */
    private void setupDecoder() {
        if (width == 0 || height == 0) {
            LOG.warn("invalid width/height " + width + "," + height);
            return;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        applyVendorOptions(mediaFormat);
        synchronized (lock) {
            // end the output thread of the codec being replaced
            if (outputThread != null) {
                outputThread.interrupt();
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    LOG.info("stop failed " + e.getMessage());
                }
                codec.release();
                codec = null;
            }
            // First tries the named software decoder when preferSoftDecoder is set; if that
            // throws, codec stays null and the second block falls back to a decoder chosen by mime
            // type.
            create:
            {
                try {
                    if (preferSoftDecoder) {
                        codec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
                        LOG.info("use soft decoder");
                    }
                } catch (Exception e) {
                    try {
                        LOG.warn("failed to create soft decoder");
                    } catch (Exception exception) {
                        break create;
                    }
                }
                try {
                    if (codec == null) {
                        codec = MediaCodec.createDecoderByType(mimeType);
                    }
                    if (codec == null) {
                        LOG.error("failed to create decoder");
                        return;
                    }
                    LOG.info("new MediaCodec " + codec);
                } catch (Exception e) {
                    LOG.error("failed to create decoder", e);
                    return;
                }
            }
            // A failed configure or start is only printed, and the output thread is still started.
            try {
                codec.configure(mediaFormat, surface, null, 0);
                codec.start();
                LOG.info("setupDecoder done");
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputThread = createOutputThread();
            outputThread.start();
        }
    }

    /**
     * Releases the surface, then sets stopped so the output loop ends and releases the codec on
     * its own thread. Interrupting the decode thread wakes it from take(), which ends its loop.
     * The counters are logged last.
     */
    @Override
    public void release() {
        // Set first so decodeNal drops input and start refuses to restart.
        released = true;
        try {
            if (surface != null) {
                surface.release();
            }
        } catch (Exception e) {
            LOG.warn("failed to release surface " + surface + " " + e.getMessage());
            e.printStackTrace();
        }
        stopped.set(true);
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
        LOG.infoEveryMS(false, "counter:%s render:%.2f", stats, stats.getRenderRatio());
    }

    /**
     * Interrupts any current decode thread and replaces decodeThread, so the old loop exits at its
     * identity check. The new thread then rebuilds the codec in setupDecoder.
     */
    @Override
    public void start() throws IllegalStateException {
        // A decoder cannot be restarted after release().
        if (released) throw new IllegalStateException("video player is already released");
        if (decodeThread != null) {
            decodeThread.interrupt();
        }
        stopped.set(false);
        decodeThread = new Thread(this);
        decodeThread.start();
        started = true;
    }

    /**
     * Ensures stop and surface release still happen if release was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Stops the decoder only if release() was never called.
            if (!released) {
                LOG.warn("release while finalize");
                release();
            }
        } finally {
            super.finalize();
        }

    }

    /**
     * The codec is built first, so units taken from the queue have a codec to go to. The loop
     * blocks on the queue and hands each unit to sendToDecoder.
     */
    @Override
    public void run() {
        setupDecoder();
        LOG.info("decoder thread " + Thread.currentThread().getName() + " begin");
        for (; ; ) {
            // an earlier decode thread ends here once start has replaced it
            if (stopped.get() || decodeThread != Thread.currentThread()) {
                break;
            }
            long takeStart = SystemClock.elapsedRealtime();
            InputBuffer inputBuffer = null;
            try {
                // An interrupt from start or release leaves inputBuffer null, which ends the loop
                // below.
                inputBuffer = inputQueue.take();
            } catch (InterruptedException e) {
                LOG.info("take() interrupted " + e.getMessage());
            }
            if (inputBuffer == null) {
                break;
            }
            long takeTime = SystemClock.elapsedRealtime() - takeStart;
            // A take that returned within 20 ms means data is flowing, so yielding gives other
            // threads a turn between feeds.
            if (takeTime < 20) {
                Thread.yield();
            }
            // Checked again because stop may have been requested while take() was blocking.
            if (stopped.get()) {
                break;
            }
            sendToDecoder(inputBuffer);
        }
        LOG.warn("decode thread " + Thread.currentThread().getName() + " stopped");
    }

    /**
     * Only Integer and String values map to MediaFormat setters; other JSON values, such as
     * doubles or booleans, are logged and skipped.
     */
    private void applyVendorOptions(MediaFormat format) {
        Set<String> keys = vendorOptions.keySet();
        for (String key : keys) {
            Object val = vendorOptions.get(key);
            if (val instanceof Integer) {
                format.setInteger(key, (int) val);
            } else if (val instanceof String) {
                format.setString(key, (String) val);
            } else {
                LOG.info("key:" + key + " value:" + val + " not supported");
            }
        }
    }

    /**
     * Returns false and keeps the previous type when the argument is not in SUPPORTED_MIME_TYPES,
     * including null.
     */
    public boolean setMimeType(String mimeType) {
        for (String m : SUPPORTED_MIME_TYPES) {
            if (m.equals(mimeType)) {
                this.mimeType = mimeType;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * preferSoftDecoder and extraNal are set before the mediaFormat check, so they apply even when
     * that object is missing. Keys merge into vendorOptions, and a repeated key overwrites the
     * earlier value.
     */
    @Override
    public void configure(JSONObject config) {
        if (config == null) {
            LOG.info("decode is null");
            return;
        }
        preferSoftDecoder = config.optBoolean("preferSoftDecoder");
        String extraNal = config.optString("afterEachNal");
        if (!TextUtils.isEmpty(extraNal)) {
            this.extraNal = PlayerUtils.hexToBytes(extraNal);
        }
        JSONObject mediaFormat = config.optJSONObject("mediaFormat");
        if (mediaFormat == null) {
            LOG.info("media format null");
            return;
        }
        int count = 0;
        Iterator<String> iterator = mediaFormat.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object val = mediaFormat.opt(key);
            if (val != null) {
                vendorOptions.put(key, val);
                count++;
            }
        }
        if (count != 0) {
            LOG.info("put " + count + " media vendor");
        }
    }

    /**
     * Makes two attempts, each with a 150 microsecond timeout, to get an input buffer. Returning
     * false makes sendToDecoder retry the same unit.
     */
    private boolean feedInputBuffer(InputBuffer inputBuffer) {
        if (codec == null) {
            return false;
        }
        int index = codec.dequeueInputBuffer(150);
        if (index < 0) {
            index = codec.dequeueInputBuffer(150);
            if (index < 0) {
                return false;
            }
        }
        ByteBuffer codecBuffer = null;
        // Below Lollipop the buffer comes from the codec's input buffer array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codecBuffer = codec.getInputBuffer(index);
        } else {
            codecBuffer = codec.getInputBuffers()[index];
        }
        if (codecBuffer == null) {
            return false;
        }
        ((Buffer) codecBuffer).clear();
        // The whole unit is copied from position 0; a unit larger than the codec buffer makes put
        // throw, and sendToDecoder then drops it.
        byte[] bytes = inputBuffer.data;
        int size = bytes.length;
        codecBuffer.put(bytes, 0, size);
        int type = inputBuffer.type;
        int flags = 0;
        // Type 0 marks a key frame and types 2 and 3 (logged as PPS and SPS in decodeNal) mark
        // codec config; other types, including 4, get no flag.
        switch (type) {
            case 0:
                flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                break;
            case 2:
            case 3:
                flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                break;
        }
        // Wall-clock milliseconds stand in as the timestamp so deliverOutputFrame can compute
        // latency from the output's presentationTimeUs.
        long currentTimeMillis = System.currentTimeMillis();
        codec.queueInputBuffer(index, 0, size, currentTimeMillis, flags);
        stats.inputCount++;
        return true;

    }

    private void releaseOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
        codec.releaseOutputBuffer(index, true);
        stats.outputCount++;
    }

    /**
     * Types follow the same codes as feedInputBuffer. Type 4 switches the mime type to HEVC once
     * and raises formatChanged, so the decode thread rebuilds the codec before feeding the next
     * unit.
     */
    @Override
    public void decodeNal(byte[] buffer, int offset, int length, int type) {
        if (released) return;
        stats.received++;
        if (type == 3) {
            LOG.info("cache sps frame of length:" + buffer.length);
        } else if (type == 2) {
            LOG.info("cache pps frame of length:" + buffer.length);
        } else if (type == 0) {
            if (!keyFrameSeen) {
                keyFrameSeen = true;
            }
        } else if (type == 4) {
            LOG.info("found h265");
            if (!MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType)) {
                mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                formatChanged.set(true);
            }
        }
        byte[] data;
        // Copies only when a sub-range is given; a full array is queued as is, so the caller must
        // not reuse it.
        if (offset != 0 || length != buffer.length) {
            data = Arrays.copyOfRange(buffer, offset, offset + length);
        } else {
            data = buffer;
        }
        boolean isAdded = inputQueue.offer(new InputBuffer(data, type));
        // On a full queue the new unit is lost too, and all 100 pending units are discarded.
        if (!isAdded) {
            LOG.info("queue is full");
            inputQueue.clear();
        }
        if (extraNal != null && extraNal.length != 0) {
            // Offered after every unit, whether or not that unit was queued.
            inputQueue.offer(new InputBuffer(extraNal, 0));
        }
        stats.enqueued++;
    }

    /**
     * Retries the same unit until it is fed or the decoder is stopped. An IllegalStateException,
     * or a pending format change routed through one, waits 100 ms, rebuilds the codec with
     * resetDecoder and tries again. Any other exception drops the unit by counting it as success.
     * wait counts failed feeds, for the log line.
     */
    private void sendToDecoder(@NonNull InputBuffer inputBuffer) {
        if (codec == null) {
            LOG.warn("mDecoder is null. buffer will skipped");
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignore) {
            }
        }
        int wait = 0;
        long start = System.currentTimeMillis();
        boolean success;
        do {
            try {
                // Cleared before throwing, so one format change causes exactly one reset.
                if (formatChanged.get()) {
                    formatChanged.set(false);
                    throw new IllegalStateException("need resetCodec");
                }
                success = feedInputBuffer(inputBuffer);
                if (!success) {
                    wait++;
                }
            } catch (IllegalStateException illegalStateException) {
                LOG.warn("IllegalStateException");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
                resetDecoder();
                success = false;
            } catch (Exception e) {
                LOG.warn("sendToDecode failed " + e);
                success = true;
            }
            if (wait != 0) {
                LOG.info("consumed this buffer after:%d %d", wait, System.currentTimeMillis() - start);
            }
            if (stopped.get() || success) {
                return;
            }
        } while (true);
    }

    /**
     * Reads the decoded size from the new output format and reports it only when a listener is
     * set.
     */
    private void onFormatChanged(MediaFormat format) {
        LOG.info("Decoder format changed: " + format.toString());
        if (callback != null) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            callback.onSizeChanged(width, height);
        }
    }

    /**
     * Only counts a rendered frame; the texture itself is not used.
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        stats.rendered++;
    }

    private static class InputBuffer {
        /**
         * Only read by toString.
         */
        final long creationTime;
        final byte[] data;
        final int type;

        @Override
        public String toString() {
            return "VideoBuffer{type=" + type + ", creation=" + creationTime + "}";
        }

        private InputBuffer(byte[] byteBuffer, int videoBufferType) {
            creationTime = System.currentTimeMillis();
            data = byteBuffer;
            type = videoBufferType;
        }
    }
}
