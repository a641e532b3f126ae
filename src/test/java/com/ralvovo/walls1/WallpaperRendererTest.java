package com.ralvovo.walls1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvovo.walls1.gpu.GpuShadowEglHelper;
import com.ralvovo.walls1.gpu.GpuShadowGLES20;
import com.ralvovo.walls1.gpu.GpuShadowGLES30;
import com.ralvovo.walls1.host.WallpaperHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] ROTATION_MINUS_90_Z = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private WallpaperHost mHost;

    private void attachAndDraw() throws Exception {
        mHost = WallpaperHost.attach(LiveWallpaperService.class, false);
        assertTrue(WallpaperHost.await(() -> GpuShadowEglHelper.frames() > 0));
    }

    /** A wallpaper left attached would go on drawing into the next test. */
    @After
    public void destroy() throws Exception {
        mHost.destroy();
    }

    /**
     * Keeps GLSurfaceView's threads, whose names start with GLThread, and the video thread;
     * callers subtract those alive beforehand so threads left from earlier tests do not count.
     */
    private static Set<Thread> rendererThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().startsWith("GLThread")
                && !t.getName().equals("VideoHandlerThread"));
        return threads;
    }

    @Test
    public void attachSetsUpOnTheGlThreadAndDrawsPortraitUnrotated() throws Exception {
        attachAndDraw();
        // Two quad buffers, the video texture and the shader program, with its vertex array.
        assertArrayEquals(new int[] {2, 1, 1}, GpuShadowGLES20.liveObjects());
        assertEquals(1, GpuShadowGLES30.liveVertexArrays());
        // uTexture resolves only where the packaged shaders declare it: it samples unit 1.
        assertArrayEquals(new float[] {1}, GpuShadowGLES20.uniform("uTexture"), 0);
        assertNotNull(GpuShadowGLES20.boundTexture(1));
        assertArrayEquals(IDENTITY, GpuShadowGLES20.uniform("uTransform"), 1e-6f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSurfaceDrawsRotated() throws Exception {
        attachAndDraw();
        assertArrayEquals(ROTATION_MINUS_90_Z, GpuShadowGLES20.uniform("uTransform"), 1e-6f);
    }

    @Test
    public void destroyCleansTheRendererAndEndsItsThreads() throws Exception {
        Set<Thread> earlier = rendererThreads();
        attachAndDraw();
        Set<Thread> threads = rendererThreads();
        threads.removeAll(earlier);
        // Exactly two new threads: one GL thread and the video thread.
        assertEquals(2, threads.size());
        mHost.destroy();
        // Buffers, textures and programs are all zero as soon as destroy returns, so cleanup
        // finished before destroy came back, not later on another thread.
        assertArrayEquals(new int[] {0, 0, 0}, GpuShadowGLES20.liveObjects());
        assertEquals(0, GpuShadowGLES30.liveVertexArrays());
        // The GL thread reports its exit just before its run() returns.
        for (Thread thread : threads) {
            thread.join(10_000);
        }
        assertTrue(threads.stream().noneMatch(Thread::isAlive));
    }
}
