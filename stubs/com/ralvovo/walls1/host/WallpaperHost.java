package com.ralvovo.walls1.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for the system's wallpaper manager, which Robolectric does not have. It builds a
 * wallpaper service, binds it and attaches an engine through the hidden IWallpaperService, as the
 * system does, then drives that engine: visibility, destroy, screen off and unlock.
 */
public class WallpaperHost {

    /** The system's side of the connection: it keeps the engine that the service attaches. */
    private static class Connection extends IWallpaperConnection.Stub {
        IWallpaperEngine mEngine;

        @Override
        public void attachEngine(IWallpaperEngine engine, int displayId) {
            mEngine = engine;
        }

        @Override
        public void engineShown(IWallpaperEngine engine) {}

        @Override
        public android.os.ParcelFileDescriptor setWallpaper(String name) {
            return null;
        }

        @Override
        public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {}

        @Override
        public void onLocalWallpaperColorsChanged(android.graphics.RectF area,
                android.app.WallpaperColors colors, int displayId) {}
    }

    private final WallpaperService mService;
    private final IWallpaperEngine mEngine;

    private WallpaperHost(WallpaperService service, IWallpaperEngine engine) {
        mService = service;
        mEngine = engine;
    }

    /** Binds the service and attaches one engine to the default display. */
    public static WallpaperHost attach(Class<? extends WallpaperService> serviceClass,
            boolean preview) throws RemoteException {
        WallpaperService service = Robolectric.buildService(serviceClass).create().get();
        IBinder binder = service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
        Connection connection = new Connection();
        IWallpaperService.Stub.asInterface(binder).attach(connection, new Binder(),
                WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        return new WallpaperHost(service, connection.mEngine);
    }

    public void setVisibility(boolean visible) throws RemoteException {
        mEngine.setVisibility(visible);
        idle();
    }

    public void destroy() throws RemoteException {
        mEngine.destroy();
        idle();
    }

    /** The screen goes off and the keyguard locks. */
    public void screenOff() {
        setDeviceState(false);
        mService.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    /** The screen is on and the user dismisses the keyguard. */
    public void unlock() {
        setDeviceState(true);
        mService.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
    }

    /** Sets the lock state that the wallpaper reads, without any broadcast. */
    public static void setDeviceState(boolean unlocked) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(!unlocked);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(unlocked);
    }

    /**
     * Runs the main looper, as a device does all along, until the condition holds or ten seconds
     * pass; says whether it holds.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > deadline) return false;
            Thread.sleep(5);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
