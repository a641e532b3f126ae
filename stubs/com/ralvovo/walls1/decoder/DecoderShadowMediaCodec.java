package com.ralvovo.walls1.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hardware decoder stand-in, on Robolectric's pass-through codec: an output buffer released for
 * rendering reaches the SurfaceTexture behind the configured Surface as a new frame, as on a
 * device; and, at a test's own call, the codecs in use lose their resources, as a reclaimed
 * hardware codec does: their dequeue calls then throw IllegalStateException; or no codec can be
 * configured, as when other apps hold every decoder.
 */
@Implements(MediaCodec.class)
public class DecoderShadowMediaCodec extends ShadowMediaCodec {
    private static final Set<DecoderShadowMediaCodec> sInUse = ConcurrentHashMap.newKeySet();
    private static int sFramesRendered;
    private static volatile boolean sRefusing;

    private Surface mSurface;
    private volatile boolean mResourcesLost;

    @Override
    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface,
            MediaCrypto crypto, @ClassName("android.os.IHwBinder") Object descramblerBinder,
            int flags) {
        if (sRefusing) throw new IllegalStateException("no decoder resources");
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        mSurface = surface;
        sInUse.add(this);
    }

    @Implementation
    protected void native_release() {
        sInUse.remove(this);
    }

    @Override
    @Implementation
    protected int native_dequeueInputBuffer(long timeoutUs) {
        checkResources();
        return super.native_dequeueInputBuffer(timeoutUs);
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        checkResources();
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        boolean hasFrame = infos[index].size > 0;
        super.releaseOutputBuffer(index, renderTimestampNs);
        if (hasFrame && mSurface != null) {
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(mSurface)).getSurfaceTexture();
            synchronized (DecoderShadowMediaCodec.class) {
                sFramesRendered++;
            }
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    private void checkResources() {
        if (mResourcesLost) throw new IllegalStateException("codec resources reclaimed");
    }

    /** The codecs in use lose their resources; codecs created afterwards work. */
    public static void loseResources() {
        for (DecoderShadowMediaCodec codec : sInUse) codec.mResourcesLost = true;
    }

    /** Until the next test, no codec can be configured. */
    public static void refuseCodecs() {
        sRefusing = true;
    }

    /** Frames rendered to a Surface since the start of the test. */
    public static synchronized int framesRendered() {
        return sFramesRendered;
    }

    public static synchronized void reset() {
        sInUse.clear();
        sFramesRendered = 0;
        sRefusing = false;
    }
}
