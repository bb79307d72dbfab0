/*
 * Measures network delay against a separate TCP server and reports it through a PlayerListener. A
 * supervisor thread, started by start and running until stop, checks every 10 ms and launches a
 * sender or receiver thread whenever its running flag is false, so each is relaunched after it
 * exits. The sender connects and sends a type-1 handshake with the session id and local time. On a
 * type-3 reply it publishes the input stream, then sends each command from addCommand as a type-5
 * message. The receiver folds type-8 messages into per-second averages. setSessionId must precede
 * start, since the handshake encodes sessionId.
 */
package com.caldalor.player.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DelayClient {
    private String host;
    private int port;
    private String sessionId;
    private Player.PlayerListener listener;

    /**
     * Commands waiting to be sent, oldest first; every access holds lock because addCommand runs
     * on caller threads and pollCommand on the sender thread.
     */
    private LinkedList<Integer> pendingQueue = new LinkedList<Integer>();
    private Lock lock = new ReentrantLock();
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Read by all three threads; once true, each loop ends after its current pass.
     */
    private volatile boolean stopped = false;
    private byte[] sendBuffer = new byte[1024];
    private byte[] recvBuffer = new byte[1024];

    /**
     * Averages from the last report; the totals and counts below hold the current window and are
     * zeroed at each report.
     */
    private int avgValue = 0;
    private int avgDelay = 0;
    private int totalValue = 0;
    /**
     * A long because it sums millisecond differences over every sample in a window.
     */
    private long totalDelay = 0;
    private int sampleCount = 0;
    private int delayCount = 0;

    /**
     * Start of the current report window, overwritten when the receiver starts.
     */
    long lastReportTime = 1;
    /**
     * The supervisor sets each flag before starting the thread, so its next tick does not launch a
     * second copy; each task clears its flag on exit so it gets relaunched.
     */
    volatile boolean senderRunning = false;
    volatile boolean receiverRunning = false;


    private static final Logger logger = Logger.getLogger("NetDelay");

    DelayClient(String host, int port) {
        this.host = host;
        this.port = port;
        stopped = false;
    }

    /**
     * Returns the oldest command or -1 when empty; a queued command below 0 is therefore removed
     * but looks like an empty queue to the sender, so it is never sent.
     */
    private int pollCommand() {
        int cmd = -1;
        lock.lock();
        if (pendingQueue.size() > 0) {
            cmd = pendingQueue.pop();
        }
        lock.unlock();
        return cmd;
    }

    /**
     * Returns 1 on a valid type-3 reply, 0 otherwise. Each field is a 4-byte big-endian length and
     * its bytes, so a 3-byte session id gives 1 + 4 + 3 + 4 + 8 = 20 bytes written.
     */
    private int handshake() {
        int ret = 0;
        try {
            // Kept in the field so the sender loop writes its type-5 messages to the same stream.
            outputStream = socket.getOutputStream();

            sendBuffer[0] = 1;
            byte[] sessionIdBuf = sessionId.getBytes();
            byte[] sessionIdLenBuf = intToBytes(sessionIdBuf.length);
            System.arraycopy(sessionIdLenBuf, 0, sendBuffer, 1, sessionIdLenBuf.length);
            int pos = sessionIdLenBuf.length + 1;
            System.arraycopy(sessionIdBuf, 0, sendBuffer, pos, sessionIdBuf.length);
            pos += sessionIdBuf.length;

            long time = System.currentTimeMillis();
            byte[] timeBuf = longToBytes(time);
            byte[] timeLenBuf = intToBytes(timeBuf.length);
            System.arraycopy(timeLenBuf, 0, sendBuffer, pos, timeLenBuf.length);
            pos += timeLenBuf.length;
            System.arraycopy(timeBuf, 0, sendBuffer, pos, timeBuf.length);
            pos += timeBuf.length;
            if (outputStream != null) {
                outputStream.write(sendBuffer, 0, pos);
                outputStream.flush();
            }

            // A single read is taken as the whole reply: type 3, a length and that many address
            // bytes, then length 8 and an 8-byte time.
            InputStream in = socket.getInputStream();
            if (in != null)
                in.read(recvBuffer);
            if (recvBuffer[0] == 3) {
                byte[] lenBuf = new byte[1024];
                System.arraycopy(recvBuffer, 1, lenBuf, 0, 4);
                int len = bytesToInt(lenBuf);
                // The address and the next 4-byte length must fit after the 5-byte header, so with
                // the 1024-byte buffer len may be at most 1015.
                if (len < 0 || len > recvBuffer.length - 5 - 4) {
                    return 0;
                }
                byte[] ipBuf = new byte[len];
                System.arraycopy(recvBuffer, 5, ipBuf, 0, len);

                byte[] lenBuf2 = new byte[4];
                System.arraycopy(recvBuffer, 5 + len, lenBuf2, 0, 4);
                int len2 = bytesToInt(lenBuf2);
                // The second length must be 8 and the time bytes must fit too: 5 + len + 4 + 8 <=
                // 1024 rejects any address longer than 1007 bytes.
                if (len2 != 8 || len2 > recvBuffer.length - 5 - len - 4) {
                    return 0;
                }
                byte[] timeBuf2 = new byte[len2];
                System.arraycopy(recvBuffer, 5 + len + 4, timeBuf2, 0, len2);
                long recvTime = bytesToLong(timeBuf2);
                ret = 1;
                // Only now does the receiver get the stream, so it cannot take the reply above.
                inputStream = in;
            }
        } catch (IOException e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Daemon threads do not keep the process alive; the sender and receiver are daemons as well.
     */
    void start() {
        logger.info("start");
        // RtmpConnection.open() stops the monitor before it starts it again.
        stopped = false;
        Thread thread = new Thread(supervisor);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clearing the listener means no further onDelay calls follow.
     */
    public void stop() {
        // The supervisor and sender see this on their next pass; the receiver sees it only after
        // its current read returns or fails.
        stopped = true;
        if (listener != null) {
            listener = null;
        }
    }

    private long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    void setSessionId(String id) {
        logger.info("setSessionId " + id);
        sessionId = id;
    }


    /**
     * Returns the name itself when it does not resolve, so connect fails on it.
     */
    private String resolveHost(String host) {
        String ip = host;
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            ip = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Commands queued before a handshake succeeds wait until a sender reaches its loop.
     */
    public void addCommand(int cmd) {
        lock.lock();
        pendingQueue.add(cmd);
        lock.unlock();
    }

    //把长整型转化为byte数组
    private byte[] longToBytes(long data) {
        // The absolute put leaves the position at 0, but array returns the whole 8-byte backing
        // array in ByteBuffer's default big-endian order.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, data);
        return buffer.array();
    }

    //byte数组转化为int整型
    private int bytesToInt(byte[] bytes) {// byte[]转int
        // Reads only bytes 0 to 3, big-endian: {0, 0, 1, 2} gives 1 * 256 + 2 = 258.
        int value = 0;
        //由高位到低位
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (bytes[i] & 0x000000FF) << shift;// 往高位游
        }
        return value;
    }

    /**
     * The receiver passes offset 5 to skip the type byte and a length field.
     */
    private int bytesToIntAt(byte[] bytes, int offset) {// byte[]转int
        int value = 0;
        //由高位到低位
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (bytes[offset + i] & 0x000000FF) << shift;// 往高位游
        }
        return value;
    }

    void setListener(Player.PlayerListener playerListener) {
        listener = playerListener;
    }

    /**
     * Because a failed connect or handshake clears the sender's flag, a new attempt follows on the
     * next 10 ms tick.
     */
    private Runnable supervisor = new Runnable() {
        @Override
        public void run() {
            logger.info("live mRunnable0 start. ");
            while (!stopped) {
                if (!senderRunning) {
                    senderRunning = true;
                    Thread thread = new Thread(senderTask);
                    thread.setDaemon(true);
                    thread.start();
                    logger.info("live mRunnable1 start. ");
                }
                if (!receiverRunning) {
                    receiverRunning = true;
                    Thread thread = new Thread(receiverTask);
                    thread.setDaemon(true);
                    thread.start();
                    logger.info("live mRunnable2 start. ");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logger.info("live mRunnable0 exit. ");
        }

    };

    Runnable senderTask = new Runnable() {
        @Override
        public void run() {
            senderRunning = true;
            String ip = resolveHost(host);
            logger.info("connect. " + ip + ":" + port);
            int ret = connect(ip, port);
            // Clearing the flag lets the supervisor start a new sender, which reconnects.
            if (ret != 0) {
                senderRunning = false;
                return;
            }

            ret = handshake();
            if (ret != 1) {
                try {
                    socket.close();
                } catch (IOException e) {

                }
                senderRunning = false;
                return;
            }

            try {
                while (!stopped) {
                    int cmd = pollCommand();
                    // Each message is 21 bytes: command 7 is sent as 5, 0 0 0 4, 0 0 0 7, 0 0 0 8,
                    // then 8 bytes of local time in ms.
                    if (cmd >= 0) {
                        sendBuffer[0] = 5;

                        byte[] infoBuf = intToBytes(cmd);
                        byte[] infoLenBuf = intToBytes(infoBuf.length);
                        System.arraycopy(infoLenBuf, 0, sendBuffer, 1, infoLenBuf.length);
                        System.arraycopy(infoBuf, 0, sendBuffer, 1 + infoLenBuf.length, infoBuf.length);
                        int pos = infoLenBuf.length + 1 + infoBuf.length;

                        long time = System.currentTimeMillis();
                        byte[] timeBuf = longToBytes(time);
                        byte[] timeLenBuf = intToBytes(timeBuf.length);
                        System.arraycopy(timeLenBuf, 0, sendBuffer, pos, 4);
                        pos += 4;
                        System.arraycopy(timeBuf, 0, sendBuffer, pos, timeBuf.length);
                        pos += timeBuf.length;
                        if (outputStream != null) {
                            outputStream.write(sendBuffer, 0, pos);
                        }
                    } else {
                        try {
                            // Sleeps 1 ms when the queue is empty so the loop does not spin.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {

            }
            // Closing the socket also closes its input stream, so a receiver blocked in read gets
            // an IOException and exits; unless stopped, both tasks are then relaunched.
            senderRunning = false;
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {

            }
            logger.info("mRunnable1 exit. " + stopped);
        }
    };

    /**
     * Sleeps 1 s at a time until handshake has set inputStream, then reads type-8 messages until
     * the stream ends or fails; closes inputStream on exit.
     */
    private Runnable receiverTask = new Runnable() {
        @Override
        public void run() {
            logger.info("mRunnable2. " + host);
            receiverRunning = true;
            byte[] timeBuf = new byte[8];
            // The window restarts only when a report is made, and read blocks, so checks happen
            // between reads and the first report after 1000 ms waits for a sample.
            lastReportTime = System.currentTimeMillis();
            while (!stopped) {
                long timeNow = System.currentTimeMillis();
                if (timeNow - lastReportTime >= 1000) {
                    if (sampleCount > 0 && delayCount > 0) {
                        lastReportTime = System.currentTimeMillis();
                        // Integer division truncates: values 20 and 41 with delays 100 and 121
                        // give 30 and 110, so onDelay(200).
                        avgValue = (totalValue / sampleCount);
                        avgDelay = (int) (totalDelay / delayCount);
                        totalValue = 0;
                        totalDelay = 0;
                        sampleCount = 0;
                        delayCount = 0;
                        // A local copy means a stop that clears the field after the null check
                        // cannot cause a NullPointerException.
                        Player.PlayerListener playerListener = listener;
                        if (playerListener != null) {
                            playerListener.onDelay(avgValue + avgDelay + 60);
                        }
                    }
                }
                try {
                    if (inputStream != null) {
                        int len = inputStream.read(recvBuffer);
                        if (len < 0) {
                            // The server closed the connection: exit, so the supervisor restarts.
                            break;
                        }
                        // Expected layout: type 8, a length, a 4-byte value at offset 5, another
                        // length, then an 8-byte time at offset 13; one read counts as one
                        // message.
                        if (len > 0 && recvBuffer[0] == 8) {
                            System.arraycopy(recvBuffer, 1 + 4 + 4 + 4, timeBuf, 0, 8);
                            sampleCount++;
                            delayCount++;

                            int value = bytesToIntAt(recvBuffer, 1 + 4);
                            totalValue += value;

                            long time = bytesToLong(timeBuf);
                            long nowMs = System.currentTimeMillis();
                            // Local clock minus the time carried in the message, in milliseconds.
                            long netDelay = nowMs - time;

                            totalDelay += netDelay;
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    break;
                }
            }
            // Nulling the field makes a relaunched receiver wait until a new handshake publishes a
            // stream.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {

            }
            receiverRunning = false;
            logger.info("mRunnable2 exit. " + stopped);
        }
    };


    /**
     * Returns 0 and replaces socket on success, -1 on any connect or resolve failure.
     */
    private int connect(String host, int port) {
        try {
            socket = new Socket(host, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    //把Int类型转化成byte数组
    private byte[] intToBytes(int n) {
        // Big-endian, the inverse of bytesToInt: 258 gives {0, 0, 1, 2}.
        byte[] bytes = {
                (byte) ((n >> 24) & 0xFF),
                (byte) ((n >> 16) & 0xFF),
                (byte) ((n >> 8) & 0xFF),
                (byte) (n & 0xFF)
        };
        return bytes;
    }
}
