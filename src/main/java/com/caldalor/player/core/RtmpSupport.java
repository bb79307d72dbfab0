/*
 * Reports RTMP support by checking whether the RTMP client class can be loaded, with no call into
 * the library.
 */
package com.caldalor.player.core;

/**
 * Tells the play server whether this build can pull a session's RTMP stream.
 */
public final class RtmpSupport {

    /**
     * True only when the RTMP client library is present.
     */
    public static boolean isSupported() {
        try {
            // forName also runs the class's static initializer; catching Throwable turns loading
            // or initializer errors into false as well.
            Class.forName("net.butterflytv.rtmp_client.RtmpClient");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
