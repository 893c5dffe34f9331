package com.elnodex.minytoy.utils;

import android.content.Context;

public class ConvertUtils {

	/**将px值转换为dip或dp值，保证尺寸大小不变 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int pix2Dip(Context context,int pxValue){
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Adding 0.5 before truncating rounds non-negative results to the nearest integer. For
		// example, 3 px at density 2.0 gives 1.5 + 0.5, which is 2.
		return (int)(pxValue/scale + 0.5f);
	}
	
	/**将dip或dp值转换为px值，保证尺寸大小不变
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2Pix(Context context,int dipValue){
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int)(dipValue * scale + 0.5f);
	}
}
