/*
 * Shows one reusable progress Dialog for an Activity: the first showCustomProgress call inflates
 * the layout and builds the dialog, later calls only replace the title text before showing it
 * again, and dismiss hides it while keeping it for reuse.
 */
package com.elnodex.minytoy.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnodex.minytoy.R;

public class CustomProgress {
	private TextView title;
	public Dialog mProgress;

	private Activity mActivity;

	public CustomProgress(Activity context) {
		mActivity = context;
	}

	public void showCustomProgress(String txt) {
		if (mProgress == null) {
			LayoutInflater mInflater = mActivity.getLayoutInflater();
			View layout = mInflater.inflate(R.layout.window_progressbar,
					null);
			title = (TextView) layout.findViewById(R.id.tv_progress_title);
			title.setText(txt);

			mProgress = new Dialog(mActivity, R.style.Custom_Progress_Theme);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setContentView(layout);
		} else {
			// The label kept from the first build is reused, so only its text changes.
			title.setText(txt);
		}
		mProgress.show();
	}

	public void dismiss() {
		if (mProgress != null) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	}
}
