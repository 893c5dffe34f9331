/*
 * Shows the sub-entries of one IconItemInfo as a two-column grid. The constructor makes sure the
 * item holds a UserSubInfo list and reads the screen width from the activity's default display.
 * getView sizes each new tile and then chooses its picture and label. For default items, the
 * picture name is built from the parent's real name with a two-digit number, and a DecodeText task
 * is started for entries with no title yet. For user items, the picture comes from the cache
 * directory. The UserSubInfo entries belong to the IconItemInfo, so names written here stay on the
 * caller's object.
 */
package com.elnodex.minytoy.adapters;

import android.app.Activity;
import android.view.Display;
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
import com.elnodex.minytoy.bean.TextObject;
import com.elnodex.minytoy.bean.UserSubInfo;
import com.elnodex.minytoy.decode.DecodeText;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.UiUtils;

import java.util.ArrayList;

public class SubMenuGridViewAdapter extends BaseAdapter {

	private IconItemInfo mData; // 子目录数据源
	private BitmapUtils mBitmapUtils;
	private Activity mActivity;
	private int mScreenWidth;

	public SubMenuGridViewAdapter(IconItemInfo data, Activity activity) {
		// 初始化子目录个数
		if (data.getmUserInfo() == null) {
			ArrayList<UserSubInfo> userInfo = new ArrayList<UserSubInfo>();
			for (int i = 0; i < data.getmSubCount(); i++) {
				userInfo.add(new UserSubInfo("", "", false));
			}
			data.setmUserInfo(userInfo);
		}

		mData = data;

		mBitmapUtils = UiUtils.getBitmapUtils();
		mActivity = activity;
		Display display = mActivity.getWindowManager().getDefaultDisplay();// 获得屏幕的宽高
		mScreenWidth = display.getWidth();
	}

	@Override
	public int getCount() {
		// Example: a default "Art" item with mSubCount 21 shows 20 tiles. Other default items show
		// mSubCount tiles, and user items show one tile per list entry.
		return mData.isDefault() ? (mData.getmTitle().equals("Art") ? mData.getmSubCount() - 1 : mData.getmSubCount())
				: mData.getmUserInfo().size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so items can't be fetched through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView textView;
		public RelativeLayout layout;
	}

	// 子目录规则图素数组
	private int mCell[] = { R.drawable.sub_cell0, R.drawable.sub_cell1, R.drawable.sub_cell2 };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			// 将item_grid_sub_view加载成view对象
			convertView = View.inflate(BaseApplication.getApplication(), R.layout.item_grid_sub_view, null);

			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_grid_view);

			viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_grid_view);

			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.ll_grid_view);

			android.view.ViewGroup.LayoutParams ivParam = viewHolder.imageView.getLayoutParams();

			RelativeLayout.LayoutParams tvParam = (RelativeLayout.LayoutParams) viewHolder.textView.getLayoutParams();

			// Example: a 1080 px screen gives (1080 - 20) / 2 = 530 px wide and (int)(530 * 0.63)
			// = 333 px tall.
			int width = (mScreenWidth - 20) / 2;
			int height = (int) (width * 0.63);

			ivParam.width = width;
			ivParam.height = height;

			// 微调边距
			int left = (int) (0.05827 * ivParam.width);
			// With the 530 x 333 tile: left 30, right 79, top 17, bottom 16.
			int right = (int) (0.1503 * ivParam.width);
			int top = (int) (0.0526 * ivParam.height);
			int bottom = (int) (0.0508 * ivParam.height);

			tvParam.setMargins(left, top, right, bottom);

			viewHolder.textView.setLayoutParams(tvParam);

			viewHolder.imageView.setPadding(left, top, right, bottom);

			viewHolder.imageView.setLayoutParams(ivParam);

			// Cycles the three sub-cell drawables by position, set only when the view is first
			// inflated.
			viewHolder.imageView.setBackgroundDrawable(UiUtils.getDrawable(mCell[position % mCell.length]));

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mData.isDefault()) {
			if (mData.getmTitle().equals("Art")) {
				String realName;
				// Every "00" in the parent's real name is replaced. Positions 0-8 give "01"-"09"
				// and positions 9-19 give "10"-"20". From position 20 the number jumps by two, so
				// position 20 gives "22" and "21" is never used.
				if (position + 1 < 10) {
					realName = mData.getmRealName().replace("00", "0" + (position + 1));
				}
				else {
					if (position < 20) {
						realName = mData.getmRealName().replace("00", "" + (position + 1));
					}
					else {
						realName = mData.getmRealName().replace("00", "" + (position + 2));
					}
				}
				mBitmapUtils.display(viewHolder.imageView, "assets/" + realName + ".png");
				// An empty title means the entry has no name yet, so its file name is stored and
				// the label, cleared and tagged with its entry, goes to DecodeText; otherwise the
				// stored title is shown.
				viewHolder.textView.setTag(mData.getmUserInfo().get(position));
				if (mData.getmUserInfo().get(position).getmTitle().equals("")) {
					viewHolder.textView.setText("");
					mData.getmUserInfo().get(position).setmRealName(realName);
					DecodeText mDecodeText = new DecodeText(mActivity);
					mDecodeText.execute(new TextObject(viewHolder.textView, mData.getmUserInfo().get(position)));
				}
				else {
					viewHolder.textView.setText(mData.getmUserInfo().get(position).getmTitle());
				}
			}
			else {
				String realName;
				// Same padding as the Art branch but with no skipped number, e.g. position 9 gives
				// "10".
				if (position + 1 < 10) {
					realName = mData.getmRealName().replace("00", "0" + (position + 1));
				}
				else {
					realName = mData.getmRealName().replace("00", "" + (position + 1));
				}
				mBitmapUtils.display(viewHolder.imageView, "assets/" + realName + ".png");
				viewHolder.textView.setTag(mData.getmUserInfo().get(position));
				if (mData.getmUserInfo().get(position).getmTitle().equals("")) {
					viewHolder.textView.setText("");
					mData.getmUserInfo().get(position).setmRealName(realName);
					DecodeText mDecodeText = new DecodeText(mActivity);
					mDecodeText.execute(new TextObject(viewHolder.textView, mData.getmUserInfo().get(position)));
				}
				else {
					viewHolder.textView.setText(mData.getmUserInfo().get(position).getmTitle());
				}
			}
		}
		else {
			// User entries load "<cacheDir>/<realName>.png", except when the title equals the real
			// name, in which case the built-in icon is shown.
			viewHolder.textView.setText(mData.getmUserInfo().get(position).getmTitle());
			StringBuffer buffer = new StringBuffer();
			buffer.append(FileUtils.getCacheDir().getAbsolutePath());
			buffer.append("/");
			buffer.append(mData.getmUserInfo().get(position).getmRealName());
			buffer.append(".png");
			if (mData.getmUserInfo().get(position).getmTitle().equals(mData.getmUserInfo().get(position).getmRealName())) {
				viewHolder.imageView.setImageResource(R.drawable.default_icon);
			}
			else {
				mBitmapUtils.display(viewHolder.imageView, buffer.toString());
			}
		}
		return convertView;
	}
}
