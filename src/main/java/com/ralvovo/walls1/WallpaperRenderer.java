/*
 * Renders the unlock video onto a GLSurfaceView, drawing only when a render is requested. The
 * constructor builds the quad, the video shader and a player for the video asset named in
 * resources. onSurfaceCreated creates their GL objects, and onSurfaceChanged tracks size and
 * orientation. onDrawFrame updates the player and draws it with a transform that rotates the
 * picture in landscape. onLocked, called from the main thread, stops and re-prepares the video
 * when locked and plays it when unlocked.
 */
package com.ralvovo.walls1;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperRenderer implements GLSurfaceView.Renderer {
    private final VideoPlayer mUnlockVideo;

    private final IndexedQuad mQuad;
    private final VideoShader mVideoShader;

    private final GLSurfaceView mSurfaceView;

    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mPortrait = true;
    private boolean mRotationChanged = true;
    private final float[] mTransform = new float[16];

    @MainThread
    public WallpaperRenderer(Context context, GLSurfaceView wallpaperSurfaceView)
            throws IOException {
        mSurfaceView = wallpaperSurfaceView;

        mQuad = new IndexedQuad();
        mVideoShader = new VideoShader(context);

        mUnlockVideo = new VideoPlayer(
                context.getAssets(),
                context.getString(R.string.unlock_video),
                mSurfaceView,
                mVideoShader,
                mQuad);
    }

    private void setupResources() throws Exception {
        // Frees objects left from any earlier surface first, since onSurfaceCreated runs again
        // whenever the GL context is recreated.
        clean();

        // Loads the Quad into Memory
        mQuad.init();

        // Creates, compiles, and links the shaders
        mVideoShader.init(mQuad);

        int[] textureHandles = new int[] { -1 };
        GLES30.glGenTextures(textureHandles.length, textureHandles, 0);

        // The video texture goes on unit 1, which VideoShader.bind points the uTexture sampler at;
        // unit 0 is left for the backup image.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        mUnlockVideo.init(textureHandles[0]);

        // Frames are drawn only when requestRender is called, not continuously.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void clean() {
        mQuad.clean();
        mVideoShader.clean();

        if (mUnlockVideo != null) {
            mUnlockVideo.reset();
            int[] textureHandles = new int[] { mUnlockVideo.getTextureHandle() };
            GLES30.glDeleteTextures(textureHandles.length, textureHandles, 0);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Update video
        mUnlockVideo.update();

        // Clear
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // No culling of back faces
        GLES30.glDisable(GLES30.GL_CULL_FACE);

        // No depth testing
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);

        // No blending
        GLES30.glDisable(GLES30.GL_BLEND);

        // Setup viewport
        GLES30.glViewport(0, 0, mWidth, mHeight);

        // The transform is rebuilt only after onSurfaceChanged flips orientation; landscape
        // rotates by -90 degrees about the z axis.
        if (mRotationChanged) {
            mRotationChanged = false;
            if (mPortrait) {
                Matrix.setIdentityM(mTransform, 0);
            } else {
                Matrix.setRotateEulerM(mTransform, 0, 0.0f, 0.0f, -90.0f);
            }
        }

        // Render the video
        mUnlockVideo.render(mTransform);
    }

    @MainThread
    public void onLocked(boolean locked) {
        if (locked) {
            mUnlockVideo.stop();
            mUnlockVideo.prepare();
        } else {
            mUnlockVideo.play();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mWidth = width;
        mHeight = height;
        // A square surface counts as landscape: 1080x1920 is portrait, and 1920x1080 is not. A
        // render is requested only when the orientation flips.
        boolean portrait = width < height;
        if (mPortrait != portrait) {
            mPortrait = portrait;
            mRotationChanged = true;
            mSurfaceView.requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        try {
            setupResources();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
