/*
 * Pages a fixed list of ImageViews in a ViewPager. Each page is the list's own view added to the
 * container, and that same view object serves as the page key.
 */
package com.elnodex.minytoy.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 首页轮播图的适配器
 */
public class MainViewPagerAdapter extends PagerAdapter {

	private ArrayList<ImageView> mListImages;

	public MainViewPagerAdapter(ArrayList<ImageView> listImages) {
		mListImages = listImages;
	}

	@Override
	public int getCount() {
		return mListImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Because the key is the view itself, an identity comparison matches a page to its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = mListImages.get(position);
		// The view is reused rather than inflated, so destroyItem must have removed it first;
		// adding a view that still has a parent throws.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
