package com.ralvovo.walls1.gpu;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL;

/**
 * GPU stand-in, EGL part: GLSurfaceView's own GL thread gets a context at once and a window
 * surface while the holder's Surface is valid, so it calls its renderer as it does on a device.
 * Each swap is counted as one frame shown.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class GpuShadowEglHelper {
    private static final int EGL_SUCCESS = 0x3000;
    private static int sSwaps;

    @RealObject private Object mRealHelper;

    @Implementation
    protected void start() {}

    @Implementation
    protected boolean createSurface() {
        WeakReference<GLSurfaceView> view =
                ReflectionHelpers.getField(mRealHelper, "mGLSurfaceViewWeakRef");
        return view.get() != null && view.get().getHolder().getSurface().isValid();
    }

    @Implementation
    protected GL createGL() {
        // Renderer callbacks get a null GL here, unlike a device, which passes a GL object.
        return null;
    }

    @Implementation
    protected int swap() {
        synchronized (GpuShadowEglHelper.class) {
            sSwaps++;
        }
        return EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {}

    @Implementation
    protected void finish() {}

    /** Frames shown since the start of the test. */
    public static synchronized int frames() {
        return sSwaps;
    }

    public static synchronized void reset() {
        sSwaps = 0;
    }
}
