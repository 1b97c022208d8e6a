/*
 * Stand-in for the image cache of an outside library that no registry serves: isCached tells
 * whether a url's image is cached, download fetches it into the app's cache.
 */
package com.loopj.android.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageCache {
    public static boolean isCached(Context context, String url, boolean memory, boolean disk) {
        return file(context, url).exists();
    }

    public static void download(String url, int maxAge, Context context) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final File part = new File(context.getCacheDir(), file(context, url).getName() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file(context, url)))
            throw new IOException("Cannot cache " + url);
    }

    /**
     * The cache file of a url, named from its hash.
     */
    private static File file(Context context, String url) {
        return new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()));
    }
}
