/*
 * Small stand-in for xUtils 2's BitmapUtils, written for this project with only the members the
 * app calls. display() takes "assets/<file>" (read through the AssetManager) or an absolute file
 * path and loads on the calling thread (the UI thread; the app's images are small). Decoded
 * bitmaps stay in a memory LruCache; the image bytes are copied to <cache dir>/xBitmapCache,
 * named by the path's hash, and read from there first.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    private static final String ASSETS_PREFIX = "assets/";

    private final Context mContext;
    private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(64);
    private int mLoadingImageResId;
    private int mLoadFailedImageResId;

    public BitmapUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void configDefaultLoadingImage(int resId) {
        mLoadingImageResId = resId;
    }

    public void configDefaultLoadFailedImage(int resId) {
        mLoadFailedImageResId = resId;
    }

    public void display(ImageView imageView, String uri) {
        Bitmap bitmap = mMemoryCache.get(uri);
        if (bitmap == null) {
            if (mLoadingImageResId != 0) {
                imageView.setImageResource(mLoadingImageResId);
            }
            bitmap = load(uri);
        }
        if (bitmap == null) {
            imageView.setImageResource(mLoadFailedImageResId);
        } else {
            mMemoryCache.put(uri, bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    public void clearDiskCache() {
        File[] files = getDiskCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void clearCache() {
        clearMemoryCache();
        clearDiskCache();
    }

    /** The disk cache first, then the source, whose bytes are then written to the disk cache. */
    private Bitmap load(String uri) {
        File cacheFile = new File(getDiskCacheDir(), Integer.toHexString(uri.hashCode()));
        try {
            byte[] data;
            if (cacheFile.isFile()) {
                data = readAll(new FileInputStream(cacheFile));
            } else {
                data = readAll(uri.startsWith(ASSETS_PREFIX)
                        ? mContext.getAssets().open(uri.substring(ASSETS_PREFIX.length()))
                        : new FileInputStream(uri));
                FileOutputStream out = new FileOutputStream(cacheFile);
                out.write(data);
                out.close();
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private File getDiskCacheDir() {
        File dir = new File(mContext.getCacheDir(), "xBitmapCache");
        dir.mkdirs();
        return dir;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
