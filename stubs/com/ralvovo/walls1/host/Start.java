package com.ralvovo.walls1.host;

import com.ralvovo.walls1.LiveWallpaperService;
import com.ralvovo.walls1.decoder.DecoderShadowMediaCodec;
import com.ralvovo.walls1.gpu.GpuShadowEglHelper;
import com.ralvovo.walls1.gpu.GpuShadowGLES20;
import com.ralvovo.walls1.gpu.GpuShadowSurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start, under Robolectric as the host: the wallpaper manager's stand-in attaches the live
 * wallpaper to a locked device, unlocks it, locks it, and then makes the decoder lose its
 * resources during a play, printing what the wallpaper shows at each step.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void report(String step) {
        System.out.println("[wallpaper] " + step + ": frames drawn " + GpuShadowEglHelper.frames()
                + ", video frames decoded " + DecoderShadowMediaCodec.framesRendered()
                + ", pulled into the texture " + GpuShadowSurfaceTexture.framesLatched()
                + ", crossfade to the still image " + Arrays.toString(GpuShadowGLES20.uniform("uCrossFade")));
    }

    private static void awaitDecoded(int more) throws InterruptedException {
        int frames = DecoderShadowMediaCodec.framesRendered() + more;
        WallpaperHost.await(() -> DecoderShadowMediaCodec.framesRendered() >= frames);
    }

    @Test
    public void start() throws Exception {
        WallpaperHost.setDeviceState(false);
        WallpaperHost host = WallpaperHost.attach(LiveWallpaperService.class, false);
        host.setVisibility(true);
        awaitDecoded(1);
        report("attached while locked, on the video's first frame");

        host.unlock();
        awaitDecoded(5);
        report("unlocked, the video played");

        host.screenOff();
        awaitDecoded(1);
        report("locked, rewound to the first frame");

        host.unlock();
        awaitDecoded(1);
        DecoderShadowMediaCodec.loseResources();
        WallpaperHost.await(() -> GpuShadowGLES20.liveObjects()[1] == 2);
        report("unlocked, then the decoder lost its resources: the still image shows");

        host.screenOff();
        host.unlock();
        awaitDecoded(5);
        report("locked and unlocked, the stream restarted and played");

        host.destroy();
        report("destroyed");
    }
}
