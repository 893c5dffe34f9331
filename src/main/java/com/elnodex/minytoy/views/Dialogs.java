/*
 * Provides two dialogs. A static progress dialog for the query list is shared through static
 * fields: showQueryList builds it on first use, sets its label text on every call and shows it,
 * and dismissQuerryGif hides it and drops it so the next show builds a new one with that call's
 * Context. Each instance separately builds a yes/no dialog once and reuses it; both buttons close
 * it, and the yes button then calls updataThemeAction on mInterface.
 */
package com.elnodex.minytoy.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.interfaces.DialogsInterface;

public class Dialogs {

	public Dialog mUpdataThemeDialog;
	public static Dialog mProgress;
	public static TextView title;
	DialogsInterface mInterface;
	private static TextView mTVThemeDialog;

	public static void showQueryList(Context context) {
		if (mProgress == null) {
			View layout = View
					.inflate(context, R.layout.updata_theme_progressbar, null);
			mTVThemeDialog = (TextView) layout
					.findViewById(R.id.tv_progress_title);

			mProgress = new Dialog(context,
					R.style.Custom_QueryList_Progress_Theme);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setCancelable(false);
			mProgress.setContentView(layout);
		}
		// The text is set on every call, including when the dialog is reused.
		mTVThemeDialog.setText(UiUtils
				.getString(R.string.dialog_updata_theme_querylist));
		mProgress.show();
	}

	public static void dismissQuerryGif() {
		if (mProgress != null) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			mProgress = null;
		}
	}

	/**
	 * Returns the label of the last built query dialog; it stays null until showQueryList has run
	 * once, and dismissing does not clear it.
	 */
	public static TextView getThemeTextView() {
		return mTVThemeDialog;
	}

	public void showUpdataThemeDialog(Context context) {
		if (mUpdataThemeDialog == null) {
			View layout = View.inflate(context, R.layout.dialog_log_out, null);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
			Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
			TextView title = (TextView) layout.findViewById(R.id.tv_log_out_title);
			title.setText(UiUtils.getString(R.string.dialog_updata_theme_title));
			btnCancel.setText(UiUtils.getString(R.string.dialog_no));
			btnLogout.setText(UiUtils.getString(R.string.dialog_yes));

			mUpdataThemeDialog = new Dialog(context, R.style.Custom_Dialog_Theme);
			mUpdataThemeDialog.setCanceledOnTouchOutside(false);
			mUpdataThemeDialog.setContentView(layout);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mUpdataThemeDialog != null
							&& mUpdataThemeDialog.isShowing()) {
						mUpdataThemeDialog.dismiss();
					}
				}
			});
			btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mUpdataThemeDialog != null
							&& mUpdataThemeDialog.isShowing()) {
						mUpdataThemeDialog.dismiss();
					}
					// Runs after the dialog is hidden.
					mInterface.updataThemeAction();
				}
			});
		}
		mUpdataThemeDialog.show();

	}

}
