/*
 * Draws video frames through a shader program built from the video_vs and video_fs raw resources,
 * and can switch to a still backup image from assets instead. useBackup loads or deletes the
 * backup texture on each change of state. bind then reads that state to set the uCrossFade uniform
 * to 1 or 0, and while the backup is on it binds the image on texture unit 0 with its own UV
 * transform. The video sampler is always pointed at texture unit 1. init must run with the GL
 * context current, after the program exists and before bind, because bind and setUvTransform write
 * to the uniform locations it looks up.
 */
package com.ralvovo.walls1;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

/**
 * Shader specific for video surfaces.
 */
public class VideoShader extends Shader {

    private static final String BACKUP_BITMAP_NAME = "backup.jpg";
    private static final float[] sBackupTransform = new float[16];

    static {
        // translateM and scaleM multiply on the right, so a texture coordinate v is moved up by
        // 0.5, then negated, then moved down by 0.5. The result is v becomes -v - 1, so 0 maps to
        // -1 and 1 maps to -2.
        Matrix.setIdentityM(sBackupTransform, 0);
        Matrix.translateM(sBackupTransform, 0,
                0.0f, -0.5f, 0.0f);
        Matrix.scaleM(sBackupTransform, 0,
                1.0f, -1.0f, 1.0f);
        Matrix.translateM(sBackupTransform, 0,
                0.0f, 0.5f, 0.0f);
    }

    private final Context mContext;
    private int mCrossFadeLocation;
    private int mBackupTextureLocation;
    /**
     * -1 means no backup texture exists; initBackup and cleanBackup both test against it.
     */
    private int mBackupTextureHandle = -1;

    private int mTextureLocation;
    private int mUvTransformLocation;

    private boolean mUseBackup;

    @MainThread
    public VideoShader(Context context) throws IOException {
        super(Utils.loadStringFromRawResource(context, R.raw.video_vs),
                Utils.loadStringFromRawResource(context, R.raw.video_fs));
        mContext = context;
    }

    private void activateBackup() {
        initBackup();

        // Resets uUvTransform to identity in whichever program is currently in use; bind later
        // overwrites it with sBackupTransform while the backup is active.
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        setUvTransform(transform);
    }

    private void cleanBackup() {
        if (mBackupTextureHandle > -1) {
            GLES30.glDeleteTextures(1, new int[]{ mBackupTextureHandle }, 0);
            mBackupTextureHandle = -1;
        }
    }

    private void deactivateBackup() {
        cleanBackup();
    }

    private void initBackup() {
        if (mBackupTextureHandle > -1) {
            return;
        }
        Bitmap backupBitmap;
        try {
            backupBitmap = Utils.loadTexture(mContext.getAssets(), BACKUP_BITMAP_NAME);
        } catch (Utils.BitmapNotLoadedException e) {
            // If the image cannot be loaded, no texture is made and the handle stays -1.
            return;
        }

        int[] textureHandles = new int[] { -1 };
        GLES30.glGenTextures(textureHandles.length, textureHandles, 0);

        mBackupTextureHandle = textureHandles[0];
        // Uses unit 0, the same unit bind attaches the backup to, with nearest filtering for both
        // minifying and magnifying.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_NEAREST);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, backupBitmap, 0);

        // The pixels now live in the GL texture, so the bitmap memory is freed at once.
        backupBitmap.recycle();
    }

    @Override
    public synchronized void bind(float[] transform) {
        super.bind(transform);

        // Link the texture unit to the uniform samplers
        GLES30.glUniform1i(mTextureLocation, 1);

        // Load the crossfade value
        GLES30.glUniform1f(mCrossFadeLocation, mUseBackup ? 1.0f : 0.0f);

        // Load the textures for crossfade
        if (mUseBackup) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
            GLES30.glUniform1i(mBackupTextureLocation, 0);
            // Each time the program is bound with the backup on, this replaces any UV transform
            // set elsewhere with the fixed backup transform.
            GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, sBackupTransform, 0);
        }
    }

    @Override
    public synchronized void clean() {
        super.clean();
        cleanBackup();
    }

    /**
     * Grabs handles in the Shader program.
     * These handles are needed for tying up data between the Java application and the shader.
     */
    @Override
    public void init(IndexedQuad quad)
            throws Utils.InvalidHandleException,
            Shader.ShaderCompilationException {
        // super.init runs first because the uniform lookups below read mProgram.
        super.init(quad);

        mTextureLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uTexture"),
                "uTexture");
        mUvTransformLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uUvTransform"),
                "uUvTransform");
        mCrossFadeLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uCrossFade"),
                "uCrossFade");
        mBackupTextureLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uBackupTexture"),
                "uBackupTexture");
    }

    /**
     * Sets the UV transform to be used in the currently bound shader.
     * @param uvTransform The transform to use.
     */
    public void setUvTransform(float[] uvTransform) {
        GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, uvTransform, 0);
    }

    /**
     * Switches the shader to use the backup texture or not.
     * @param use If true, backup texture will be used. Else, it will not be.
     */
    public void useBackup(boolean use) {
        // Acts only on a change of state. Turning the backup off deletes its texture, so turning
        // it on again reloads the image from assets.
        if (use != mUseBackup) {
            if (use) {
                activateBackup();
            } else {
                deactivateBackup();
            }
            mUseBackup = use;
        }
    }
}
