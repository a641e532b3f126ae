package com.ralvovo.walls1.host;

import com.ralvovo.walls1.decoder.DecoderShadowMediaCodec;
import com.ralvovo.walls1.gpu.GpuShadowEglHelper;
import com.ralvovo.walls1.gpu.GpuShadowGLES20;
import com.ralvovo.walls1.gpu.GpuShadowGLES30;
import com.ralvovo.walls1.gpu.GpuShadowSurfaceTexture;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric stand-in: resets the stand-ins' state after each test, as Robolectric does for its
 * own shadows; the shadows themselves are named in robolectric.properties.
 */
public class StandInResets implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        GpuShadowEglHelper.reset();
        GpuShadowGLES20.reset();
        GpuShadowGLES30.reset();
        GpuShadowSurfaceTexture.reset();
        DecoderShadowMediaCodec.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
