/*
 * Reads and writes typed values in two private SharedPreferences files: "config" for ints, floats,
 * booleans, theme, ip and port, and "cache" for strings. The int, float and theme accessors open
 * the file through BaseApplication's application object; the rest use the caller's Context. Every
 * setter writes with commit, which writes synchronously, and its success result is discarded.
 */
package com.elnodex.minytoy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnodex.minytoy.activities.BaseApplication;

/**
 * 利用sharedpreferen来存取整型或者浮点型....
 * 
 */
public class SharfUtils {

	/**
	 * File name for every non-string setting.
	 */
	private static final String SHARP_NAME_CONFIG = "config";
	/**
	 * File name used by both getString/setString and getCache/setCache, so both pairs share one
	 * key space.
	 */
	private static final String SHARP_NAME_CACHE = "cache";

	/**
	 * A missing key returns defValue; a key stored under another type makes SharedPreferences
	 * throw ClassCastException.
	 */
	public static int getInt(String key, int defValue) {

		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		return sp.getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);

		sp.edit().putInt(key, value).commit();
	}

	public static float getFloat(String key, float defValue) {

		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		return sp.getFloat(key, defValue);
	}

	public static void setFloat(String key, float value) {
		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);

		sp.edit().putFloat(key, value).commit();
	}

	public static boolean getBoolean(Context ctx,String key, boolean defValue) {

		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	public static void setBoolean(Context ctx,String key, boolean value) {
		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CONFIG, Context.MODE_PRIVATE);

		sp.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Behaves exactly like getCache: same file, same keys.
	 */
	public static String getString(Context ctx,String key, String defValue) {

		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CACHE, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void setString(Context ctx,String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CACHE, Context.MODE_PRIVATE);

		sp.edit().putString(key, value).commit();
	}

	/**缓存*/
	public static String getCache(Context ctx,String key, String defValue) {

		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CACHE, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void setCache(Context ctx,String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences(
				SHARP_NAME_CACHE, Context.MODE_PRIVATE);

		sp.edit().putString(key, value).commit();
	}

	/**
	 * 获取用户主题
	 *
	 * @return
	 */
	public static String getUserTheme(){
		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		// The theme is stored under the key "UserInfo"; if it was never set, this returns an empty
		// string.
		return sp.getString("UserInfo", "");
	}

	/**
	 * 设置用户主题
	 *
	 */
	public static void setUserTheme(String value){
		SharedPreferences sp = BaseApplication.getApplication()
				.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		sp.edit().putString("UserInfo", value).commit();
	}

	/**
	 * 获取用户ip地址
	 *
	 */
	public static String getIp(Context context){
		SharedPreferences sp = context.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		// The IP is kept as a string, with a fixed fallback until setIp stores one.
		return sp.getString("ip", "192.168.0.100");
	}

	/**
	 * 获取用户端口号
	 *
	 */
	public static int getPort(Context context){
		SharedPreferences sp = context.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		// The port falls back to 8888 until setPort stores one.
		return sp.getInt("port", 8888);
	}

	/**
	 * 设置用户IP地址
	 *
	 */
	public static void setIp(Context context,String value){
		SharedPreferences sp = context.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		sp.edit().putString("ip", value).commit();
	}

	/**
	 * 设置用户端口号
	 *
	 */
	public static void setPort(Context context,String value){
		// Takes the port as text; a non-numeric value throws NumberFormatException before anything
		// is written.
		SharedPreferences sp = context.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE);
		// Stored as an int, the type getPort reads.
		sp.edit().putInt("port", Integer.parseInt(value)).commit();
	}

}
