// Stand-in for the device's hardware H.264 decoder (under Robolectric's MediaCodec): passes each
// input through and, for a picture (not SPS/PPS), signals a new frame on the output surface's
// SurfaceTexture, as a decoder rendering into it does. No real decoding.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class DeviceDecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private volatile SurfaceTexture texture;

    static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, new DeviceDecoderStandIn()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        texture = surface == null ? null : shadowOf(surface).getSurfaceTexture();
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        int nalType = in.remaining() > 4 ? in.get(in.position() + 4) & 0x1f : 0;
        out.put(in);
        if (texture != null && nalType != 7 && nalType != 8) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }
}
