/*
 * Carries either the envelope's code or NETWORK_ERROR to Callback.onError.
 */
package app.net;

import java.io.IOException;

/**
 * A failed call: the API's error code and message, or NETWORK_ERROR for a request that got no
 * usable reply.
 */
public class HttpException extends IOException {
    /**
     * Lets callers tell a failure with no usable envelope from one the API itself reported.
     */
    public static final int NETWORK_ERROR = -1;

    public final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }
}
