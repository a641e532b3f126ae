package com.ralvovo.walls1.gpu;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/** GPU stand-in, GLES 3 part: vertex array names and the live ones. */
@Implements(GLES30.class)
public class GpuShadowGLES30 {
    private static final Set<Integer> sVertexArrays = new HashSet<>();
    private static int sLastVertexArray;

    @Implementation
    protected static synchronized void glGenVertexArrays(int n, int[] arrays, int offset) {
        for (int i = 0; i < n; i++) {
            arrays[offset + i] = ++sLastVertexArray;
            sVertexArrays.add(sLastVertexArray);
        }
    }

    @Implementation
    protected static synchronized void glDeleteVertexArrays(int n, int[] arrays, int offset) {
        for (int i = 0; i < n; i++) sVertexArrays.remove(arrays[offset + i]);
    }

    public static synchronized int liveVertexArrays() {
        return sVertexArrays.size();
    }

    public static synchronized void reset() {
        sVertexArrays.clear();
    }
}
