package com.ralvovo.walls1.gpu;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** GPU stand-in, GLES 3 part: vertex array names and the live ones. */
@Implements(GLES30.class)
public class GpuShadowGLES30 {
    private static final GpuShadowGLES20.Names sVertexArrays = new GpuShadowGLES20.Names();

    @Implementation
    protected static synchronized void glGenVertexArrays(int n, int[] arrays, int offset) {
        // Names only count up; GL itself may hand out a deleted name again.
        sVertexArrays.generate(n, arrays, offset);
    }

    @Implementation
    protected static synchronized void glDeleteVertexArrays(int n, int[] arrays, int offset) {
        sVertexArrays.delete(n, arrays, offset);
    }

    public static synchronized int liveVertexArrays() {
        return sVertexArrays.live();
    }

    public static synchronized void reset() {
        sVertexArrays.clear();
    }
}
