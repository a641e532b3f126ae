package com.ralvovo.walls1.gpu;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/** GPU stand-in, texture streaming part: counts the frames latched into external textures. */
@Implements(SurfaceTexture.class)
public class GpuShadowSurfaceTexture extends ShadowSurfaceTexture {
    private static int sFramesLatched;

    @Implementation
    protected void nativeUpdateTexImage() {
        synchronized (GpuShadowSurfaceTexture.class) {
            sFramesLatched++;
        }
    }

    /** Frames pulled into a texture since the start of the test. */
    public static synchronized int framesLatched() {
        return sFramesLatched;
    }

    public static synchronized void reset() {
        sFramesLatched = 0;
    }
}
