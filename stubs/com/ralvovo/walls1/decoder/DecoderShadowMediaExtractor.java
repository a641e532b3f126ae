package com.ralvovo.walls1.decoder;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

/**
 * Media framework stand-in for the hardware decoder's extractor: a file opened from an asset
 * descriptor is one H.264 video track of the file's bytes, read in the decoder's input buffers.
 * A sample's time is its offset's share of the duration in the file's movie header, so that
 * playback takes as long as the video; a seek goes back to the first sample.
 */
@Implements(MediaExtractor.class)
public class DecoderShadowMediaExtractor extends ShadowMediaExtractor {
    private long mLength;
    private long mDurationUs;

    @Override
    @Implementation
    protected void setDataSource(AssetFileDescriptor fd) {
        DataSource source = DataSource.toDataSource(fd);
        Map<DataSource, ?> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        ByteBuffer bytes = ByteBuffer.allocate((int) fd.getLength());
        // A positional read, so that the descriptor stays open and where it was.
        FileChannel file = new FileInputStream(fd.getFileDescriptor()).getChannel();
        try {
            while (bytes.hasRemaining()
                    && file.read(bytes, fd.getStartOffset() + bytes.position()) > 0) {}
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!tracks.containsKey(source)) {
            addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0),
                    bytes.array());
        }
        mLength = bytes.capacity();
        mDurationUs = durationUs(bytes);
        super.setDataSource(fd);
    }

    /** The duration in the movie header ('mvhd' box), or 0 where there is none. */
    private static long durationUs(ByteBuffer file) {
        for (int i = 0; i + 36 < file.capacity(); i++) {
            if (file.getInt(i) == 0x6d766864) {  // "mvhd"
                boolean wide = file.get(i + 4) == 1;
                long timescale = file.getInt(i + (wide ? 24 : 16)) & 0xffffffffL;
                long duration = wide ? file.getLong(i + 28) : file.getInt(i + 20) & 0xffffffffL;
                return duration * 1_000_000 / timescale;
            }
        }
        return 0;
    }

    @Implementation
    protected long getSampleTime() {
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        int position = positions[(int) ReflectionHelpers.getField(this, "selectedTrackIndex")];
        // Time follows the byte offset, not stored sample times: offset 500 of 1000 bytes in a 2 s
        // file gives 1 000 000 µs.
        return position < mLength ? position * mDurationUs / mLength : -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Every seek goes to the first sample, whatever timeUs asks.
        Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"), 0);
    }
}
