// Stand-in for the device's hardware H.264 decoder (a shadow of MediaCodec named in
// robolectric.properties, over Robolectric's own): each codec keeps the output surface it is
// configured with; its AVC decoder passes each input through and, for a picture (not SPS/PPS),
// signals a new frame on that codec's own SurfaceTexture, as a decoder rendering into it does.
// No real decoding.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class DeviceDecoderStandIn extends ShadowMediaCodec {
    /** The surface of the codec whose input is being queued on this thread. */
    private static final ThreadLocal<SurfaceTexture> QUEUEING = new ThreadLocal<>();
    private volatile SurfaceTexture texture;

    static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, DeviceDecoderStandIn::decode));
    }

    /**
     * Shadowed only from API 27; below that no surface is kept and no frame is signalled, though a
     * real decoder renders at any level.
     */
    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        texture = surface == null ? null : shadowOf(surface).getSurfaceTexture();
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        QUEUEING.set(texture);
        try {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        } finally {
            QUEUEING.remove();
        }
    }

    private static void decode(ByteBuffer in, ByteBuffer out) {
        // Only the first NAL type is read, at offset 4; a real decoder parses every NAL unit.
        int nalType = in.remaining() > 4 ? in.get(in.position() + 4) & 0x1f : 0;
        out.put(in);
        SurfaceTexture surfaceTexture = QUEUEING.get();
        if (surfaceTexture != null && nalType != 7 && nalType != 8) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
        }
    }
}
