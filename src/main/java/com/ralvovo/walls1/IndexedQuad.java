/*
 * Uploads a full-screen quad into a GPU vertex buffer and index buffer and draws it as two indexed
 * triangles. init() must run on a thread with a current GLES 3 context. render() draws from
 * whatever vertex array and element buffer are bound, so it relies on a vertex array that
 * Shader.init() built from these two handles. clean() deletes both buffers.
 */
package com.ralvovo.walls1;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class IndexedQuad {   // a square made up of two triangles
    /**
     * Stays -1 until init() succeeds; clean() deletes only when this is positive.
     */
    private int mVertexBufferHandle = -1;
    private int mIndexBufferHandle = -1;

    public IndexedQuad() {}

    public void clean() {
        if (mVertexBufferHandle > 0) {
            int[] buffers = new int[] {mVertexBufferHandle, mIndexBufferHandle};
            GLES30.glDeleteBuffers(buffers.length, buffers, 0);
        }
    }

    public int getIndexBufferHandle() {
        return mIndexBufferHandle;
    }
    public int getVertexBufferHandle() {
        return mVertexBufferHandle;
    }

    public void init() throws Utils.InvalidHandleException {
        int[] buffers = new int[] {-1, -1};
        GLES30.glGenBuffers(buffers.length, buffers, 0);
        mVertexBufferHandle = Utils.verifyHandle(buffers[0], "VertexBuffer");
        mIndexBufferHandle = Utils.verifyHandle(buffers[1], "IndexBuffer");

        // Each vertex is five floats (20 bytes). The corners run top-left, top-right,
        // bottom-right, bottom-left, with v = 1 at the top edge.
        final float quad[] = {   // vertices [x y z u v]
                -1.0f,  1.0f,   0.0f, 0.0f, 1.0f,
                1.0f,   1.0f,   0.0f, 1.0f, 1.0f,
                1.0f,   -1.0f,  0.0f, 1.0f, 0.0f,
                -1.0f,  -1.0f,  0.0f, 0.0f, 0.0f
        };
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVertexBufferHandle);
        // GL reads these bytes as they lie, so the direct buffer uses native byte order; 20 floats
        // × 4 bytes = 80 bytes.
        FloatBuffer quadBuffer = ByteBuffer.allocateDirect(quad.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadBuffer.put(quad);
        // Rewinds after put() so glBufferData reads from the first vertex.
        quadBuffer.position(0);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, quadBuffer.capacity() * Float.BYTES, quadBuffer, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        // Two triangles share the 0–2 diagonal: top-left/top-right/bottom-right and
        // top-left/bottom-right/bottom-left.
        final short indices[] = {0, 1, 2, 0, 2, 3};  // triangles
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferHandle);
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length * Short.BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * Short.BYTES, indexBuffer, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void render() {
        // Draws six indices from byte offset 0 of the element buffer that the bound vertex array
        // holds.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
    }
}
