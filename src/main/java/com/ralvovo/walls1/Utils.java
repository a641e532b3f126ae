/*
 * Static helpers that read a raw resource as text, decode an asset into a Bitmap and check GL
 * handles, turning each failure into one of the checked exceptions declared here.
 */
package com.ralvovo.walls1;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static class InvalidHandleException extends Exception {
        public InvalidHandleException(String name) {
            super(name);
        }
    }

    public static class BitmapNotLoadedException extends Exception {
        public BitmapNotLoadedException(String name, Exception e) {
            super(name, e);
        }
    }

    /**
     * Reads a raw resource in 8 KB chunks and decodes it as UTF-8.
     */
    public static String loadStringFromRawResource(Context context, int resId) throws IOException {
        // The stream is closed even when a read throws.
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            final byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count = 0;
            while ((count = inputStream.read(buffer)) != -1)
                baos.write(buffer, 0, count);

            // Decoding all the bytes at the end keeps intact a multi-byte UTF-8 character that
            // straddles two 8 KB chunks.
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static Bitmap loadTexture(AssetManager am, String baseName) throws BitmapNotLoadedException {
        try (InputStream inputStream = am.open(baseName)) {
            // Only an IOException from opening or reading becomes BitmapNotLoadedException; data
            // that BitmapFactory cannot decode comes back as null.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            throw new BitmapNotLoadedException("Could not load bitmap: " + baseName, e);
        }
    }

    public static int verifyHandle(int h, String name) throws InvalidHandleException {
        // Only negative values are rejected, so 0 passes. For example, verifyHandle(-1, "inUV")
        // throws InvalidHandleException("inUV").
        if (h < 0)
            throw new InvalidHandleException(name);
        return h;
    }
}
