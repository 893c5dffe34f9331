/*
 * Moves a rocket image across a screen-wide track and keeps a progress bar equal to the rocket's
 * left margin. The track is split into five equal stages, each a fifth of the screen width. Each
 * step places the rocket inside one stage by adding a fraction of a stage to that stage's start
 * offset. All methods mutate one shared layout params object and reapply it to the image. Stage
 * moves and the return to zero use one-second animators on a throwaway view. The leveling stage is
 * driven by a background thread that posts updates to the UI thread until its flag is cleared.
 */
package com.elnodex.minytoy.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 更新的一体化进度条：火箭
 */
public class UpdateProgress {
	public final int STEP_PRINT_ING = 0;
	public final int STEP_CHECK_PLATFORM_DONE = 1;
	public final int STEP_CHECK_MATERIAL_DONE = 2;
	public final int STEP_HOT_ING = 3;
	public final int STEP_LEV_ING = 4;
	public final int STEP_TO_PRINT = 5;
	/**
	 * Milliseconds for each transition animation and for the sleep between leveling ticks.
	 */
	private final int ANIM_LAST_TIME = 1000;
	private int mRocketWidth;
	// 火箭的样式参数
	private RelativeLayout.LayoutParams mRocketParams;
	// 总屏幕宽度
	private int mScreenWidth, mStageWidth;
	private ImageView ivRocket;
	private ProgressBar pbPrint;
	private Activity mActivity;
	/**
	 * Polled by the leveling thread; every other progress method clears it, so the loop ends after
	 * its current sleep.
	 */
	private boolean isContineuLeving;
	/** 模拟动画时这个值必须声明为成员变量,否则动画过程中，数字会丢失 */
	private int count = 0;

	/**
	 * 
	 * @param iv
	 *            升高的图片
	 * @param pb
	 *            进度条
	 * @param screenWidth
	 *            屏幕宽度
	 */
	public UpdateProgress(Activity activity, ImageView iv, ProgressBar pb,
			int screenWidth) {
		this.ivRocket = iv;
		this.pbPrint = pb;
		this.mScreenWidth = screenWidth;
		// The cast requires the image to sit in a RelativeLayout.
		mRocketParams = (RelativeLayout.LayoutParams) ivRocket
				.getLayoutParams();
		// For example, a 1080-pixel screen gives 216-pixel stages, so stage 3 begins at 648.
		mStageWidth = screenWidth / 5;
		mActivity = activity;
	}

	/**
	 * 设置火箭的宽度
	 */
	public void setRocketWidth(int width) {
		this.mRocketWidth = width;
	}

	/**
	 * 设置当前的进度
	 * 
	 * @param step
	 *            执行到的步骤
	 * @param ratio
	 *            0～1 宽度的比例值，有这个值未必一定要有current和max 如打印中
	 * @param current
	 *            当前的打印步骤
	 * @param max
	 *            总打印步骤
	 */
	public void setProgress(int step, float ratio, int current, int max) {
		switch (step) {
		// 打印中
		case STEP_PRINT_ING:
			// Integer math, so max must be nonzero; for example, 50 of 200 on a 1080 screen gives
			// 270. The clamp below uses the width from setRocketWidth, which is zero until set.
			mRocketParams.leftMargin = mScreenWidth * current / max;
			// 边界处理
			if (mRocketParams.leftMargin > mScreenWidth - mRocketWidth) {
				mRocketParams.leftMargin = mScreenWidth - mRocketWidth;
			}
			pbPrint.setMax(max);
			pbPrint.setProgress(current);
			break;
		case STEP_CHECK_PLATFORM_DONE:
			mRocketParams.leftMargin = (int) (mStageWidth * ratio);
			pbPrint.setMax(mScreenWidth);
			pbPrint.setProgress(mRocketParams.leftMargin);
			break;
		case STEP_CHECK_MATERIAL_DONE:
			mRocketParams.leftMargin = (int) (mStageWidth * ratio)
					+ mStageWidth;
			pbPrint.setMax(mScreenWidth);
			pbPrint.setProgress(mRocketParams.leftMargin);
			break;
		case STEP_HOT_ING:
			// For example, 216 * 30 / 60 + 432 = 540, halfway through the heating stage.
			mRocketParams.leftMargin = mStageWidth * current / max
					+ mStageWidth * 2;
			pbPrint.setMax(mScreenWidth);
			pbPrint.setProgress(mRocketParams.leftMargin);
			break;
		case STEP_LEV_ING:
			mRocketParams.leftMargin = (int) (mStageWidth * ratio)
					+ mStageWidth * 3;
			pbPrint.setMax(mScreenWidth);
			pbPrint.setProgress(mRocketParams.leftMargin);
			break;
		case STEP_TO_PRINT:
			mRocketParams.leftMargin = (int) (mStageWidth * ratio)
					+ mStageWidth * 4;
			pbPrint.setMax(mScreenWidth);
			pbPrint.setProgress(mRocketParams.leftMargin);
			break;
		}
		// An unknown step leaves the margin unchanged but still reapplies it.
		ivRocket.setLayoutParams(mRocketParams);
	}

	public void checkPlatformDone() {
		setIsContinueLeving(false);
		// 0~1 动画
		startStepToEndStep(0, 1);
	}

	public void checkMaterialDone() {
		setIsContinueLeving(false);
		// 1~2 动画
		startStepToEndStep(1, 2);
	}

	public void heatingProgress(int curr, int total) {
		setIsContinueLeving(false);
		mRocketParams.leftMargin = mStageWidth * curr / total
				+ mStageWidth * 2;
		pbPrint.setMax(mScreenWidth);
		pbPrint.setProgress(mRocketParams.leftMargin);
		ivRocket.setLayoutParams(mRocketParams);
	}

	public void printingProgress(long curr, long total) {
		setIsContinueLeving(false);
		// The product is computed in long before the division, so large counts do not overflow;
		// total must be nonzero.
		mRocketParams.leftMargin = (int) (mScreenWidth * curr / total);
		pbPrint.setMax(mScreenWidth);
		pbPrint.setProgress(mRocketParams.leftMargin);
		// 边界处理
		if (mRocketParams.leftMargin > mScreenWidth - ivRocket.getWidth()) {
			mRocketParams.leftMargin = mScreenWidth - ivRocket.getWidth();
		}
		// 更新模型
		ivRocket.setLayoutParams(mRocketParams);
	}

	public void setIsContinueLeving(boolean iscon) {
		this.isContineuLeving = iscon;
	}

	public void levingProgress() {
		setIsContinueLeving(true);
		// Restarts the leveling run at the beginning of the fourth stage.
		count = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isContineuLeving) {
					try {
						count++;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each one-second tick adds 1/70 of a stage, so the stage fills
								// after about 70 ticks.
								mRocketParams.leftMargin = (int) (mStageWidth
										* count / 70f)
										+ mStageWidth * 3;
								// Holds the rocket at the end of the leveling stage once count
								// passes 70.
								if (mRocketParams.leftMargin > mStageWidth * 4) {
									mRocketParams.leftMargin = mStageWidth * 4;
								}
								ivRocket.setLayoutParams(mRocketParams);
								pbPrint.setMax(mScreenWidth);
								pbPrint.setProgress(mRocketParams.leftMargin);
							}
						});
						Thread.sleep(ANIM_LAST_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * 0：打印中 1：校准热床 2：校准材料 3：加热 4：升高喷头 5：开始打印
	 */
	public void startStepToEndStep(int start, int end) {
		final int dx = Math.abs(start - end);
		// The rocket first jumps to the start stage's offset, and the animation then covers dx
		// whole stages from there.
		mRocketParams.leftMargin = mStageWidth * start;
		
		final int startx = mRocketParams.leftMargin;
		ivRocket.setLayoutParams(mRocketParams);
		pbPrint.setMax(mScreenWidth);
		pbPrint.setProgress(mRocketParams.leftMargin);

		ObjectAnimator animator;
		// For a backward move the animated value runs to -1, so the margin shrinks; for example,
		// start 2 and end 1 go from 432 to 216.
		if (end > start) {
			animator = ObjectAnimator.ofFloat(new View(mActivity), "x", 0f, 1f)
					.setDuration(ANIM_LAST_TIME);
		} else {
			// 0～-1: from the start stage back to the end stage
			animator = ObjectAnimator.ofFloat(new View(mActivity), "x", 0f, -1f)
					.setDuration(ANIM_LAST_TIME);
		}
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float temp = (Float) animation.getAnimatedValue();
				// For example, start 0, end 1, a 216-pixel stage and temp 0.5 give a margin of
				// 108.
				mRocketParams.leftMargin = (int) (mStageWidth * dx * temp)
						+ startx;
				pbPrint.setMax(mScreenWidth);
				pbPrint.setProgress(mRocketParams.leftMargin);
				ivRocket.setLayoutParams(mRocketParams);
			}
		});
	}

	public void backToZero() {
		// The current margin is captured once and scaled by a value falling from 1 to 0, ending at
		// margin 0.
		final int startx = mRocketParams.leftMargin;
		ObjectAnimator animator = ObjectAnimator
				.ofFloat(new View(mActivity), "x", 1f, 0f)
				.setDuration(ANIM_LAST_TIME);
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float temp = (Float) animation.getAnimatedValue();
				mRocketParams.leftMargin = (int) (startx * temp);
				pbPrint.setMax(mScreenWidth);
				pbPrint.setProgress(mRocketParams.leftMargin);
				ivRocket.setLayoutParams(mRocketParams);
			}
		});
	}
}
