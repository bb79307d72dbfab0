// Stand-in for the cloud's delay server: on 127.0.0.1, answers DelayClient's handshake (type 1 ->
// type 3 with the client's address and the server time) and echoes each frame timestamp (type 5 ->
// type 8 with the ms since the RTMP stand-in sent that frame, and the client's own time back).
package dartside;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class DelayServerStandIn {

    /** Starts the server and returns its port. */
    public static int start() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 10000; i++) {
                try {
                    Socket client = server.accept();
                    Thread answer = new Thread(() -> serve(client), "delay-client");
                    answer.setDaemon(true);
                    answer.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "delay-standin");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // buffered: each message leaves in one write, as DelayClient reads a message per read
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (in.readByte() != 1) {
                return;
            }
            in.readFully(new byte[in.readInt()]);
            in.readFully(new byte[in.readInt()]);
            byte[] ip = socket.getInetAddress().getHostAddress().getBytes();
            out.writeByte(3);
            out.writeInt(ip.length);
            out.write(ip);
            out.writeInt(8);
            out.writeLong(System.currentTimeMillis());
            out.flush();
            for (int i = 0; i < 1000000 && in.readByte() == 5; i++) {
                in.readInt();
                int timestamp = in.readInt();
                in.readInt();
                long clientTime = in.readLong();
                Long sent = RtmpServerStandIn.sentAt.get(timestamp);
                out.writeByte(8);
                out.writeInt(4);
                out.writeInt(sent == null ? 0 : (int) (System.currentTimeMillis() - sent));
                out.writeInt(8);
                out.writeLong(clientTime);
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }
}
