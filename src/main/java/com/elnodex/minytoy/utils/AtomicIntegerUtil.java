/*
 * Shared atomic counter handing out 0, 1, 2 and so on; concurrent callers never get the same value
 * before the int wraps.
 */
package com.elnodex.minytoy.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicIntegerUtil {
	
	private static final AtomicInteger mAtomiciteger = new AtomicInteger();
	
	/**
	 * 获取序列号进行自增
	 * @return
	 */
	public static int getIncrementID(){
		return mAtomiciteger.getAndIncrement();
	}

}
