/*
 * Stand-in for the image cache of an outside library that no registry serves, under the name the
 * app calls: f tells whether a url's image is cached, d downloads it into the app's cache.
 */
package com.loopj.android.image;

import android.content.Context;

public class g_2 {
    public static boolean f(Context context, String url, boolean memory, boolean disk) {
        return false;
    }

    public static void d(String url, int maxAge, Context context) {
    }
}
