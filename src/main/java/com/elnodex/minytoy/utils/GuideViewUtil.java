/*
 * Overlays a three-step tutorial layout on an Activity's content FrameLayout and moves it forward
 * on each tap. The constructor inflates the layout, adds it and shows step 0. Each finger lift
 * raises a counter that touchNextStep maps to the visible highlight circle and the enlarged text
 * line. Only the last step shows the done button, which removes the overlay. Two flags in the
 * "config" preferences record whether the guide can be shown and whether the user wants it next
 * time.
 */
package com.elnodex.minytoy.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnodex.minytoy.R;

public class GuideViewUtil {
	
	/**
	 * 是否支持显示引导图
	 */
	public static final String KEY_IS_SUPPORT_SHOW_GUIDE = "isSupportShowGuide";
	/**
	 * 是否需要显示引导图
	 */
	public static final String KEY_IS_SHOW_GUIDE = "isShowGuide";
    
	/**
	 * 用来标记点击次数
	 */
	private int count = 0;
	
	/**
	 * 根布局
	 */
	private FrameLayout mFrameLayout;
	
	/**
	 * 引导视图
	 */
	private View guideView;
	
	/**
	 * 左上的圈
	 */
	private RelativeLayout rlLeftTop;
	/**
	 * 右上的圈
	 */
	private RelativeLayout rlRidhtTop;
	
	/**
	 * 中间的圈
	 */
	private RelativeLayout rlCenter;
	/**
	 * 已完成学习
	 */
	private Button btnDoneLearn;
	
	/**
	 * 行
	 */
	private TextView tvLine1;

	/**
	 * 行
	 */
	private TextView tvLine2;
	
	/**
	 * 行
	 */
	private TextView tvLine3;
	
	/**
	 * 行
	 */
	private TextView tvLine4;
	
	/**
	 * 下次不再显示
	 */
	private LinearLayout llShowGuide;
	
	/**
	 * Icon inside llShowGuide whose background follows KEY_IS_SHOW_GUIDE: the deselect drawable
	 * while it is true, the select drawable while it is false.
	 */
	private ImageView ivShowGuide;
	
	private Activity mActivity;
	
	/**
	 * Layout resource inflated by setGuideView; set once, in the constructor.
	 */
	private int mLayoutId;
	
	/**
	 * 大号字体
	 */
	private final int TEXT_LARGE = 36;
	/**
	 * 小号字体
	 */
	private final int TEXT_SMALL = 16;
	
	/**
	 * Building the helper is enough to display the guide because setGuideView runs right away; if
	 * the content view can't be found yet, nothing is added.
	 */
	public GuideViewUtil(Activity mActivity , int layout){
		this.mActivity = mActivity;
		this.mLayoutId = layout;
		
		//初始化
		setGuideView(mLayoutId);
	}
	
	/**
	 * 获取根布局
	 */
	private View getDecorView(){
		return mActivity.getWindow().getDecorView();
	}
	
	/**
	 * 获得android.R.id.content
	 */
	private View getRootView(){
		return mActivity.findViewById(android.R.id.content);
	}
	
	/**设置引导图*/
	private void setGuideView(int layout) {
		//默认支持显示引导图
		SharfUtils.setBoolean(mActivity, KEY_IS_SUPPORT_SHOW_GUIDE, true);
		// A failure while wiring the overlay lands in the catch, which turns both preference flags
		// off. Examples are a content view that is not a FrameLayout, or a view id missing from
		// the layout, which leaves a null that throws when used.
		try {
			View view = getRootView();
			// When the content view isn't found, no overlay is added and KEY_IS_SUPPORT_SHOW_GUIDE
			// stays true.
			if (view != null) {
				mFrameLayout = (FrameLayout) view;
				// 3.2.把导航栏引导页的布局文件转化为view
				guideView = View.inflate(mActivity, mLayoutId, null);
				rlLeftTop = (RelativeLayout) guideView.findViewById(R.id.rl_left_top);
				rlRidhtTop = (RelativeLayout) guideView.findViewById(R.id.rl_right_top);
				rlCenter = (RelativeLayout) guideView.findViewById(R.id.rl_center);
				btnDoneLearn = (Button) guideView.findViewById(R.id.btn_done_learn);
				tvLine1 = (TextView) guideView.findViewById(R.id.tv_line1);
				tvLine2 = (TextView) guideView.findViewById(R.id.tv_line2);
				tvLine3 = (TextView) guideView.findViewById(R.id.tv_line3);
				tvLine4 = (TextView) guideView.findViewById(R.id.tv_line4);
				
				llShowGuide = (LinearLayout) guideView.findViewById(R.id.ll_is_need_show_guide);
				ivShowGuide = (ImageView) guideView.findViewById(R.id.iv_is_need_show_guide);
				// A missing KEY_IS_SHOW_GUIDE counts as true, so on a first run the icon shows the
				// deselect drawable.
				if(SharfUtils.getBoolean(mActivity, KEY_IS_SHOW_GUIDE, true)){
					ivShowGuide.setBackgroundResource(R.drawable.hts_deselect);
				}else{
					ivShowGuide.setBackgroundResource(R.drawable.hts_select);
				}
				// 3.3.把布局文件对应的界面添加到framlayout中
				mFrameLayout.addView(guideView);
				// count is still 0 here, so the overlay opens on the left-top step.
				touchNextStep(count);// 初始化界面状态

				// 3.4.设置引导页面的点击事件
				guideView.getParent().requestDisallowInterceptTouchEvent(false);
				// The listener consumes every touch by returning true, so views under the overlay
				// get none while it is attached.
				guideView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()) {
						// Only finger lifts advance, one step per tap. Past step 2 the count keeps
						// rising, but touchNextStep leaves the view unchanged.
						case MotionEvent.ACTION_UP:
							count++;
							touchNextStep(count);
							break;
						
						}
						return true;
					}
				});

				btnDoneLearn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Detaches the overlay. Only the constructor builds one, so showing the
						// guide again takes a new GuideViewUtil.
						mFrameLayout.removeView(guideView);
					}
				});
				
				// The toggle reads the stored value rather than a field, so the icon and the
				// preference stay in step even if the value was changed elsewhere.
				llShowGuide.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//切换下次是否显示引导图，并存入sp中
						if(SharfUtils.getBoolean(mActivity, KEY_IS_SHOW_GUIDE, true)){
							SharfUtils.setBoolean(mActivity, KEY_IS_SHOW_GUIDE, false);
							ivShowGuide.setBackgroundResource(R.drawable.hts_select);
						}else{
							SharfUtils.setBoolean(mActivity, KEY_IS_SHOW_GUIDE, true);
							ivShowGuide.setBackgroundResource(R.drawable.hts_deselect);
						}
					}
				});
			}

		} catch (Exception e) {
			// Marks the guide unsupported and unwanted. If the error came after addView, the
			// overlay may already be partly on screen.
			SharfUtils.setBoolean(mActivity, KEY_IS_SUPPORT_SHOW_GUIDE, false);
			SharfUtils.setBoolean(mActivity, KEY_IS_SHOW_GUIDE, false);
		}
	}
	
	/**
	 * Maps the tap counter to a step: 0 is left-top, 1 is right-top and 2 is center; any other
	 * value changes nothing.
	 */
	private void touchNextStep(int step) {

		switch (step) {
		case 0:
			showLeftTop();
			break;
		case 1:
			showRightTop();
			break;
		case 2:
			showCenter();
			break;
		default:
			break;
		}
	}


	private void showLeftTop() {

		rlLeftTop.setVisibility(View.VISIBLE);
		rlRidhtTop.setVisibility(View.INVISIBLE);
		rlCenter.setVisibility(View.INVISIBLE);
		tvLine2.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_LARGE);
		tvLine3.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		tvLine4.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		// The done button stays hidden until the final step, so the guide can't be dismissed
		// through it earlier.
		btnDoneLearn.setVisibility(View.INVISIBLE);
	}
	
	private void showRightTop() {

		rlLeftTop.setVisibility(View.INVISIBLE);
		rlRidhtTop.setVisibility(View.VISIBLE);
		rlCenter.setVisibility(View.INVISIBLE);
		tvLine2.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		tvLine3.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_LARGE);
		tvLine4.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		btnDoneLearn.setVisibility(View.INVISIBLE);
	}
	
	private void showCenter() {

		rlLeftTop.setVisibility(View.INVISIBLE);
		rlRidhtTop.setVisibility(View.INVISIBLE);
		rlCenter.setVisibility(View.VISIBLE);
		tvLine2.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		tvLine3.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL);
		tvLine4.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_LARGE);
		// Only this step shows the done button that removes the overlay.
		btnDoneLearn.setVisibility(View.VISIBLE);
	}
}
