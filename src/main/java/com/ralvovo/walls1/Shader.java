/*
 * Compiles a vertex shader and a fragment shader into one program and builds a vertex array that
 * maps the quad's interleaved buffers onto the attributes inPosition and inUV. init() needs a
 * current GL context and an IndexedQuad whose buffers already exist. bind() then selects the
 * program and vertex array and uploads the 4×4 uTransform matrix; unbind() clears only the vertex
 * array.
 */
package com.ralvovo.walls1;

import android.opengl.GLES30;
import android.support.annotation.MainThread;

public class Shader {

    public static class ShaderCompilationException extends Exception {

        public ShaderCompilationException(String msg) {
            super(msg);
        }
    }

    private final String mVertexShaderCode;
    private final String mFragmentShaderCode;
    private int mVao;
    /**
     * -1 means no program; it is protected so subclasses can reach the program.
     */
    protected int mProgram;
    private int mTransformLocation;

    @MainThread
    public Shader(String vsh, String fsh) {
        mProgram = -1;
        mVao = -1;
        mTransformLocation = -1;
        mVertexShaderCode = vsh;
        mFragmentShaderCode = fsh;
    }

    private int compileShader(int type, String code) throws Utils.InvalidHandleException, ShaderCompilationException {
        // If no shader object can be created, the exception message is the shader source itself.
        int shader = Utils.verifyHandle(GLES30.glCreateShader(type), code);
        GLES30.glShaderSource(shader, code);
        GLES30.glCompileShader(shader);
        int[] compiled = new int[] {-1};
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means compilation failed; the info log is read before the shader is
        // deleted so it can be thrown.
        if (compiled[0] == 0) {
            String error = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new ShaderCompilationException(error);
        }
        return shader;
    }

    public void bind(final float transform[]) {
        GLES30.glUseProgram(mProgram);
        GLES30.glBindVertexArray(mVao);
        // This must follow glUseProgram, because uniform uploads go to the current program; the 16
        // floats are read column-major, with no transpose.
        GLES30.glUniformMatrix4fv(mTransformLocation, 1, false, transform, 0);
    }

    public void clean() {
        if (mProgram > 0) {
            GLES30.glDeleteProgram(mProgram);
            mProgram = -1;
        }
        if (mVao > 0) {
            GLES30.glDeleteVertexArrays(1, new int[] {mVao}, 0);
            mVao = -1;
        }
        mTransformLocation = -1;
    }

    public void init(IndexedQuad indexedQuad) throws Utils.InvalidHandleException, ShaderCompilationException {
        // Re-initialising first frees the previous program and vertex array.
        clean();

        // compile and link shaders

        int vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, mVertexShaderCode);
        int fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, mFragmentShaderCode);
        mProgram = Utils.verifyHandle(GLES30.glCreateProgram(), "Program");
        GLES30.glAttachShader(mProgram, vertexShader);
        GLES30.glAttachShader(mProgram, fragmentShader);
        GLES30.glLinkProgram(mProgram);
        // A linked program keeps its executable, so the shader objects can be detached and deleted
        // straight away.
        GLES30.glDetachShader(mProgram, vertexShader);
        GLES30.glDetachShader(mProgram, fragmentShader);
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);

        // obtain uniform locations and create vao

        GLES30.glUseProgram(mProgram);
        mTransformLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uTransform"), "uTransform");
        int[] vaos = new int[] {-1};
        GLES30.glGenVertexArrays(1, vaos, 0);
        mVao = Utils.verifyHandle(vaos[0], "VAO");
        GLES30.glBindVertexArray(mVao);

        // set attributes to indexed quad vbo

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, indexedQuad.getVertexBufferHandle());
        // The element buffer binding is stored in the bound vertex array, which is how
        // IndexedQuad.render() finds its indices.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexedQuad.getIndexBufferHandle());
        int inPosition = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inPosition"), "inPosition");
        GLES30.glEnableVertexAttribArray(inPosition);
        // The stride is 5 floats = 20 bytes; positions are the first 3 floats, at offset 0.
        GLES30.glVertexAttribPointer(inPosition, 3, GLES30.GL_FLOAT, false, 5 * Float.BYTES, 0);
        int inUV = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inUV"), "inUV");
        GLES30.glEnableVertexAttribArray(inUV);
        // UVs are the last 2 floats, starting 3 × 4 = 12 bytes into each vertex.
        GLES30.glVertexAttribPointer(inUV, 2, GLES30.GL_FLOAT, false, 5 * Float.BYTES, 3 * Float.BYTES);
        // The attributes have already captured the array buffer, so unbinding it is harmless. The
        // element buffer is left bound so the vertex array keeps it.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindVertexArray(0);
    }

    public void unbind() {
        // The program stays in use; only the vertex array is released.
        GLES30.glBindVertexArray(0);
    }
}
