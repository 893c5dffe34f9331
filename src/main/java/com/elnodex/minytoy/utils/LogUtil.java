/*
 * Static wrappers that forward a tag and message to android.util.Log at verbose and debug level.
 */
package com.elnodex.minytoy.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
