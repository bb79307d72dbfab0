/*
 * Tag holder that forwards to app.play.device.Logger at debug priority.
 */
package app.net;

/**
 * A tagged logger for the HTTP layer; prints through the SDK's logger.
 */
public class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    /**
     * Prints at debug level, so with that logger's default INFO level nothing appears.
     */
    public void print(String msg) {
        app.play.device.Logger.d(tag, msg);
    }
}
