/*
 * Plays a video asset into an external OES texture through a SurfaceTexture and draws it on the
 * shared quad. Stream commands are posted to a VideoHandler, whose own thread drives the
 * VideoStream one message at a time, while the GL thread calls update() to latch new frames and
 * bind() to draw them. When the stream loses its resources, the handler reports the loss; the
 * player then either restarts from the next update() or waits for the next play(). Public methods
 * lock the player, but the handler-thread callbacks do not.
 */
package com.ralvovo.walls1;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.IOException;

class VideoPlayer extends Renderable implements SurfaceTexture.OnFrameAvailableListener {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private final String mLogTag;

    private enum StreamState {PLAYING, STOPPED, REWINDING}

    /**
     * Owns a thread with its own Looper, so playback advances by re-posting ADVANCE_MESSAGE, and
     * STOP or REWIND messages queued meanwhile run in between steps.
     */
    private class VideoHandler implements Handler.Callback, VideoStream.OnStreamResourcesLostListener {
        private static final int PLAY_MESSAGE = 0;
        private static final int STOP_MESSAGE = 1;
        private static final int ADVANCE_MESSAGE = 2;
        private static final int REWIND_MESSAGE = 3;
        private static final int REWINDING_MESSAGE = 4;

        private final Handler mHandler;
        private StreamState mStreamState;
        private boolean mResourcesLost;

        public VideoHandler() {
            mStreamState = StreamState.STOPPED;
            mResourcesLost = false;
            HandlerThread handlerThread = new HandlerThread("VideoHandlerThread");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper(), this);
            // Requires mVideoStream to be set already; init() creates the stream before
            // constructing the handler.
            mVideoStream.setOnStreamResourcesLostListener(this);
            // Runs on the constructing thread, not on the handler thread.
            rewindStream();  // set to first frame
        }

        private void changeState(StreamState state) {
            mStreamState = state;
        }

        private void rewindStream() {
            try {
                mVideoStream.rewind();
            } catch (VideoStream.VideoNotInitializedException | IOException | VideoStream.IncorrectFileTypeException e) {
                onStreamResourcesLost();
            }
        }

        public void dispose() {
            try {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                // Waits for any message in progress to finish, so the stream is no longer in use
                // when reset() releases it.
                mHandler.getLooper().getThread().join();
            } catch (InterruptedException e) {
                return;
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_MESSAGE:
                    // A PLAY that arrives while already playing is ignored, for instance the
                    // second one queued when play() has to reset the stream.
                    if (mStreamState == StreamState.PLAYING)
                        return true;
                    try {
                        mVideoStream.start();
                    } catch (VideoStream.VideoNotInitializedException | IOException | VideoStream.IncorrectFileTypeException e) {
                        onStreamResourcesLost();
                        return true;
                    }
                    changeState(StreamState.PLAYING);
                    // Starts the advance loop.
                    mHandler.sendEmptyMessage(ADVANCE_MESSAGE);
                    return true;
                case STOP_MESSAGE:
                    // A lost stream is left as it is until the restart replaces it.
                    if (!mResourcesLost)
                        mVideoStream.stop();
                    changeState(StreamState.STOPPED);
                    return true;
                case ADVANCE_MESSAGE:
                    if (mStreamState != StreamState.PLAYING)
                        return true;
                    mVideoStream.advance();
                    // Each ADVANCE steps the stream once and re-queues itself until the end of the
                    // stream.
                    if (!mVideoStream.reachedEndOfStream())
                        mHandler.sendEmptyMessage(ADVANCE_MESSAGE);
                    else if (!mResourcesLost) {
                        onPlayingComplete();
                        changeState(StreamState.STOPPED);
                        mVideoStream.stop();
                    }
                    return true;
                case REWIND_MESSAGE:
                    // A lost stream is not rewound; a rewind that fails has reported its loss and
                    // stopped.
                    if (mResourcesLost)
                        return true;
                    rewindStream();
                    if (mResourcesLost)
                        return true;
                    changeState(StreamState.REWINDING);
                    mHandler.sendEmptyMessage(REWINDING_MESSAGE);
                    return true;
                case REWINDING_MESSAGE:
                    if (mStreamState != StreamState.REWINDING)
                        return true;
                    // REWINDING steps the stream until advance() returns true, then rewinds again
                    // and settles in STOPPED.
                    boolean readyToChangeState = mVideoStream.advance();
                    if (!readyToChangeState)
                        mHandler.sendEmptyMessage(REWINDING_MESSAGE);
                    else {
                        rewindStream();
                        changeState(StreamState.STOPPED);
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public void onStreamResourcesLost() {
            mResourcesLost = true;
            VideoPlayer.this.onResourcesLost(
                    mVideoStream.hasRenderedOneFrame() || mStreamState == StreamState.REWINDING
            );
            mHandler.removeCallbacksAndMessages(null);  // cancel pending messages that could, among other things, raise onResourcesLost event
            changeState(StreamState.STOPPED);
        }

        public void play() {
            mHandler.sendEmptyMessage(PLAY_MESSAGE);
        }

        public void rewind() {
            mHandler.sendEmptyMessage(REWIND_MESSAGE);
        }

        public void stop() {
            mHandler.sendEmptyMessage(STOP_MESSAGE);
        }
    }

    private enum StreamCondition {
        FINE, NEEDS_RESTART, NEEDS_LAZY_RESTART
    }

    private final AssetManager mAssetManager;
    private final String mAssetFile;
    private final GLSurfaceView mView;  // use to request a render

    /**
     * FINE while the stream works. onResourcesLost() sets the other two values and init() restores
     * FINE.
     */
    private volatile StreamCondition mStreamCondition = StreamCondition.FINE;
    private VideoHandler mHandler = null;  // drives the video stream on its own thread
    /**
     * init() reads this to resume playback after a restart. play() sets it; stop(), end of
     * playback and a lazy restart clear it.
     */
    private volatile boolean mIsPlaying = false;
    /**
     * onFrameAvailable() sets this and update() consumes it on the GL thread.
     */
    private volatile boolean mNewFrameAvailable = false;
    private final float mUvTransform[] = new float[16];  // transforms texture coordinates to stretch video to video-view from texture

    private VideoStream mVideoStream = null;
    private int mTextureHandle;  // texture handle is generated outside and used to generate surface-texture
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    public VideoPlayer(AssetManager assetManager, String filename, @NonNull GLSurfaceView view, VideoShader shader, IndexedQuad indexedQuad) {
        super(shader, indexedQuad);
        mLogTag = "VideoPlayer(" + filename + ")";
        mAssetManager = assetManager;
        mAssetFile = filename;
        mView = view;
    }

    /**
     * Not synchronized: it runs on the handler thread, which reset() joins while holding the
     * player, so taking the lock here deadlocks a reset at the end of a play.
     */
    private void onPlayingComplete() {
        mIsPlaying = false;
    }

    /**
     * Called from the handler thread; the render request makes update() run so a NEEDS_RESTART is
     * handled promptly. Not synchronized, for the same reason as onPlayingComplete().
     */
    private void onResourcesLost(boolean lastFrameDrawn) {
        // A loss after a frame was shown sets NEEDS_LAZY_RESTART and clears mIsPlaying, so that
        // frame stays until play() calls resetStream(). A loss before any frame sets
        // NEEDS_RESTART, which the next update() handles.
        if (lastFrameDrawn) {
            mStreamCondition = StreamCondition.NEEDS_LAZY_RESTART;
            mIsPlaying = false;
        } else
            mStreamCondition = StreamCondition.NEEDS_RESTART;
        mView.requestRender();
    }

    private boolean resetStream() {
        // Rebuilds the surface, stream and handler on the same texture, and init() re-queues play
        // when mIsPlaying is set; it returns true in every case.
        init(mTextureHandle);
        mStreamCondition = StreamCondition.FINE;
        mView.requestRender();
        return true;
    }

    @Override
    public synchronized void bind(final float transform[]) {
        ((VideoShader) mShader).setUvTransform(mUvTransform);
        ((VideoShader) mShader).useBackup(mStreamCondition != StreamCondition.FINE);
        super.bind(transform);
        // The video is bound to texture unit 1 as an external OES texture, the target that a
        // SurfaceTexture's texture requires.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
    }

    public int getTextureHandle() {
        return mTextureHandle;
    }

    public synchronized void init(int textureHandle) {
        // Releases any earlier handler, surface texture, surface and stream first, so calling
        // init() again restarts from scratch.
        reset();
        mTextureHandle = textureHandle;
        mSurfaceTexture = new SurfaceTexture(textureHandle);
        // New frames arrive through onFrameAvailable(), which only flags them and requests a
        // render.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        mVideoStream = new VideoStream(mAssetFile, mAssetManager, mSurface);
        mStreamCondition = StreamCondition.FINE;
        mHandler = new VideoHandler();
        // Queues a rewind to the first frame ahead of any play.
        mHandler.rewind();
        if (mIsPlaying)
            mHandler.play();
    }

    // SurfaceTexture.OnFrameAvailableListener

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mNewFrameAvailable = true;
        if (mView != null)
            mView.requestRender();
    }

    // VideoPlayer

    @AnyThread
    public synchronized void play() {
        mIsPlaying = true;
        // A stream waiting for a restart is rebuilt before the play is sent.
        if (mStreamCondition != StreamCondition.FINE && !resetStream()) {
            return;
        }
        if (mHandler != null)
            mHandler.play();
    }

    @AnyThread
    public synchronized void prepare() {
        // Queues a rewind without starting playback.
        if (mHandler != null)
            mHandler.rewind();
    }

    public synchronized void reset() {
        if (mHandler != null) {
            mHandler.dispose();
            mHandler = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mVideoStream != null) {
            mVideoStream.release();
            mVideoStream = null;
        }
    }

    @AnyThread
    public synchronized void stop() {
        // While a restart is pending no STOP is sent, but mIsPlaying is still cleared, so the
        // restart will not queue playback.
        if (mHandler != null && mStreamCondition == StreamCondition.FINE)
            mHandler.stop();
        mIsPlaying = false;
    }

    public synchronized void update() {
        if (mSurfaceTexture != null && mNewFrameAvailable) {
            mNewFrameAvailable = false;
            // Must run on the thread that owns the texture's GL context, which is the renderer's
            // thread.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mUvTransform);  // android does not use same texture coordinates -- this matrix undoes that with uniform
            // From here on, drawing waits for requestRender(), which onFrameAvailable() issues for
            // each new frame.
            mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        if (mStreamCondition == StreamCondition.NEEDS_RESTART) {
            // The init() inside resetStream() resumes playback only if mIsPlaying was already
            // true; the assignment then leaves it true either way.
            mIsPlaying = resetStream();   // raised from onResourcesLost()
        }
    }
}
