/*
 * Picks the decoder implementation for a play engine. A SWPlayEngineAlt gets a MediaCodecDecoder,
 * switched to HEVC when the property's encode type is 10, and wired to the size listener. Any
 * other engine gets an AndroidVideoDecoder built from the surface alone, without the property or
 * the callback.
 */
package com.caldalor.player.core.decoder;

import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.caldalor.player.core.IPlayEngine;
import com.caldalor.player.core.SWPlayEngineAlt;
import com.caldalor.player.core.SWPlayProperty;
import com.caldalor.player.core.VideoSizeListener;

public final class VideoDecoderFactory {

    public static VideoDecoder create(IPlayEngine playEngine,
                                      @Nullable SWPlayProperty property,
                                      Surface surface, @Nullable VideoSizeListener callback) {
        VideoDecoder decoder;
        // A null property leaves the MediaCodecDecoder on its default AVC type.
        if (playEngine instanceof SWPlayEngineAlt) {
            MediaCodecDecoder codecDecoder = new MediaCodecDecoder(surface);
            // encode type 10 selects H.265
            if (property != null && property.getEncodeType() == 10) {
                codecDecoder.setMimeType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            }
            codecDecoder.setCallback(callback);
            decoder = codecDecoder;
        } else {
            decoder = new AndroidVideoDecoder(surface);
        }
        return decoder;
    }
}
