package com.ralvovo.walls1.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * GPU stand-in, GLES 2 part (GLES30 inherits these calls): keeps Robolectric's texture, shader and
 * program names and adds buffer names, the live objects of each kind, the texture bound on each
 * unit, and uniform and attribute locations for the names that the linked sources declare, with
 * the last value set at each. It draws nothing.
 */
@Implements(GLES20.class)
public class GpuShadowGLES20 extends ShadowGLES20 {
    /** Names of one kind of GL object: each handed out once, and those not yet deleted. */
    static class Names {
        private final Set<Integer> mLive = new HashSet<>();
        private int mLast;

        void generate(int n, int[] names, int offset) {
            for (int i = 0; i < n; i++) {
                names[offset + i] = ++mLast;
                mLive.add(mLast);
            }
        }

        void delete(int n, int[] names, int offset) {
            for (int i = 0; i < n; i++) mLive.remove(names[offset + i]);
        }

        int live() {
            return mLive.size();
        }

        void clear() {
            mLive.clear();
        }
    }

    private static final Names sBuffers = new Names();
    private static final Set<Integer> sTextures = new HashSet<>();
    private static final Set<Integer> sPrograms = new HashSet<>();
    private static final Map<Integer, String> sShaderSources = new HashMap<>();
    private static final Map<Integer, String> sProgramSources = new HashMap<>();
    private static final List<String> sLocations = new ArrayList<>();
    private static final Map<Integer, float[]> sUniforms = new HashMap<>();
    private static final Map<Integer, Integer> sBoundTextures = new HashMap<>();
    private static int sActiveUnit;

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        sBuffers.generate(n, buffers, offset);
    }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, int[] buffers, int offset) {
        sBuffers.delete(n, buffers, offset);
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        ShadowGLES20.glGenTextures(n, textures, offset);
        for (int i = 0; i < n; i++) sTextures.add(textures[offset + i]);
    }

    @Implementation
    protected static synchronized void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) sTextures.remove(textures[offset + i]);
    }

    @Implementation
    protected static synchronized void glActiveTexture(int texture) {
        sActiveUnit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static synchronized void glBindTexture(int target, int texture) {
        // One binding per unit, whatever the target, whereas real GL keeps a binding for each
        // target on a unit.
        sBoundTextures.put(sActiveUnit, texture);
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        int program = ShadowGLES20.glCreateProgram();
        sPrograms.add(program);
        sProgramSources.put(program, "");
        return program;
    }

    @Implementation
    protected static synchronized void glDeleteProgram(int program) {
        sPrograms.remove(program);
    }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String source) {
        sShaderSources.put(shader, source);
    }

    @Implementation
    protected static synchronized void glAttachShader(int program, int shader) {
        sProgramSources.put(program, sProgramSources.get(program) + sShaderSources.get(shader));
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(program, name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(program, name);
    }

    /** -1, as GL gives, for a name that the program's sources do not declare. */
    private static synchronized int location(int program, String name) {
        String source = sProgramSources.getOrDefault(program, "");
        // Only "uniform" or "in" with one type word before the name matches. A precision
        // qualifier, "attribute" or an array gives -1.
        if (!Pattern.compile("\\b(uniform|in)\\s+\\w+\\s+" + name + "\\s*;").matcher(source).find())
            return -1;
        // Locations are shared by all programs and numbered in the order first asked, whereas in
        // GL each program has its own.
        if (!sLocations.contains(name)) sLocations.add(name);
        return sLocations.indexOf(name);
    }

    @Implementation
    protected static synchronized void glUniform1i(int location, int x) {
        sUniforms.put(location, new float[] {x});
    }

    @Implementation
    protected static synchronized void glUniform1f(int location, float x) {
        sUniforms.put(location, new float[] {x});
    }

    @Implementation
    protected static synchronized void glUniformMatrix4fv(int location, int count,
            boolean transpose, float[] value, int offset) {
        float[] matrix = new float[16 * count];
        System.arraycopy(value, offset, matrix, 0, matrix.length);
        sUniforms.put(location, matrix);
    }

    /** The last value set at the named uniform, or null. */
    public static synchronized float[] uniform(String name) {
        return sUniforms.get(sLocations.indexOf(name));
    }

    /** The texture last bound on a unit, or null. */
    public static synchronized Integer boundTexture(int unit) {
        return sBoundTextures.get(unit);
    }

    /** How many buffers, textures and programs are alive, in that order. */
    public static synchronized int[] liveObjects() {
        return new int[] {sBuffers.live(), sTextures.size(), sPrograms.size()};
    }

    public static synchronized void reset() {
        sBuffers.clear();
        sTextures.clear();
        sPrograms.clear();
        sShaderSources.clear();
        sProgramSources.clear();
        sLocations.clear();
        sUniforms.clear();
        sBoundTextures.clear();
        sActiveUnit = 0;
    }
}
