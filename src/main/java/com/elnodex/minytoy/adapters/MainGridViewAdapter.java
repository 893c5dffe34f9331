/*
 * Feeds a list of IconItemInfo to a three-column grid of picture tiles. getView inflates
 * item_grid_view only when no recycled view is given, sizes the image from the screen width, and
 * keeps the child views in a ViewHolder stored as the view's tag, so reused views skip the
 * lookups. Each tile's picture is loaded through the shared BitmapUtils, from assets for default
 * items and from the cache directory otherwise. setmData swaps the list without calling
 * notifyDataSetChanged.
 */
package com.elnodex.minytoy.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.activities.BaseApplication;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.UiUtils;

import java.util.ArrayList;

public class MainGridViewAdapter extends BaseAdapter {

	private ArrayList<IconItemInfo> mData; // 数据源
	private BitmapUtils mBitmapUtils;
	/**
	 * Screen width in pixels, passed in at construction, from which every tile's size is derived.
	 */
	private int mScreenWidth;

	public MainGridViewAdapter(ArrayList<IconItemInfo> data, int screenWidth) {
		mData = data;
		mBitmapUtils = UiUtils.getBitmapUtils();
		mScreenWidth = screenWidth;
	}

	/**
	 * The grid shows the new list only after notifyDataSetChanged is called, since this method
	 * does not call it.
	 */
	public void setmData(ArrayList<IconItemInfo> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the child views found once at inflation, so recycled rows need no findViewById.
	 */
	class ViewHolder {
		public ImageView imageView;
		public TextView textView;
		public RelativeLayout layout;
	}

	// 不规则图素数组
	private int mCell[] = { R.drawable.cell0, R.drawable.cell1, R.drawable.cell2, R.drawable.cell3, R.drawable.cell4, R.drawable.cell5, R.drawable.cell6, R.drawable.cell7 };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Sizing, insets and background are set only here, so a recycled view keeps the cell
		// drawable of the position it was first built for.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// 将item_grid_view加载成view对象
			convertView = View.inflate(BaseApplication.getApplication(), R.layout.item_grid_view, null);

			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_grid_view);

			viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_grid_view);

			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.ll_grid_view);

			android.view.ViewGroup.LayoutParams ivParam = viewHolder.imageView.getLayoutParams();

			RelativeLayout.LayoutParams tvParam = (RelativeLayout.LayoutParams) viewHolder.textView.getLayoutParams();

			// Example: a 1080 px screen gives (1080 - 20) / 3 = 353 px wide and (int)(353 * 0.63)
			// = 222 px tall.
			int width = (mScreenWidth - 20) / 3;
			int height = (int) (width * 0.63);

			ivParam.width = width;
			ivParam.height = height;

			// 根据图片大小设置边距
			int left = (int) (0.15333 * ivParam.width);
			// With the 353 x 222 tile, left = 54, right = 58, top = 33 and bottom = 10, and the
			// same four values serve as text margins and as image padding.
			int right = (int) (0.1644 * ivParam.width);

			int top = (int) (0.1526 * ivParam.height);
			int bottom = (int) (0.0473 * ivParam.height);

			tvParam.setMargins(left, top, right, bottom);

			viewHolder.textView.setLayoutParams(tvParam);

			viewHolder.imageView.setPadding(left, top, right, bottom);

			viewHolder.imageView.setLayoutParams(ivParam);

			// Position modulo the eight cell drawables picks the background, so it cycles every
			// eight tiles.
			viewHolder.imageView.setBackgroundDrawable(UiUtils.getDrawable(mCell[position % mCell.length]));

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Default items load "assets/<realName>.png". Other items show the built-in icon if titled
		// "WSTK", or otherwise load "<cacheDir>/<realName>.png".
		if (mData.get(position).isDefault()) {
			mBitmapUtils.display(viewHolder.imageView, "assets/" + mData.get(position).getmRealName() + ".png");
			viewHolder.textView.setText(mData.get(position).getmTitle());
		}
		else {
			viewHolder.textView.setText(mData.get(position).getmTitle());
			if (mData.get(position).getmTitle().equals("WSTK")) {
				viewHolder.imageView.setImageResource(R.drawable.default_icon);
			}
			else {
				StringBuffer buffer = new StringBuffer();
				buffer.append(FileUtils.getCacheDir().getAbsolutePath());
				buffer.append("/");
				buffer.append(mData.get(position).getmRealName());
				buffer.append(".png");

				mBitmapUtils.display(viewHolder.imageView, buffer.toString());
			}
		}

		return convertView;
	}
}
