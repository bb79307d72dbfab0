/*
 * Counts units as they move through a video decoder: received and queued, fed to the codec,
 * produced by the codec, and rendered. It also derives a render ratio from the last two counts.
 * The package-private fields are incremented directly by MediaCodecDecoder.
 */
package com.caldalor.player.core.decoder;

/**
 * record counter of decoder
 */
public class DecoderStats {
    /**
     * Incremented in decodeNal for every unit that arrives after the decoder was released or not;
     * enqueued is incremented once per call, even when the queue was full and the unit dropped.
     */
    int received;
    int enqueued;
    /**
     * Counts units queued into codec input buffers (feedInputBuffer); outputCount counts frames
     * released to the surface.
     */
    int inputCount;
    int outputCount;
    int rendered;

    public int getInputCount() {
        return inputCount;
    }

    public int getOutputCount() {
        return outputCount;
    }

    public int getRendered() {
        return rendered;
    }

    /**
     * The ratio is rendered frames over output frames, for example 45 rendered of 50 output gives
     * 0.9. Returning 0 when nothing was output avoids a float division by zero.
     */
    float getRenderRatio() {
        return outputCount == 0 ? 0 : rendered * 1.0f / outputCount;
    }

    @Override
    public String toString() {
        return "[net=" + received +
                ", enq=" + enqueued +
                ", in=" + inputCount +
                ", out=" + outputCount +
                ", r=" + rendered +
                ']';
    }
}
