/*
 * Pulls an RTMP stream through RtmpClient on a background thread, splits what it reads into FLV
 * tags, and passes audio payloads and H.264 parameter sets and frames to the listener from
 * getListener(). open() cancels any running reader and starts a new ReadThread. That thread first
 * waits for the old one to end, since all readers share this object's buffers and counters. Each
 * read is parsed one tag at a time, with leftover bytes shifted to the front of readBuffer, and
 * every second the frame and byte counts are reported and reset.
 */
package com.caldalor.player.core;

import java.util.concurrent.atomic.AtomicBoolean;

import com.caldalor.player.core.h264.SpsParser;

import net.butterflytv.rtmp_client.RtmpClient;

public class RtmpConnection extends Player {
    private static final Logger LOG = Logger.getLogger("RTMPConnection");
    private int headerSize = 13;
    private int readLength = 0;
    /**
     * Parsing always starts at index 0 of readBuffer; remainBuffer is scratch through which the
     * unparsed tail is copied back to index 0.
     */
    private byte[] readBuffer = new byte[512 * 1024];
    private byte[] remainBuffer = new byte[512 * 1024];
    private byte[] frameBuffer = new byte[512 * 1024];

    private byte[] dataBuffer = new byte[512 * 1024];
    private byte[] configBuffer = new byte[512 * 1024];
    private byte[] spsBuffer = new byte[1024];
    private byte[] ppsBuffer = new byte[1024];
    private String rtmpUrl;

    /**
     * Tallies written by the reader thread and cleared after each once-a-second onNetSpeed report.
     */
    private int videoFrames = 0;
    private int videoBytes = 0;

    private int audioFrames = 0;
    private int audioBytes = 0;

    private ReadThread readThread;
    private DelayClient netDelayMonitor;

    RtmpConnection(String url, int port) {
        LOG.info("new RTMPConnection " + hashCode());
        this.rtmpUrl = url;
    }

    void setNetDelayMonitor(DelayClient monitor) {
        LOG.info("setNetDelay " + monitor);
        this.netDelayMonitor = monitor;
    }

    /**
     * Does not wait for the reader to end; it only stops delivery and flags the thread, and open()
     * makes the next reader wait for it.
     */
    @Override
    public boolean close() {
        if (readThread != null) {
            // A thread still in its read reports nothing once it ends.
            readThread.setListener(null);
            readThread.cancel();
        }
        if (netDelayMonitor != null) {
            netDelayMonitor.stop();
        }
        return true;
    }

    @Override
    public boolean open() {
        close();
        LOG.info("connect url:" + this.rtmpUrl + " sessionId:" + this.getSessionId());
        readThread = new ReadThread(readThread);
        readThread.setListener(getListener());
        readThread.start();
        if (netDelayMonitor != null) {
            netDelayMonitor.setSessionId(getSessionId());
            netDelayMonitor.setListener(getListener());
            netDelayMonitor.start();
        }
        return true;
    }

    /**
     * A fresh instance is made on every open(). Callbacks other than onNetSpeed run under lock, so
     * once setListener(null) returns, none of them is in progress or still to come from this
     * thread.
     */
    private class ReadThread extends Thread {
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);
        private final RtmpClient rtmpClient = new RtmpClient();
        private volatile PlayerListener listener;
        private volatile boolean connected;
        private final Object lock = new Object();
        private Thread previous;

        /**
         * Reads only once the previous thread, cancelled by close(), has ended, as both use the
         * connection's buffers.
         */
        ReadThread(Thread previous) {
            this.previous = previous;
        }

        void setListener(PlayerListener listener) {
            synchronized (lock) {
                this.listener = listener;
            }
        }

        @Override
        public void run() {
            Exception error = null;
            try {
                if (previous != null) {
                    previous.join();
                    previous = null;
                }
                sleep(100);
                readLoop();
            } catch (Exception e) {
                error = e;
            }
            // The outcome is always reported, as unexpected unless cancel() was called. An
            // interrupt during the join or sleep ends up here as the error, and an early false
            // return from readLoop is reported as an unexpected end with a null exception.
            notifyDisconnected(!stopRequested.get(), error);
        }

        void cancel() {
            stopRequested.set(true);
            interrupt();
        }

        private boolean readLoop() throws RtmpClient.a {
            try {
                connected = false;
                readLength = 0;
                rtmpClient.a(rtmpUrl, false);
                if (!rtmpClient.b()) {
                    return false;
                }
                long notifyTime = System.currentTimeMillis();
                while (!stopRequested.get() && rtmpClient.b()) {
                    // A new read happens only once readLength is back to 0, so a read holding
                    // several tags is parsed over several passes with no read in between. onOpened
                    // is sent once, after the first read returns.
                    if (readLength == 0) {
                        readLength = rtmpClient.a(readBuffer, 0, readBuffer.length);
                        if (!connected) {
                            notifyConnected();
                            connected = true;
                        }
                    }
                    // A negative value ends the thread through the exception, which run() reports;
                    // zero simply loops.
                    if (readLength < 0) {
                        throw new RtmpClient.a(-16);
                    }
                    if (readLength == 0) {
                        continue;
                    }
                    // notify net speed
                    if (System.currentTimeMillis() - notifyTime >= 1000) {
                        if (listener != null) {
                            listener.onNetSpeed(videoFrames, videoBytes, audioFrames, audioBytes);
                        }
                        videoFrames = 0;
                        videoBytes = 0;
                        audioFrames = 0;
                        audioBytes = 0;
                        notifyTime = System.currentTimeMillis();
                    }
                    // The branch is chosen by the first byte of the buffer, so every pass must
                    // begin on a tag boundary. In the file-header branch the first 13 bytes are
                    // dropped and parsing resumes on the next pass; an unrecognised byte discards
                    // the rest of the read.
                    if (readBuffer[0] == 70) {
                        //跳过FLV文件头
                        readLength = readLength - headerSize;
                        frameBuffer = new byte[readLength];
                        System.arraycopy(readBuffer, headerSize, frameBuffer, 0, readLength);
                        System.arraycopy(frameBuffer, 0, readBuffer, 0, readLength);
                    } else if (readBuffer[0] == 8) {
                        audioFrames++;
                        // The byte counts add readLength, meaning all bytes still unparsed when
                        // the tag is reached, not the tag's own size.
                        audioBytes += readLength;
                        handleAudioTag(readBuffer, readLength);
                    } else if (readBuffer[0] == 9) {
                        videoFrames++;
                        videoBytes += readLength;
                        handleVideoTag(readBuffer, readLength);
                    } else {
                        readLength = 0;
                        LOG.info("data:error ?????");
                    }
                }
            } finally {
                // Runs on every exit from readLoop, including exceptions and the early false
                // return.
                rtmpClient.a();
            }
            return true;
        }

        /**
         * The payload length is the 24-bit size at bytes 1–3 minus 2, and the payload starts at
         * 13; the tag plus its 4 trailing bytes takes up 13+size+4 bytes. For example, bytes 00 01
         * 02 give 258, so 256 bytes from index 13 go to dispatchPayload, 273 are consumed, and any
         * remainder moves to index 0.
         */
        private void handleAudioTag(byte[] data, int length) {
            int size = ((data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff) - 2;
            checkTagSize(data, headerSize, size);
            readLength = readLength - headerSize - size - 4;
            dataBuffer = new byte[size];
            System.arraycopy(data, headerSize, dataBuffer, 0, size);
            dispatchPayload(dataBuffer);
            if (readLength > 0) {
                System.arraycopy(data, size + headerSize + 4, remainBuffer, 0, readLength);
                System.arraycopy(remainBuffer, 0, data, 0, readLength);
            } else {
                readLength = 0;
            }
        }

        private void handleVideoTag(byte[] data, int length) {
            int timeStamp = 0;
            // Bytes 4–6 form a 24-bit big-endian value, passed to the monitor for every video tag
            // before its type is checked.
            timeStamp = timeStamp | (data[4] & 0xff) << 16 | (data[5] & 0xff) << 8 | (data[6] & 0xff);
            if (netDelayMonitor != null) {
                netDelayMonitor.addCommand(timeStamp);
            }
            // Drops 22 bytes so that the SPS length sits at bytes 0–1, and copies the SPS into
            // spsBuffer after a 00 00 00 01 prefix. The shift by sps_length+3 then puts the PPS
            // length at 0–1. The PPS shift of pps_length+6 also covers the 4 bytes after the tag,
            // so whatever is left starts at the next tag.
            if (data[11] == 23 && data[12] == 0) {
                //关键帧配置，提取SPS和PPS并加上00 00 00 01起始码
                readLength = readLength - headerSize - 9;
                configBuffer = new byte[readLength];
                System.arraycopy(data, headerSize + 9, configBuffer, 0, readLength);
                System.arraycopy(configBuffer, 0, data, 0, readLength);
                //SPS
                int sps_length = (data[0] & 0xff) << 8 | data[1] & 0xff;
                System.arraycopy(data, 2, spsBuffer, 4, sps_length);
                spsBuffer[3] = 1;
                readLength = readLength - sps_length - 3;
                System.arraycopy(data, sps_length + 3, configBuffer, 0, readLength);
                System.arraycopy(configBuffer, 0, data, 0, readLength);
                //PPS
                int pps_length = data[0] << 8 | data[1] & 0xff;
                System.arraycopy(data, 2, ppsBuffer, 4, pps_length);
                ppsBuffer[3] = 1;
                readLength = readLength - pps_length - 6;
                System.arraycopy(data, pps_length + 6, configBuffer, 0, readLength);
                System.arraycopy(configBuffer, 0, data, 0, readLength);
                byte[] sps_config = new byte[sps_length + 5];
                byte[] pps_config = new byte[pps_length + 5];
                System.arraycopy(spsBuffer, 0, sps_config, 0, sps_length + 4);
                System.arraycopy(ppsBuffer, 0, pps_config, 0, pps_length + 4);
                // frame types: 3 SPS, 2 PPS, 0 key frame, 1 P frame
                dispatchFrame(sps_config, 3);
                dispatchFrame(pps_config, 2);
            } else if (data[11] == 23 && data[12] == 1) {
                //关键帧，提取00 00 00 size
                int size = (data[16] & 0xff) << 24 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 8 | data[19] & 0xff;
                // The frame length is the 4-byte big-endian value at 16–19, and the frame starts
                // at 20. For example, size 1000 with readLength 1500 dispatches bytes 20–1019,
                // consumes 1024 bytes and moves 476 to index 0.
                checkTagSize(data, 20, size);
                configBuffer = new byte[size];
                System.arraycopy(data, 20, configBuffer, 0, size);
                dispatchFrame(configBuffer, 0);
                readLength = readLength - size - 24;
                if (readLength > 0) {
                    System.arraycopy(data, 20 + size + 4, remainBuffer, 0, readLength);
                    System.arraycopy(remainBuffer, 0, data, 0, readLength);
                } else {
                    readLength = 0;
                }
            } else if (data[11] == 39 && data[12] == 1) {
                //P帧，提取00 00 00 size
                int size = (data[16] & 0xff) << 24 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 8 | data[19] & 0xff;
                // Same layout and byte accounting as the key-frame branch, but dispatched as type
                // 1.
                checkTagSize(data, 20, size);
                configBuffer = new byte[size];
                System.arraycopy(data, 20, configBuffer, 0, size);
                dispatchFrame(configBuffer, 1);
                readLength = readLength - size - 24;
                if (readLength > 0) {
                    System.arraycopy(data, 24 + size, remainBuffer, 0, readLength);
                    System.arraycopy(remainBuffer, 0, data, 0, readLength);
                } else {
                    readLength = 0;
                }
            } else {
                //其他视频tag（如序列结束），整体跳过
                int size = (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
                // The whole tag is skipped: its 24-bit size plus the 11 header bytes and 4
                // trailing bytes.
                checkTagSize(data, 11, size);
                readLength = readLength - size - 15;
                if (readLength > 0) {
                    System.arraycopy(data, 15 + size, remainBuffer, 0, readLength);
                    System.arraycopy(remainBuffer, 0, data, 0, readLength);
                } else {
                    readLength = 0;
                }
            }
        }

        /**
         * Bounds the size by the array length past offset, so the copies that follow stay inside
         * the array; it does not compare against readLength. The exception ends readLoop and is
         * reported by run().
         */
        private void checkTagSize(byte[] data, int offset, int size) {
            if (size < 0 || size > data.length - offset) {
                throw new IllegalStateException("invalid tag size " + size);
            }
        }

        private void notifyConnected() {
            LOG.info("notifyConnected " + RtmpConnection.this.hashCode());
            synchronized (lock) {
                if (listener != null) {
                    listener.onOpened();
                }
            }
        }

        private void notifyDisconnected(boolean unexpected, Exception e) {
            LOG.info("notifyDisconnected. " + RtmpConnection.this.hashCode() + " " + unexpected + " " + e);
            synchronized (lock) {
                if (listener != null) {
                    listener.onResult(unexpected, e);
                }
            }
        }

        /**
         * For type 3 the SPS is parsed after its 4-byte prefix, and onVideoSize fires only for a
         * positive width and height. A parse failure is logged, and the frame is still delivered.
         */
        private void dispatchFrame(byte[] data, int type) {
            // type 3 carries the SPS
            if (type == 3) {
                try {
                    SpsParser.SpsInfo spsInfo = SpsParser.parse(data, 4, data.length);
                    if (spsInfo.width > 0 && spsInfo.height > 0) {
                        synchronized (lock) {
                            if (listener != null) {
                                listener.onVideoSize(spsInfo.width, spsInfo.height);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("failed to parse sps " + e.getMessage());
                }
            }
            synchronized (lock) {
                if (listener != null) {
                    // 2: video data
                    listener.onData(2, data, type);
                }
            }
        }

        private void dispatchPayload(byte[] data) {
            synchronized (lock) {
                if (listener != null) {
                    // 1: audio data
                    listener.onData(1, data, 0);
                }
            }
        }
    }
}
