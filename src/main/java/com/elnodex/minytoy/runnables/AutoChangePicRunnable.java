/*
 * Flips a ViewPager between its first two pages every 3 seconds on the main Handler while started.
 * start and stop set the flag, and run reschedules itself only while the flag is still set.
 */
package com.elnodex.minytoy.runnables;

import android.support.v4.view.ViewPager;

import com.elnodex.minytoy.utils.UiUtils;

public class AutoChangePicRunnable implements Runnable{

	private ViewPager mViewPager;
	boolean flag;
	
	public AutoChangePicRunnable(ViewPager mViewPager) {
		super();
		this.mViewPager = mViewPager;
	}

	@Override
	public void run() {
		if(flag){
			// Removing any queued copy first keeps a single pending callback, so the page turn
			// never runs twice per period.
			UiUtils.cancel(this);
			int currentItem = this.mViewPager.getCurrentItem();
			if(currentItem == 0){
				currentItem ++;
			}else if(currentItem == 1){
				currentItem --;
			}
			this.mViewPager.setCurrentItem(currentItem);
			UiUtils.postDelayed(this, 3000);
		}
	}

	public void start(){
		//防止多次的点击启动引起多次的轮播
		if(!this.flag){
			UiUtils.cancel(this);
			this.flag = true;
			UiUtils.postDelayed(this, 3000);
		}
	}
	
	public void stop(){
		if(flag){
			this.flag = false;
			UiUtils.cancel(this);
		}
	}
}
