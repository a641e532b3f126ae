package com.ralvovo.walls1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvovo.walls1.decoder.DecoderShadowMediaCodec;
import com.ralvovo.walls1.gpu.GpuShadowGLES20;
import com.ralvovo.walls1.gpu.GpuShadowSurfaceTexture;
import com.ralvovo.walls1.host.WallpaperHost;

import android.opengl.GLSurfaceView;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /** The asset fills five of the decoder stand-in's input buffers: five frames a play. */
    private static final int VIDEO_FRAMES = 5;

    private WallpaperHost mHost;

    private static boolean awaitDecoded(int frames) throws InterruptedException {
        return WallpaperHost.await(() -> DecoderShadowMediaCodec.framesRendered() >= frames);
    }

    private static float crossFade() {
        float[] value = GpuShadowGLES20.uniform("uCrossFade");
        // -1 stands for a uniform never set, so waits on 0 or 1 stay false until the shader
        // program has set it.
        return value == null ? -1 : value[0];
    }

    /** Attached while locked: the stream is rewound to its first frame, which is rendered. */
    @Before
    public void attachLocked() throws Exception {
        WallpaperHost.setDeviceState(false);
        mHost = WallpaperHost.attach(LiveWallpaperService.class, false);
        assertTrue(awaitDecoded(1));
    }

    /** A wallpaper left attached would go on drawing into the next test. */
    @After
    public void destroy() throws Exception {
        mHost.destroy();
    }

    @Test
    public void unlockPlaysTheVideoAndTheGlThreadDrawsItsFrames() throws Exception {
        mHost.unlock();
        assertTrue(awaitDecoded(1 + VIDEO_FRAMES));
        // The decoder count only shows frames reaching the SurfaceTexture; this count shows the GL
        // thread also pulled them into its texture.
        assertTrue(WallpaperHost.await(
                () -> GpuShadowSurfaceTexture.framesLatched() >= VIDEO_FRAMES));
    }

    @Test
    public void lockRewindsToTheFirstFrameAndTheNextUnlockPlaysFromTheStart() throws Exception {
        mHost.unlock();
        assertTrue(awaitDecoded(1 + VIDEO_FRAMES));
        mHost.screenOff();
        // Worked count: after one play it is 1 + 5 = 6, the lock renders the first frame again
        // (7), and the next play adds five more, giving 12.
        assertTrue(awaitDecoded(2 + VIDEO_FRAMES));
        mHost.unlock();
        assertTrue(awaitDecoded(2 + 2 * VIDEO_FRAMES));
    }

    @Test
    public void lossAfterAFrameShowsTheStillImageUntilTheNextUnlockRestarts() throws Exception {
        mHost.unlock();
        // Two frames means one frame of this play is already out, so the loss strikes mid-play
        // rather than before any frame.
        assertTrue(awaitDecoded(2));
        DecoderShadowMediaCodec.loseResources();
        // The next frame fades to backup.jpg, loaded into a texture bound on unit 0.
        assertTrue(WallpaperHost.await(() -> crossFade() == 1));
        assertNotNull(GpuShadowGLES20.boundTexture(0));
        // Index 1 counts textures: the video texture plus the still image's make two.
        assertEquals(2, GpuShadowGLES20.liveObjects()[1]);
        int decoded = DecoderShadowMediaCodec.framesRendered();

        mHost.screenOff();
        mHost.unlock();
        assertTrue(awaitDecoded(decoded + VIDEO_FRAMES));
        // The frame after that drops the still image and deletes its texture.
        assertTrue(WallpaperHost.await(() -> crossFade() == 0));
        // Back to one texture, the video's alone, once the still image is dropped.
        assertEquals(1, GpuShadowGLES20.liveObjects()[1]);
    }

    @Test
    public void lossBeforeAnyFrameOfAPlayRestartsAtOnce() throws Exception {
        // The loss comes before the play starts, so the restart still yields all five frames and
        // the still image never gets bound on unit 0.
        DecoderShadowMediaCodec.loseResources();
        mHost.unlock();
        assertTrue(awaitDecoded(1 + VIDEO_FRAMES));
        assertNull(GpuShadowGLES20.boundTexture(0));
    }

    @Test
    public void aResetHoldingThePlayerWhileTheVideoThreadReportsALossEnds() throws Exception {
        // A player outside the wallpaper, on a view that only counts its render requests.
        Semaphore renderRequests = new Semaphore(0);
        // requestRender is overridden, so no GL thread draws; each call releases a permit that the
        // worker thread can wait on.
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                renderRequests.release();
            }
        };
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication().getAssets(),
                "unlock.mp4", view, null, null);
        // Holds the player as update() does when a restart resets the stream.
        Thread glThread = new Thread(() -> {
            synchronized (player) {
                player.init(1);
                DecoderShadowMediaCodec.loseResources();
                player.play();
                try {
                    // Waits up to two seconds for two render requests while still holding the
                    // player, giving the video thread time to report the loss.
                    renderRequests.tryAcquire(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                player.reset();
            }
        });
        glThread.start();
        glThread.join(10_000);
        // The thread must finish within ten seconds; if it is still alive, reset() never returned
        // while the player was held.
        assertFalse(glThread.isAlive());
    }

    @Test
    public void aRewindThatFindsNoDecoderShowsTheStillImageAndLeavesTheVideoThreadIdle()
            throws Exception {
        mHost.unlock();
        assertTrue(awaitDecoded(1 + VIDEO_FRAMES));
        // From here on, configuring a codec throws, so the rewind that the lock triggers finds no
        // decoder.
        DecoderShadowMediaCodec.refuseCodecs();
        mHost.screenOff();
        assertTrue(WallpaperHost.await(() -> crossFade() == 1));
        // Finds the player's thread by name; get() throws if no such thread is alive.
        HandlerThread video = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("VideoHandlerThread")).findFirst().get();
        AtomicInteger dispatched = new AtomicInteger();
        // Looper's message logging prints a line starting with >>>>> as each message is
        // dispatched, so this counts the messages handled from now on.
        video.getLooper().setMessageLogging(line -> {
            if (line.startsWith(">>>>>")) dispatched.incrementAndGet();
        });
        // Any dispatch in these 200 ms means the video thread still had work queued or posted
        // after the failed rewind.
        Thread.sleep(200);
        assertEquals(0, dispatched.get());
    }
}
