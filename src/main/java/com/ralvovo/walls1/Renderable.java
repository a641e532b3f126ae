/*
 * Pairs a shader with the shared quad; render() binds, draws and unbinds, and subclasses can
 * extend bind() to add their own state.
 */
package com.ralvovo.walls1;

import android.support.annotation.NonNull;

public abstract class Renderable {
    private final IndexedQuad mQuad;
    protected final Shader mShader;

    public Renderable(@NonNull Shader shader, @NonNull IndexedQuad quad) {
        mShader = shader;
        mQuad = quad;
    }

    protected void bind(final float transform[]) {
        mShader.bind(transform);
    }

    public void render(final float transform[]) {
        bind(transform);
        mQuad.render();
        mShader.unbind();
    }
}
