package com.ralvovo.walls1.host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Robolectric stand-in: replaces Robolectric's own WallpaperManager shadow, which refers to
 * android.app.wallpaper.WallpaperDescription, a class that exists only from SDK 36, so that an
 * engine can be attached on SDK 35. The real WallpaperManager runs unshadowed.
 */
@Implements(WallpaperManager.class)
public class EmptyShadowWallpaperManager {
}
