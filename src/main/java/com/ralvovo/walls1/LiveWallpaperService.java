/*
 * Runs a live wallpaper whose engine draws with a GLES 3 GLSurfaceView that is redirected onto the
 * engine's own surface and driven by a WallpaperRenderer. The engine tracks whether the device
 * counts as locked (keyguard showing or screen not interactive) and passes each change to the
 * renderer's onLocked(). It re-checks that state on screen and unlock broadcasts, which only
 * non-preview engines register for, and each time visibility pauses or resumes the view.
 */
package com.ralvovo.walls1;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

public class LiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine {

        private class DeviceLockedReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any of the filtered broadcasts only triggers a re-check; the intent's action is
                // not inspected.
                syncLockedState(false);
            }
        }

        private class WallpaperGLSurfaceView extends GLSurfaceView {

            public WallpaperGLSurfaceView(Context context) {
                super(context);
                // GLSurfaceView needs this before setRenderer(), which onCreate() calls
                // afterwards.
                setEGLContextClientVersion(3);
                // Keeps the EGL context, and the GL objects in it, across onPause() where the
                // device allows it.
                setPreserveEGLContextOnPause(true);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Makes GLSurfaceView render into the wallpaper's surface instead of one of its
                // own.
                return WallpaperEngine.this.getSurfaceHolder();
            }

            public void onDestroy() {
                // Runs the detach handling GLSurfaceView normally does when it leaves a window,
                // which ends its render thread.
                super.onDetachedFromWindow();
            }

            @Override
            public void onPause() {
                syncLockedState(false);
                super.onPause();
            }

            @Override
            public void onResume() {
                syncLockedState(false);
                super.onResume();
            }
        }

        private WallpaperGLSurfaceView mGlView;
        private KeyguardManager mKeyGuardManager;
        private PowerManager mPowerManager;
        private DeviceLockedReceiver mDeviceLockedReceiver;
        private WallpaperRenderer mRenderer;
        private boolean mLocked;

        public WallpaperEngine () {
            mGlView = null;
            mKeyGuardManager = null;
            mPowerManager = null;
            mDeviceLockedReceiver = null;
            mRenderer = null;
            // Starts as locked; onCreate() still reports the first real state because it passes
            // override = true.
            mLocked = true;
        }

        private boolean isDeviceLocked() {
            // The device is unlocked only when the keyguard is down and the screen is interactive;
            // either condition alone makes this true.
            return mKeyGuardManager.isKeyguardLocked() || !mPowerManager.isInteractive();
        }

        /**
         * Calls onLocked() only when the state changed, or unconditionally when override is true.
         */
        private void syncLockedState(boolean override) {
            boolean locked = isDeviceLocked();
            if (mLocked != locked || override) {
                mRenderer.onLocked(locked);
                mLocked = locked;
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            try {
                mGlView = new WallpaperGLSurfaceView(LiveWallpaperService.this);
                mRenderer = new WallpaperRenderer(LiveWallpaperService.this, mGlView);
                mGlView.setRenderer(mRenderer);
                mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            } catch (IOException e) {
                // The renderer's constructor can throw IOException; it is rethrown unchecked, so
                // engine creation fails.
                throw new RuntimeException(e);
            }

            syncLockedState(true);

            // Preview engines register no receiver, so they re-check only on visibility changes.
            if (!isPreview()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                // SCREEN_ON and SCREEN_OFF reach only receivers registered at run time, so the
                // receiver is registered here and not in the manifest.
                filter.setPriority(999);

                mDeviceLockedReceiver = new DeviceLockedReceiver();
                registerReceiver(mDeviceLockedReceiver, filter);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Null for preview engines, which never registered a receiver.
            if (mDeviceLockedReceiver != null) {
                unregisterReceiver(mDeviceLockedReceiver);
            }
            mGlView.onDestroy();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The renderer releases its resources before the engine finishes tearing the surface
            // down.
            mRenderer.clean();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Resuming and pausing the view also re-checks the locked state through the
                // overrides above.
                mGlView.onResume();
            } else {
                mGlView.onPause();
            }
        }

    }
}
