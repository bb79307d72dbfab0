// Stand-in for the RTMP client library (its obfuscated names as RtmpConnection calls them): reads
// the FLV stream of rtmp://host:port/... over plain TCP, one FLV header or tag per read.
package net.butterflytv.rtmp_client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

public class RtmpClient {
    private Socket socket;
    private DataInputStream in;
    private boolean headerRead;

    /** The client's error, carrying a code. */
    public static class a extends Exception {
        public a(int code) {
            super("rtmp error " + code);
        }
    }

    /** Opens the stream. */
    public void a(String url, boolean publish) throws a {
        try {
            URI uri = URI.create(url);
            // Only a plain TCP socket is opened here and no RTMP handshake is made, unlike the
            // library, which connects through native librtmp and speaks RTMP to the server.
            socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
            socket.setSoTimeout(500);
            in = new DataInputStream(socket.getInputStream());
            headerRead = false;
        } catch (IOException | IllegalArgumentException e) {
            throw new a(-1);
        }
    }

    /** Connected. */
    public boolean b() {
        return socket != null && !socket.isClosed();
    }

    /** Reads the FLV header or the next whole tag with its size trailer: the count, 0 for none yet, -1 at the end. */
    public int a(byte[] buffer, int offset, int size) throws a {
        try {
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException e) {
                return 0;
            }
            if (first < 0) {
                return -1;
            }
            buffer[offset] = (byte) first;
            int length = headerRead ? 0 : 13;
            if (headerRead) {
                in.readFully(buffer, offset + 1, 3);
                length = 11 + ((buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff) + 4;
                if (length > size) {
                    throw new a(-2);
                }
                in.readFully(buffer, offset + 4, length - 4);
            } else {
                in.readFully(buffer, offset + 1, 12);
                headerRead = true;
            }
            return length;
        } catch (IOException e) {
            throw new a(-3);
        }
    }

    /** Closes the stream. */
    public void a() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
