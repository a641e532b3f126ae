package com.ralvovo.walls1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralvovo.walls1.decoder.DecoderShadowMediaCodec;
import com.ralvovo.walls1.host.WallpaperHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    /**
     * Every test assigns this, because destroy() uses it without a null check.
     */
    private WallpaperHost mHost;

    /** A wallpaper left attached would go on drawing into the next test. */
    @After
    public void destroy() throws Exception {
        mHost.destroy();
    }

    private static int registeredReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    /** The rewind to the first frame renders one frame; only playing renders more. */
    private static boolean awaitPlaying() throws InterruptedException {
        return WallpaperHost.await(() -> DecoderShadowMediaCodec.framesRendered() > 1);
    }

    /** The unlock is read before the surface exists; the video starts once it does. */
    @Test
    public void wallpaperEngineRegistersItsReceiverAndPlaysWhenCreatedUnlocked() throws Exception {
        WallpaperHost.setDeviceState(true);
        // The second argument picks a preview engine; false here attaches the wallpaper itself, as
        // the preview test's true shows.
        mHost = WallpaperHost.attach(LiveWallpaperService.class, false);
        assertEquals(1, registeredReceivers());
        assertTrue(awaitPlaying());
    }

    @Test
    public void previewEngineRegistersNoReceiver() throws Exception {
        mHost = WallpaperHost.attach(LiveWallpaperService.class, true);
        assertEquals(0, registeredReceivers());
    }

    @Test
    public void visibilityChangeMakesTheGlViewReadTheLockStateAgain() throws Exception {
        WallpaperHost.setDeviceState(false);
        mHost = WallpaperHost.attach(LiveWallpaperService.class, true);
        // The unlock changes the device state without a broadcast, so only the visibility change
        // that follows can make the wallpaper notice it.
        WallpaperHost.setDeviceState(true);
        mHost.setVisibility(true);
        assertTrue(awaitPlaying());
    }

    @Test
    public void destroyUnregistersTheReceiver() throws Exception {
        mHost = WallpaperHost.attach(LiveWallpaperService.class, false);
        mHost.destroy();
        assertEquals(0, registeredReceivers());
    }
}
