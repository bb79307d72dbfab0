/*
 * Decodes queued AAC frames with MediaCodec on its own thread and passes each decoded buffer to a
 * FrameSink. Producers call enqueue, which may drop frames while the queue is backed up. run
 * configures the codec, loops in decodeLoop until stopDecode sets the stop flag, then releases the
 * codec. Each loop pass takes one frame, copies it into a codec input buffer and drains at most
 * one output buffer into the sink; codec state errors trigger restartDecoder. The bufferInfo field
 * is filled by dequeueOutput and read by deliver, so both must run on this thread.
 */
package com.caldalor.player.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioDecodeThread extends Thread {

    private static final Logger logger = Logger.getLogger("AudioDecodeThread");


    /**
     * Holds at most 25 frames; when it is full, the offer in enqueue fails and the frame is logged
     * and lost.
     */
    private final LinkedBlockingQueue<byte[]> pendingQueue = new LinkedBlockingQueue<>(25);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final MediaFormat format;

    private MediaCodec codec;

    /**
     * Reused for every output dequeue; it describes the buffer just dequeued until the next
     * dequeue overwrites it.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private FrameSink sink;

    /**
     * While the queue stays backed up it cycles 2 through 9 and then 0; a value of 0 marks the
     * current frame for dropping.
     */
    private long dropPhase = 1;

    /**
     * Only enqueue writes these. totalCount includes dropped frames, but not frames refused by a
     * full queue or rejected as too short.
     */
    private int totalCount = 0;
    private int dropCount = 0;

    AudioDecodeThread(MediaFormat format) {
        this.format = format;
    }

    /**
     * Failures are only printed, so the caller carries on with whatever codec state results.
     */
    private void configureDecoder() {
        try {
            codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            codec.configure(format, null, null, 0);
            codec.start();
            logger.info("audioDecoder " + codec + " created");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to 500 ms (500,000 µs) for a free input buffer. Here -2 is this class's own marker
     * for an IllegalStateException, and decodeLoop answers it with a restart.
     */
    private int dequeueInput() {
        try {
            return codec.dequeueInputBuffer(TimeUnit.MILLISECONDS.toMicros(500));
        } catch (IllegalStateException ime) {
            logger.info("dequeueInputBuffer failed " + ime.getMessage());
            return -2;
        }
    }

    /**
     * Pauses one second, ignoring an interrupt, then releases the current codec and builds a new
     * one through configureDecoder.
     */
    private void restartDecoder() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (codec != null) {
            codec.release();
        }

        configureDecoder();
        try {
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IllegalStateException ime) {
            ime.printStackTrace();
        }
    }

    /**
     * A failing stop is only printed, so release still runs; setting codec to null makes a second
     * call do nothing.
     */
    private void releaseDecoder() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
            logger.info("audioDecoder " + codec + " released");
            codec = null;
        }
    }

    private void decodeLoop() {
        log("enter");

        // The first poll waits up to five minutes for a frame; once any poll returns, later polls
        // wait only 5 ms so the loop keeps cycling.
        long timeoutMs = 300000;
        while (!stopped.get()) {
            byte[] pending = null;
            try {
                pending = pendingQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
                timeoutMs = 5;
            } catch (InterruptedException ie) {
                // After an interrupt, pending stays null; the stop check below ends the loop, or
                // else the pass is skipped.
                logger.info("take() interrupted");
            }
            if (stopped.get()) {
                break;
            }

            if (pending == null) {
                continue;
            }
            int inputIndex = dequeueInput();
            // The codec is restarted once and the dequeue retried once; if the retry still finds
            // no buffer, this frame is dropped.
            if (inputIndex == -2) {
                restartDecoder();
                inputIndex = dequeueInput();
            }
            // Without a free input buffer (INFO_TRY_AGAIN_LATER) the frame is dropped, but the
            // output below is still drained: the codec frees input buffers only as output is
            // released.
            if (inputIndex >= 0) {
                try {
                    ByteBuffer buffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        buffer = codec.getInputBuffer(inputIndex);
                    } else {
                        buffer = codec.getInputBuffers()[inputIndex];
                    }

                    buffer.clear();
                    buffer.put(pending);
                    // The whole frame is queued at offset 0, with presentation time 0 and no
                    // flags.
                    codec.queueInputBuffer(inputIndex, 0, pending.length, 0, 0);
                } catch (IllegalStateException ime) {
                    restartDecoder();
                } catch (Exception e) {
                    // Any other failure, such as a frame larger than the input buffer, loses only
                    // this frame and keeps the codec.
                    e.printStackTrace();
                    logger.error("why???");
                }
            }

            // At most one output buffer is drained per frame taken, waiting up to 5 ms for it.
            try {
                OutputBuffer outputBuffer = dequeueOutput(5);
                if (outputBuffer != null) {
                    deliver(outputBuffer.buffer, bufferInfo);
                    // The sink has to finish with the buffer before this call hands it back to the
                    // codec; false means nothing is rendered to a surface.
                    codec.releaseOutputBuffer(outputBuffer.index, false);
                }
            } catch (IllegalStateException ime) {
                restartDecoder();
            }
        }
    }

    public void setSink(FrameSink sink) {
        this.sink = sink;
    }

    /**
     * Called from another thread. Clearing the queue discards frames not yet decoded, and the
     * interrupt wakes a blocked poll at once. It does not wait for the thread to end; run releases
     * the codec itself.
     */
    void stopDecode() {
        logger.info("stopDecode");
        stopped.set(true);
        pendingQueue.clear();
        interrupt();
    }

    @Override
    public void run() {
        logger.info("decoder thread " + getName() + " begin");
        try {
            // Raising the priority is best-effort; if it fails, a warning is logged and decoding
            // runs at the default priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        } catch (Exception e) {
            logger.warn("failed to set thread priority " + e.getMessage());
        }
        configureDecoder();
        try {
            decodeLoop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The codec is released whether the loop ends normally or by an exception.
            releaseDecoder();
        }
        logger.info("decoder thread " + getName() + " end");
    }

    String getStats() {
        // Ratio of dropped to total frames: 10 drops out of 200 frames prints 0.05. The zero check
        // stops a fresh decoder from dividing 0 by 0 and printing NaN.
        return String.format("total:%d drop:%d %.2f", totalCount, dropCount, dropCount == 0 ? 0 : dropCount * 1f / totalCount);
    }

    void enqueue(byte[] data) {
        // Null input and frames shorter than 7 bytes are ignored and not counted.
        if (data == null || data.length < 7) {
            return;
        }
        // while the queue is backed up, drop one of every ten frames
        if (pendingQueue.size() > 2) {
            dropPhase = (dropPhase + 1) % 10;
        } else {
            dropPhase = 1;
        }
        ++totalCount;
        if (dropPhase == 0) {
            ++dropCount;
            return;
        }
        boolean ok = pendingQueue.offer(data);
        if (!ok) {
            logger.info("enqueue failed");
        }
    }

    /**
     * Pairs a codec output buffer with its index, so the index can be released after delivery.
     */
    private static class OutputBuffer {
        final ByteBuffer buffer;
        final int index;

        private OutputBuffer(ByteBuffer buffer, int index) {
            this.buffer = buffer;
            this.index = index;
        }
    }

    /**
     * Skips past buffers-changed and format-changed notices and returns null if nothing is ready
     * within the timeout. Otherwise it wraps the indexed buffer, and dequeues again if that buffer
     * is null. Every dequeue refills bufferInfo.
     */
    private OutputBuffer dequeueOutput(int outQueueTimeOutMs) {
        while (true) {
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TimeUnit.MILLISECONDS.toMicros(outQueueTimeOutMs));
            ByteBuffer buffer = null;
            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                    logger.info("Decoder output buffers changed");
                    continue;
                }
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                    MediaFormat newFormat = codec.getOutputFormat();
                    logger.info("Decoder format changed: " + newFormat.toString());
                    continue;
                }
                case MediaCodec.INFO_TRY_AGAIN_LATER: {
                    return null;
                }
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        buffer = codec.getOutputBuffer(outputBufferIndex);
                    } else {
                        ByteBuffer outputBuffers[] = codec.getOutputBuffers();
                        buffer = outputBuffers[outputBufferIndex];
                    }
                    if (buffer != null) {
                        return new OutputBuffer(buffer, outputBufferIndex);
                    }
                    break;
            }
        }
    }

    /**
     * Sink exceptions are logged and swallowed, so decodeLoop still releases the output buffer;
     * with no sink set, the decoded data is discarded.
     */
    private void deliver(@NonNull ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        try {
            if (sink != null) {
                sink.onBuffer(data, bufferInfo);
            }
        } catch (Exception e) {
            logger.info("sink failed " + e.getMessage());
        }
    }

    /**
     * Puts this object's hash code in hex and the calling thread id ahead of the args; for
     * example, log("enter") produces "[1b2c3d] tid:17 enter".
     */
    private void log(String format, Object... args) {
        Object[] newArgs = new Object[args.length + 2];
        System.arraycopy(args, 0, newArgs, 2, args.length);
        newArgs[0] = hashCode();
        newArgs[1] = Thread.currentThread().getId();
        logger.info(String.format(Locale.getDefault(), "[%x] tid:%d " + format, newArgs));
    }

    /**
     * Called on the decode thread for each decoded buffer; bufferInfo.size gives the number of
     * valid bytes, and the buffer goes back to the codec as soon as the call returns.
     */
    public interface FrameSink {
        void onBuffer(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);
    }
}
