/*
 * Forwards string cache reads and writes to the "cache" preferences file through SharfUtils.
 */
package com.elnodex.minytoy.utils;

import android.content.Context;

public class CacheUtils {
	public static void setCache(Context ctx,String key, String value){
		SharfUtils.setCache(ctx,key, value);
	}
	
	public static String getCache(Context  ctx,String key, String defValue){
		return SharfUtils.getCache(ctx,key, defValue);
	}
}
