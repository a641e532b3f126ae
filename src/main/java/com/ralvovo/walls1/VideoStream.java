package com.ralvovo.walls1;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Playback of a video stream from an asset file.
 */
public class VideoStream {

    private static final boolean DEBUG = false;

    private final AssetManager mAssetManager;
    private final String mAssetFile;
    private final Surface mSurface;
    private final String mLogTag;

    private MediaExtractor mMediaExtractor;
    private MediaFormat mMediaFormat;
    private MediaCodec mMediaCodec;
    private OnStreamResourcesLostListener mOnStreamResourcesLostListener = null;

    private boolean mConfigured = false;
    private boolean mInEos = false;
    private boolean mOutEos = false;

    private long mStartTimeNanos = -1;

    public VideoStream(String filename,
                       AssetManager assetManager,
                       Surface surface) {
        // Store the file name for logs
        mLogTag = "VideoStream(" + filename + ")";

        // Store the AssetManager for playback
        mAssetManager = assetManager;

        // Store the video file name
        mAssetFile = filename;

        // Store the surface to render on
        mSurface = surface;
    }

    /**
     * Does nothing once configured. If no video track exists, the extractor is released and
     * IncorrectFileTypeException is thrown; if configure or start fails, the codec and the
     * extractor are released.
     */
    private void configure()
            throws VideoNotInitializedException,
            IOException,
            IncorrectFileTypeException {
        if (mConfigured) {
            return;
        }

        AssetFileDescriptor fd = mAssetManager.openFd(mAssetFile);
        mMediaExtractor = new MediaExtractor();
        try {
            mMediaExtractor.setDataSource(fd);
        } finally {
            // The extractor has taken the data source or failed to, so the descriptor is closed.
            fd.close();
        }
        mMediaCodec = createMediaCodec();

        if (mMediaCodec == null) {
            mMediaExtractor.release();
            throw new IncorrectFileTypeException("File not a video: " + mAssetFile);
        }

        try {
            mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
            mMediaCodec.start();

            mConfigured = true;
        } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException e) {
            // The codec will not initialize, so release it and the extractor.
            mMediaCodec.release();
            mMediaExtractor.release();
            throw new VideoNotInitializedException("Codec could not be configured.", e);
        }
    }

    /**
     * Picks the first track whose MIME type contains "video/" and leaves mMediaFormat set to that
     * track's format. Returns null when no such track exists.
     */
    private MediaCodec createMediaCodec() throws IOException {
        MediaCodec codec = null;

        for (int i = 0, n = mMediaExtractor.getTrackCount(); i < n; i++) {
            mMediaFormat = mMediaExtractor.getTrackFormat(i);

            String mediaType = mMediaFormat.getString(MediaFormat.KEY_MIME);

            // A track with no MIME type ends the search and releases the extractor.
            if (mediaType == null) {
                mMediaExtractor.release();
                break;
            }

            if (mediaType.contains("video/")) {
                mMediaExtractor.selectTrack(i);
                codec = MediaCodec.createDecoderByType(mediaType);
                break;
            }
        }

        return codec;
    }

    /**
     * Render one frame. If returned false, either the video is finished, or the resources have
     * been lost.
     * @return true if video played, false if it reached end of stream, or if resources were lost.
     */
    public boolean advance() {
        // Before start or rewind has configured the codec, this only returns false.
        if (!mConfigured) {
            return false;
        }

        try {
            if (!mInEos) {
                // Waits up to 2000 microseconds for an input buffer. On timeout no input is fed
                // this call, but output is still drained.
                int inputIndex = mMediaCodec.dequeueInputBuffer(2000);

                if (inputIndex >= 0) {
                    ByteBuffer buffer = mMediaCodec.getInputBuffer(inputIndex);

                    if (buffer != null) {
                        int sampleSize = mMediaExtractor.readSampleData(buffer, 0);

                        // Once the extractor runs out, an empty buffer flagged END_OF_STREAM is
                        // queued so the decoder can flush its last frames.
                        if (sampleSize < 0) {
                            sampleSize = 0;
                            mInEos = true;
                        }

                        long presentationTimeUs = mMediaExtractor.getSampleTime();

                        mMediaCodec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                mInEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        mMediaExtractor.advance();
                    }
                }
            }

            if (!mOutEos) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Zero timeout: if no frame is ready, the call returns false at once without
                // blocking.
                int outputIndex = mMediaCodec.dequeueOutputBuffer(info, 0);

                if (outputIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mOutEos = true;
                    }

                    long presentationTimeNanos = info.presentationTimeUs * 1000;

                    // The first frame fixes the clock, so later frames are paced against the time
                    // at which the first one appeared.
                    if (mStartTimeNanos < 0) {
                        mStartTimeNanos = System.nanoTime() - presentationTimeNanos;
                    }

                    // Example: start at 1,000,000,000 ns, frame at 33,000 us (33,000,000 ns), now
                    // 1,020,000,000 ns gives a 13,000,000 ns wait, which is sleep(13, 0).
                    long waitTime = mStartTimeNanos + presentationTimeNanos - System.nanoTime();

                    if (waitTime > 0) {
                        try {
                            Thread.sleep(
                                    waitTime / 1000000,
                                    (int) (waitTime % 1000000));
                        } catch (InterruptedException ignore) {
                        }
                    }

                    // 0 is a long here, so this is the timestamp overload: the buffer is rendered
                    // to the surface at once, then returned to the codec.
                    mMediaCodec.releaseOutputBuffer(outputIndex, 0);

                    return true;
                }
            }
        } catch (IllegalStateException e) {
            // The codec resources were lost; notify the listener and mark the stream as ended.
            if (mOnStreamResourcesLostListener != null) {
                mOnStreamResourcesLostListener.onStreamResourcesLost();
            }
            // Both EOS flags are set so reachedEndOfStream reports true, and the clock is reset.
            mInEos = true;
            mOutEos = true;
            mStartTimeNanos = -1;
        }

        return false;
    }

    public boolean hasRenderedOneFrame() {
        // Compares with zero, not -1, because -1 means the clock has not been started.
        return mStartTimeNanos > 0;
    }

    public boolean reachedEndOfStream() {
        return mInEos && mOutEos;
    }

    public void release() {
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
        }
    }

    public void rewind()
            throws VideoNotInitializedException, IOException, IncorrectFileTypeException {
        configure();

        // Seeks to the start and flushes the codec so no stale frames from before the seek come
        // out.
        mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        mMediaCodec.flush();
    }

    public void setOnStreamResourcesLostListener(OnStreamResourcesLostListener listener) {
        mOnStreamResourcesLostListener = listener;
    }

    public void start()
            throws VideoNotInitializedException, IOException, IncorrectFileTypeException {
        configure();

        // Resets the pacing clock and EOS flags so playback timing starts again from the next
        // frame.
        mStartTimeNanos = -1;
        mInEos = false;
        mOutEos = false;
    }

    public void stop() {
        if (mConfigured) {
            // The codec must be stopped before release. The extractor and codec are then
            // discarded, so the next start builds new ones.
            mMediaCodec.stop();

            release();

            mConfigured = false;
            mInEos = false;
            mOutEos = false;
        }
    }

    public static class IncorrectFileTypeException extends Exception {
        public IncorrectFileTypeException(String message) {
            super(message);
        }
    }

    public static class VideoNotInitializedException extends Exception {
        public VideoNotInitializedException(String message, Exception cause) {
            super(message, cause);
        }
    }

    public interface OnStreamResourcesLostListener {
        void onStreamResourcesLost();
    }
}
