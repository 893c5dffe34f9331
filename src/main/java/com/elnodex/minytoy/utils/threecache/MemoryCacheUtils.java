/*
 * Declares two string-keyed LruCache fields, one holding Bitmap values and one holding String
 * values.
 */
package com.elnodex.minytoy.utils.threecache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 定义内存缓存
 */
public class MemoryCacheUtils {
	private LruCache<String, Bitmap> bitmapLruCache;
	private LruCache<String, String> textLruCache;

}
