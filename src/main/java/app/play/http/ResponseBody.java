/*
 * Hands the connection's input stream to the response handler; close closes that stream and
 * swallows errors.
 */
package app.play.http;

import app.net.api.IoUtils;

import java.io.Closeable;
import java.io.InputStream;

public class ResponseBody implements Closeable
{

    /**
     * HttpTask always passes -1 here, so callers cannot rely on a real length.
     */
    public final long contentLength;

    public final byte[] buffer = new byte[1048576];

    public final InputStream stream;

    public ResponseBody(String contentType, long contentLength, InputStream stream)
    {
        this.contentLength = contentLength;
        this.stream = stream;
    }

    @Override
    public void close()
    {
        IoUtils.closeQuietly(stream);
    }
}
