/*
 * Hardware video decoding over Android MediaCodec. decodeNal caches SPS, PPS and key frames,
 * creates the codec on first use and enqueues each NAL into a bounded queue. The decode thread
 * (run) takes entries and feeds them to codec input buffers, and a per-codec output thread drains
 * decoded frames to the Surface while it tracks latency. Both threads share the codec through
 * mDecoder, with lock guarding setup, input and release, and both stop on the stopped flag.
 * release ends both threads: the codec is released on the output thread, or the release listener
 * fires at once if no codec was ever set up.
 */
package com.caldalor.player.core.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.caldalor.player.core.Logger;
import com.caldalor.player.core.h264.PlayerUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 硬解码实现
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class AndroidVideoDecoder extends VideoDecoder implements Runnable {

    private static final Logger LOG = Logger.getLogger("VideoPlayer2");
    // Render target passed to configure, so decoded output buffers are drawn to it rather than
    // copied out.
    private final Surface surface;
    // Switched to HEVC by decodeNal on a type 4 marker; only read when setupDecoder creates the
    // next codec.
    private String codecMime = "video/avc";

    // Copies of the last SPS, PPS and key frame NAL seen, handed out through the getters.
    private byte[] spsData;
    private byte[] ppsData;
    private byte[] keyFrameData;
    // Optional bytes from configure's afterEachNal hex string, queued as a type 0 entry after
    // every accepted NAL.
    private byte[] afterEachNal;

    // When set, setupDecoder first tries the named Google software H.264 decoder and falls back to
    // createDecoderByType.
    private boolean preferSoftDecoder;

    // Guards codec creation, replacement, input submission and codec release, so these steps never
    // overlap on one codec.
    private final Object lock = new Object();
    // Set once by release; afterwards decodeNal and setupDecoder return at once and start throws.
    private boolean released = false;
    private ReleaseListener releaseListener;

    public interface ReleaseListener {
        void onRelease();
    }

    public AndroidVideoDecoder(Surface surface) {
        super(surface);
        this.surface = surface;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        stats.rendered ++;
    }

    @Override
    public void onVideoSizeChanged(int newWidth, int newHeight) {
        if (newWidth == mWidth && newHeight == mHeight) {
            return;
        }
        LOG.info("updateVideoSize " + newWidth + " " + newHeight);
    }

    public void setReleaseListener(ReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    private static class VideoBuffer {
        final byte[] data;
        final int type;
        /**
         * Wall-clock time at construction, used only by toString.
         */
        final long creationTime = System.currentTimeMillis();

        @Override
        public String toString() {
            return "VideoBuffer{" +
                    "type=" + type +
                    ", creation=" + creationTime +
                    '}';
        }

        private VideoBuffer(byte[] data, int type) {
            this.data = data;
            this.type = type;
        }

    }

    private boolean started = false;
    private volatile MediaCodec mDecoder;
    // Bounded to 100 entries; when offer fails, decodeNal clears it and rebuilds the codec instead
    // of blocking the caller.
    private final LinkedBlockingQueue<VideoBuffer> inputQueue = new LinkedBlockingQueue<>(100);
    private volatile Thread decodeThread, outputThread;
    // Size given to createVideoFormat in setupDecoder; a zero in either makes setup return without
    // a codec.
    private int mWidth = 720;
    private int mHeight = 1280;
    // statsStartTime, frameCount and latencySum form a one-second window for decodeLatency,
    // touched only by drainOutputBuffer on the output thread.
    private long statsStartTime;
    private int frameCount;
    private int latencySum;
    // Gate for type 1 frames: until a key frame arrives or setWaitKeyFrame(false) is called,
    // decodeNal drops them.
    private boolean mGotKeyFrame = false;
    private final Map<String, Object> extraMediaFormat = new HashMap<>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    // One flag stops both the decode loop and the output loop; only release sets it.
    private final AtomicBoolean stopped = new AtomicBoolean();

    // The loop ends once stopped is set, or once setupDecoder interrupts it to replace the codec.
    // Once stopped, the codec is released on this thread, after the last dequeue; a replaced codec
    // is released by setupDecoder.
    private Thread createOutputThread() {
        return new Thread("AndroidVideoDecoder.outputThread") {
            @Override
            public void run() {
                while (!stopped.get() && !isInterrupted()) {
                    drainOutputBuffer();
                }
                if (stopped.get()) {
                    releaseCodec();
                }
            }
        };
    }

    private void drainOutputBuffer() {
        try {
            // Waits up to 100 ms (the timeout is in microseconds) for a decoded frame; a format
            // change and the negative try-again codes just return, so the loop re-checks its exit
            // conditions.
            final int index = mDecoder.dequeueOutputBuffer(bufferInfo, 100 * 1000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return;
            } else if (index < 0) {
                return;
            }
            final long time = System.currentTimeMillis();
            // presentationTimeUs holds the System.currentTimeMillis value that sendInput queued,
            // so delay is milliseconds from input submission to output.
            final long delay = time - bufferInfo.presentationTimeUs;
            if (statsStartTime == 0) {
                statsStartTime = time;
            }
            // Frames inside the first second of the window add to the sum; the first frame after
            // that closes the window without being counted. Example: 30 frames summing 600 ms over
            // a 1000 ms window give 600 * 1000 / 1000 / 30 = 20.
            if ((time - statsStartTime) / 1000 == 0) {
                latencySum += delay;
                frameCount++;
            } else {
                decodeLatency = latencySum * 1000.0F / (time - statsStartTime) / frameCount;
                latencySum = 0;
                frameCount = 0;
                statsStartTime = time;
            }
            releaseOutput(index, bufferInfo);
        } catch (IllegalStateException e) {
            LOG.warn("deliverDecodedFrame failed");
        }
    }

    private void releaseCodec() {
        LOG.info("Releasing MediaCodec on output thread");
        // Taking lock waits for any sendInput or setupDecoder that is using the codec before
        // stopping it.
        synchronized (lock) {
            try {
                mDecoder.stop();
            } catch (Exception e) {
                LOG.info("Media decoder stop failed while release " + e.getMessage());
            }
            try {
                mDecoder.release();
            } catch (Exception e) {
                LOG.info("Media decoder release failed", e);
            }
        }
        LOG.info("Release on output thread done");
        // The listener is cleared after its call, so one registration fires at most once here.
        if (releaseListener != null) {
            releaseListener.onRelease();
            releaseListener = null;
        }
    }

    // decodeNal holds the lock when calling this; the nested synchronized block re-enters it. It
    // returns without a codec after release, when either dimension is zero or creation fails.
    private void setupDecoder() {
        if (released) {
            return;
        }
        if (mWidth == 0 || mHeight == 0) {
            LOG.warn("invalid width/height " + mWidth + "," + mHeight);
            return;
        }
        // Extra keys from configure are applied on top of the MIME type and size.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecMime, mWidth, mHeight);
        applyMediaVendor(mediaFormat);
        synchronized (lock) {
            // Rechecked after acquiring lock, as release may have run while this thread waited.
            if (released) {
                return;
            }
            // end the output thread of the codec being replaced
            if (outputThread != null) {
                outputThread.interrupt();
            }
            // The replaced codec is stopped and released here, not by its output thread, which
            // releases only once stopped is set.
            if (mDecoder != null) {
                try {
                    mDecoder.stop();
                } catch (Exception e) {
                    LOG.info("setupDecoder decoder stop failed " + e.getMessage());
                }
                try {
                    mDecoder.release();
                } catch (Exception e) {
                    LOG.info("setupDecoder decoder release failed", e);
                }
                mDecoder = null;
            }
            try {
                if (preferSoftDecoder) {
                    // A failure here leaves mDecoder null, so the type-based lookup below still
                    // runs.
                    mDecoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
                    LOG.info("use soft decoder");
                }
            } catch (Exception e) {
                LOG.warn("failed to create soft decoder");
            }
            try {
                if (mDecoder == null) {
                    mDecoder = MediaCodec.createDecoderByType(codecMime);
                }
                if (mDecoder == null) {
                    LOG.error("failed to create decoder");
                    return;
                } else {
                    LOG.info("new MediaCodec " + mDecoder);
                }
            } catch (Exception e) {
                LOG.error("failed to create decoder", e);
                return;
            }
            try {
                // Exceptions from configure or start are only printed, and setup goes on to start
                // the output thread.
                mDecoder.configure(mediaFormat, surface, null, 0);
                mDecoder.start();
                LOG.info("setupDecoder done");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // replace the output thread
            outputThread = createOutputThread();
            outputThread.start();
        }
    }

    @Override
    public void onReady(boolean ready) {
    }

    @Override
    public void release() {
        // released blocks new input in decodeNal; stopped ends both loops, and the interrupt wakes
        // the decode thread from take().
        released = true;
        stopped.set(true);
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
        // With stopped already set, the interrupted output thread leaves its loop, releases the
        // codec and then calls the listener.
        if (outputThread != null) {
            outputThread.interrupt();
            outputThread = null;
        } else if (releaseListener != null) {
            // No codec was set up yet, so there is nothing left to release.
            releaseListener.onRelease();
            releaseListener = null;
        }
    }

    // Restartable until release. Each call replaces the decode thread; the old one is
    // interrupted out of take() and ends at its next loop, as it is no longer decodeThread.
    @Override
    public void start() throws IllegalStateException {
        if (released) {
            throw new IllegalStateException("video player is already released");
        }
        // The old thread, once interrupted, gets a null entry from take() or sees that
        // decodeThread changed, and exits.
        if (decodeThread != null) {
            decodeThread.interrupt();
        }
        stopped.set(false);
        decodeThread = new Thread(this);
        decodeThread.start();
        started = true;
    }

    // Returns the cached array itself, not a copy; null until the first type 0 NAL.
    public byte[] getKeyFrame() {
        return keyFrameData;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!released) {
                LOG.warn("release while finalize");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    public byte[] getPps() {
        return ppsData;
    }

    public byte[] getSps() {
        return spsData;
    }

    @Override
    public void run() {
        LOG.info("decoder thread " + Thread.currentThread().getName() + " begin");
        // Runs until release, or until start installs a newer decode thread.
        while (!stopped.get() && decodeThread == Thread.currentThread()) {
            final long time = SystemClock.elapsedRealtime();
            VideoBuffer element = null;
            try {
                // Blocks for the next NAL; an interrupt leaves element null and ends the loop.
                element = inputQueue.take();
            } catch (InterruptedException e) {
                LOG.info("take() interrupted " + e.getMessage());
            }
            if (element == null) {
                break;
            }
            // Paces input: an entry that arrived within 20 ms of asking is held another 15 ms, so
            // a backlog drains at no more than about one entry per 15 ms.
            if (SystemClock.elapsedRealtime() - time < 20) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Rechecked after the sleep so an entry is not fed to a codec that release is
            // stopping.
            if (stopped.get()) {
                break;
            }
            decodeBuffer(element);
        }
        LOG.warn("decode thread " + Thread.currentThread().getName() + " stopped");
    }

    @Override
    public void configure(JSONObject decode) {
        if (decode == null) {
            LOG.info("decode is null");
            return;
        }
        // optBoolean yields false when the key is absent, so hardware decoding stays the default.
        preferSoftDecoder = decode.optBoolean("preferSoftDecoder");
        String hex = decode.optString("afterEachNal");
        if (!TextUtils.isEmpty(hex)) {
            afterEachNal = PlayerUtils.hexToBytes(hex);
        }
        JSONObject mediaFormat = decode.optJSONObject("mediaFormat");
        if (mediaFormat == null) {
            LOG.info("media format null");
            return;
        }
        int count = 0;
        // Entries accumulate across calls and a repeated key overwrites the earlier value; they
        // take effect at the next setupDecoder, and null values are skipped.
        for (Iterator<String> it = mediaFormat.keys(); it.hasNext(); ) {
            final String key = it.next();
            Object value = mediaFormat.opt(key);
            if (value == null) {
                continue;
            }
            extraMediaFormat.put(key, value);
            count++;
        }
        if (count != 0) {
            LOG.info("put " + count + " media vendor");
        }
    }

    // False lets type 1 frames through before any key frame arrives.
    public void setWaitKeyFrame(boolean wait) {
        mGotKeyFrame = !wait;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private boolean sendInput(VideoBuffer element) {
        // Called with lock held from decodeBuffer; false means there is no codec or no free input
        // slot, and the caller retries.
        if (mDecoder == null) {
            return false;
        }
        // Two short polls of 150 microseconds each before giving up on this attempt.
        int index = mDecoder.dequeueInputBuffer(150);
        if (index < 0) {
            index = mDecoder.dequeueInputBuffer(150);
            if (index < 0) {
                return false;
            }
        }
        final ByteBuffer[] inputBuffers;
        final ByteBuffer inputBuffer;
        // getInputBuffer(index) exists from API 21; older devices index the array from
        // getInputBuffers instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = mDecoder.getInputBuffer(index);
        } else {
            inputBuffers = mDecoder.getInputBuffers();
            inputBuffer = inputBuffers[index];
        }
        if (inputBuffer == null) {
            return false;
        }
        // Clearing resets position and limit so the NAL is written from offset 0; a NAL larger
        // than the buffer throws BufferOverflowException, which decodeBuffer's generic catch
        // handles.
        inputBuffer.clear();
        final byte[] data = element.data;
        final int length = data.length;
        inputBuffer.put(data, 0, length);
        int flag = 0, type = element.type;
        // Types 3 and 2 (SPS and PPS) go in as codec config and type 0 as a key frame; types 1, 4
        // and any other value carry no flag.
        switch (type) {
            case 0:
                flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                break;
            case 1:
                break;
            case 2:
            case 3:
                flag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                break;
        }

        // Presentation time is wall-clock milliseconds, which drainOutputBuffer subtracts from the
        // output time to measure latency.
        final long pts = System.currentTimeMillis();
        mDecoder.queueInputBuffer(index, 0, length, pts, flag);
        stats.inputCount ++;

        return true;
    }

    private void applyMediaVendor(MediaFormat mediaFormat) {
        // Only Integer and String values map onto MediaFormat; JSON doubles, longs and booleans
        // are logged and left out.
        for (String key : extraMediaFormat.keySet()) {
            Object value = extraMediaFormat.get(key);
            if (value instanceof Integer) {
                mediaFormat.setInteger(key, (Integer) value);
            } else if (value instanceof String) {
                mediaFormat.setString(key, (String) value);
            } else {
                LOG.info("key:" + key + " value:" + value + " not supported");
            }
        }
    }

    private void releaseOutput(int index, MediaCodec.BufferInfo info) {
        // Passing true renders the frame to the configured Surface as the buffer is returned.
        mDecoder.releaseOutputBuffer(index, true);
        stats.outputCount ++;
    }

    // type: 0 key frame, 1 other frame, 2 pps, 3 sps, 4 h265 marker
    @Override
    public void decodeNal(byte[] buffer, int offset, int length, int type) {
        // After release every NAL is ignored, SPS and PPS caching included.
        if (released) {
            return;
        }
        stats.received ++;
        if (type == 3) {
            LOG.info("cache sps frame of length:" + buffer.length);
            // Caches a copy of the whole array, so later writes by the caller do not change it.
            spsData = Arrays.copyOf(buffer, buffer.length);
        } else if (type == 2) {
            LOG.info("cache pps frame of length:" + buffer.length);
            ppsData = Arrays.copyOf(buffer, buffer.length);
        }
        if (type == 0) {
            if (!mGotKeyFrame) {
                mGotKeyFrame = true;
            }
            keyFrameData = Arrays.copyOf(buffer, buffer.length);
        } else if (type == 4) {
            LOG.info("found h265");
            codecMime = "video/hevc";
        }
        // Double-checked under lock so concurrent callers create only one codec; the first NAL of
        // any type triggers setup, and if setup fails the next NAL tries again.
        if (mDecoder == null) {
            LOG.info("mDecoder is null, setup thread: " + Thread.currentThread().toString());
            synchronized (lock) {
                if (mDecoder == null) {
                    setupDecoder();
                }
            }
        }
        // Type 1 frames are dropped until mGotKeyFrame is set; a type 0 NAL has already set it
        // above, and other types always pass.
        if (!mGotKeyFrame && type == 1) {
            LOG.info("escape " + type);
            return;
        }
        // The queued entry shares the caller's array. A full queue of 100 entries discards the
        // whole backlog and this NAL, then the codec is rebuilt so decoding restarts from later
        // input.
        if (!inputQueue.offer(new VideoBuffer(buffer, type))) {
            LOG.info("queue is full");
            inputQueue.clear();
            synchronized (lock) {
                setupDecoder();
            }
        }
        // The result of this offer is ignored, so the extra entry is dropped when the queue is
        // full.
        if (afterEachNal != null && afterEachNal.length != 0) {
            inputQueue.offer(new VideoBuffer(afterEachNal, 0));
        }
        // Counted even when the NAL was lost to a full queue.
        stats.enqueued ++;
    }

    private void decodeBuffer(VideoBuffer element) {
        if (mDecoder == null) {
            return;
        }
        if (element == null) {
            return;
        }

        try {
            // Up to five attempts, 50 ms apart, each holding lock only during sendInput so setup
            // and release can run in between; an interrupt during the sleep exits through the
            // generic catch and drops the entry.
            for (int i = 0; i < 5 && !stopped.get(); i++) {
                synchronized (lock) {
                    if (sendInput(element)) {
                        break;
                    }
                }
                Thread.sleep(50);
                LOG.error("sendToDecode return false after " + i + " retry. type:" + element.type);
            }
        } catch (IllegalStateException e) {
            LOG.warn("IllegalStateException");
        } catch (Exception e) {
            LOG.warn("sendToDecode failed " + e);
        }
    }
}
