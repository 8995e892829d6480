/*
 * Keeps two separate splash-image records: a path string in the "sp_cache_img" preferences, and a
 * fixed file, splash.png, in an image_cache folder under the app cache directory. Nothing here
 * links the stored path to that fixed file.
 */
package com.zenvator.coberim.util;

import android.content.Context;

import java.io.File;

public class CacheUtil {

    public static final String SP_CACHE_IMG = "sp_cache_img";
    public static final String SPLASH_IMG = "splash_img";

    /**
     * Uses apply, so the write is asynchronous and no success flag is returned.
     */
    public static void saveCacheImagePath(Context context, String imagePath) {
        context.getSharedPreferences(SP_CACHE_IMG, Context.MODE_PRIVATE)
                .edit()
                .putString(SPLASH_IMG, imagePath)
                .apply();
    }

    public static String getCacheImagePath(Context context) {
        // Returns an empty string when no path has been saved.
        return context.getSharedPreferences(SP_CACHE_IMG, Context.MODE_PRIVATE)
                .getString(SPLASH_IMG, "");
    }

    public static final String SPLASH = "splash.png";

    /**
     * Creates the folder whenever it is missing, so getSplashImage and removeSplashImage also
     * create it as a side effect.
     */
    public static String getCachePath(Context context) {
        String path = context.getCacheDir().getPath() + File.separator + "image_cache";
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        return path;
    }

    public static String getSplashImage(Context context) {
        return getCachePath(context) + File.separator + SPLASH;
    }

    public static void removeSplashImage(Context context) {
        String path = getSplashImage(context);
        File file = new File(path);
        if (file.exists())
            file.delete();
    }
}
