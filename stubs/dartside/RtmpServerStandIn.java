// Stand-in for the cloud's RTMP server: on 127.0.0.1, sends each client the FLV file sample.flv
// (H.264 + AAC, 120x90), its tags paced by their timestamps, then closes.
package dartside;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RtmpServerStandIn {
    /** When each video timestamp went out, for the delay server's answers. */
    static final Map<Integer, Long> sentAt = new ConcurrentHashMap<>();
    private static ServerSocket listening;

    /** Starts the server and returns its port. */
    public static int start(File flv) throws Exception {
        byte[] data = Files.readAllBytes(flv.toPath());
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listening = server;
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 10000; i++) {
                try {
                    Socket client = server.accept();
                    Thread sender = new Thread(() -> send(client, data), "rtmp-client");
                    sender.setDaemon(true);
                    sender.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "rtmp-standin");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** The server goes away: new pulls are refused. */
    static void down() throws Exception {
        listening.close();
    }

    private static void send(Socket client, byte[] data) {
        try (Socket socket = client) {
            OutputStream out = socket.getOutputStream();
            // No RTMP handshake or chunk framing takes place, unlike a real RTMP server, which
            // answers the client's handshake first; the FLV header and tags go out as raw file
            // bytes.
            out.write(data, 0, 13);
            long start = System.currentTimeMillis();
            for (int pos = 13; pos + 11 <= data.length; ) {
                int size = 11 + ((data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff) + 4;
                int timestamp = (data[pos + 4] & 0xff) << 16 | (data[pos + 5] & 0xff) << 8 | data[pos + 6] & 0xff;
                long wait = start + timestamp - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                if (data[pos] == 9) {
                    sentAt.put(timestamp, System.currentTimeMillis());
                }
                out.write(data, pos, size);
                out.flush();
                pos += size;
            }
        } catch (Exception ignored) {
        }
    }
}
