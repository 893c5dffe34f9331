/*
 * Runs a step-by-step loading sequence through a socket Client inside one dialog.
 * showLoadMaterialDialog shows the warm-up view and sends M113 S210; heat replies update a label
 * and mLoadMaterialHeat, which a timer task on its own thread checks every 10 seconds, failing the
 * sequence when the reading stops changing. A heated reply switches to the buttons view and sends
 * M596, whose ready reply sends M598 to start loading; Cancel sends M599 and the warm-up cancel
 * button sends M108. Every command is set with setCommandInfo before sendCommandInfo, and every
 * reply is handled on the UI thread.
 */
package com.elnodex.minytoy.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoadMaterialDialog {
	private String TAG = "LOAD_MATERIAL_DIALOG";
	private Activity mActivity;
	private Client mClient;
	private int mScreenWidth;
	/**
	 * These are non-null together while the heat watch runs; stopLoadMaterialHeatTask nulls both
	 * so the next start builds a new Timer, since a cancelled Timer cannot schedule again.
	 */
	private CheckLoadMaterialHeatTask mHeatTask;
	private Timer mHeatTimer;
	private RelativeLayout rlWarmUpView;
	private LinearLayout llConfirmView, llBtnsView;
	private RelativeLayout rlConfirmView, rlLoadFinishView;
	private Button btnLoadContinue;
	private TextView mLoadMaTempProgress;
	/**
	 * Text between BEGHOT and ENDHOT from the latest heat reply, written on the UI thread and read
	 * by the timer task; empty means no reading yet.
	 */
	private String mLoadMaterialHeat;

	public Dialog mLoadMaterialDialog;

	public LoadMaterialDialog(Activity activity, Client client) {
		mActivity = activity;
		mClient = client;

		initScreenSizeData();
	}

	private void initScreenSizeData() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
	}

	/**
	 * Views and listeners are built only on the first call; every call resets the label and the
	 * reading, shows the dialog and restarts the warm-up.
	 */
	public void showLoadMaterialDialog() {
		if (mLoadMaterialDialog == null) {
			LayoutInflater mInflater = mActivity.getLayoutInflater();
			View layout = mInflater.inflate(R.layout.dialog_load_material, null);

			rlWarmUpView = (RelativeLayout) layout
					.findViewById(R.id.rl_warm_up);
			rlLoadFinishView = (RelativeLayout) layout
					.findViewById(R.id.rl_load_finish);
			llConfirmView = (LinearLayout) layout
					.findViewById(R.id.ll_confirm_view);
			rlConfirmView = (RelativeLayout) layout
					.findViewById(R.id.rl_confirm);
			llBtnsView = (LinearLayout) layout.findViewById(R.id.ll_btns);
			mLoadMaTempProgress = (TextView) layout
					.findViewById(R.id.tv_temp_progress);

			ImageButton btnWarmCancel = (ImageButton) layout
					.findViewById(R.id.ib_warm_up_cancel);
			Button btnLoadDone = (Button) layout
					.findViewById(R.id.btn_load_done);
			Button btnLoadCancel = (Button) layout
					.findViewById(R.id.btn_load_cancel);
			btnLoadContinue = (Button) layout
					.findViewById(R.id.btn_load_continue);
			Button btnLoadConfirmYes = (Button) layout
					.findViewById(R.id.btn_load_confirm_yes);
			Button btnLoadConfirmNo = (Button) layout
					.findViewById(R.id.btn_load_confirm_no);

			mLoadMaterialDialog = new Dialog(mActivity,
					R.style.Load_Material_Dialog_Theme);
			mLoadMaterialDialog.setCanceledOnTouchOutside(false);
			mLoadMaterialDialog.setCancelable(false);
			mLoadMaterialDialog.setContentView(layout);

			setLoadMaterialViewVis(true, false, false, false);

			btnWarmCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickLoadMaterialWarmUpCancel();
				}
			});
			btnLoadCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickLoadMaterialCancel();
				}
			});
			btnLoadDone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Slides the confirm panel up into place from one panel height below over 800
					// ms; making it clickable lets it take taps instead of the views behind it.
					rlConfirmView.setVisibility(View.VISIBLE);
					rlConfirmView.setClickable(true);
					TranslateAnimation ta = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0);
					ta.setDuration(800);
					llConfirmView.startAnimation(ta);
				}
			});

			btnLoadConfirmYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickLoadMaterialConfirmYes();
				}
			});

			btnLoadConfirmNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickLoadMaterialConfirmNo();
				}
			});

			btnLoadContinue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickContinueLoadMaterial();
				}
			});

			Window win = mLoadMaterialDialog.getWindow();
			win.getDecorView().setPadding(0, 0, 0, 0);

			WindowManager.LayoutParams lp = win.getAttributes();
			// For a 1080 px wide screen the dialog becomes 864 px wide and 1036 px tall, since 864
			// * 1.2 = 1036.8 truncates to 1036.
			lp.width = (int) (mScreenWidth * 0.8f);
			lp.height = (int) (lp.width * 1.2f);

			// 设置对话框大小为宽度的80%,高度为宽度的120%

			win.setAttributes(lp);

			// 根据宽度动态修改button大小
			setBtnSize(btnLoadDone, (int) (lp.width * 0.5));
			setBtnSize(btnLoadCancel, (int) (lp.width * 0.5));
			setBtnSize(btnLoadContinue, (int) (lp.width * 0.5));
		}

		mLoadMaTempProgress.setText(UiUtils
				.getString(R.string.load_material_warm_progress));
		// A reading left from an earlier showing is not this warm-up's.
		mLoadMaterialHeat = "";
		mLoadMaterialDialog.show();

		sendM113WarmUpHead();
	}

	/**
	 * The button's layout params must be LinearLayout params, or the cast throws. For size 432 the
	 * height is 129 (129.6 truncated) and the top margin is 12 (12.9 truncated).
	 */
	private void setBtnSize(Button btn, int size) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn
				.getLayoutParams();
		layoutParams.width = size;
		layoutParams.height = (int) (size * 0.3);
		layoutParams.setMargins(0, (int) (layoutParams.height * 0.1),
				0, 0);

		btn.setLayoutParams(layoutParams);
	}

	private void clickContinueLoadMaterial() {
		sendM598StartLoadMaterial();
	}

	private void sendM598StartLoadMaterial() {
		CommandInfo commandInfo = new CommandInfo("BEGLDM", "ENDLDM", "M598",
				true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M598, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A LOADING reply resets the client's timeout count for M598 and greys out
						// Continue so a second start cannot be sent; TIMEOVER or TIMEOUT enables
						// it again, the latter with an error toast.
						if (txt.contains("BEGLDMLOADINGENDLDM")) {
							mClient.resetTimeCount(TimeOut.MAIN_SEND_M598);

							btnLoadContinue.setEnabled(false);
							btnLoadContinue.setTextColor(Color.GRAY);
						} else if (txt.contains("BEGLMRTIMEOVERENDLMR")) {
							btnLoadContinue.setEnabled(true);
							btnLoadContinue.setTextColor(Color.WHITE);
						} else if (txt.contains("TIMEOUT")) {
							btnLoadContinue.setEnabled(true);
							btnLoadContinue.setTextColor(Color.WHITE);

							UiUtils.showToast(R.drawable.icon_toast_bad,
									R.string.toast_print_error);
						}
					}
				});
			}
		});
	}

	/**
	 * 对话框确认界面点击确认 直接取消加载耗材
	 */
	private void clickLoadMaterialConfirmYes() {
		clickLoadMaterialCancel();
	}

	/**
	 * 对话框确认界面点击取消 结束确认界面动画
	 */
	private void clickLoadMaterialConfirmNo() {
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		ta.setDuration(800);
		llConfirmView.startAnimation(ta);
		// When the slide down ends, the panel stops taking taps and only the buttons view stays
		// visible.
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlConfirmView.setClickable(false);
				setLoadMaterialViewVis(false, true, false, false);
			}
		});
	}

	private void dismissLoadMaterialDialog() {
		if (mLoadMaterialDialog != null) {
			if (mLoadMaterialDialog.isShowing()) {
				mLoadMaterialDialog.dismiss();
			}
		}
	}

	/**
	 * The heat watch and the client's timeout count stop before M108 goes out, so neither can fail
	 * the sequence while the abort reply is pending.
	 */
	public void clickLoadMaterialWarmUpCancel() {
		stopLoadMaterialHeatTask();
		mClient.destroyTimeoutCountTask();

		sendM108AbortWarmUp();
	}

	/**
	 * 点击加载耗材界面 取消按钮 发送M599，取消加载耗材，収料动作
	 */
	private void clickLoadMaterialCancel() {
		// The load-finish view stays up while M599 runs; the dialog closes on a LOADED reply or on
		// TIMEOUT.
		setLoadMaterialViewVis(false, false, false, true);
		sendM599CancelLoadMaterial();
	}

	private void sendM599CancelLoadMaterial() {
		CommandInfo commandInfo = new CommandInfo("BEGLDM", "ENDLDM", "M599",
				true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M599, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGLDMLOADEDENDLDM")) {
							dismissLoadMaterialDialog();
						} else if (txt.contains("TIMEOUT")) {
							dismissLoadMaterialDialog();
							UiUtils.showToast(R.drawable.icon_toast_bad,
									R.string.toast_print_error);
						}
					}
				});
			}
		});
	}

	private void sendM108AbortWarmUp() {
		CommandInfo commandInfo = new CommandInfo("BEGKPH", "ENDKPH", "M108",
				true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M108, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only an exact ABORTED reply counts, unlike the contains check used for
						// TIMEOUT.
						if (txt.equals("BEGKPHABORTEDENDKPH")) {
							dismissLoadMaterialDialog();
							UiUtils.showToast(R.drawable.icon_toast_ok,
									R.string.cal_device_cancel_succ);
						} else if (txt.contains("TIMEOUT")) {
							dismissLoadMaterialDialog();
							UiUtils.showToast(R.drawable.icon_toast_bad,
									R.string.toast_print_error);
						}
					}
				});
			}
		});
	}

	/**
	 * 发送M113预设加载耗材时热头
	 */
	private void sendM113WarmUpHead() {
		// The watch starts before the command is sent; its runs do nothing until a reading
		// arrives, because mLoadMaterialHeat is empty until then.
		setLoadMaterialViewVis(true, false, false, false);

		startLoadMaterialHeatTask();
		
		CommandInfo commandInfo = new CommandInfo("BEGHOT", "ENDHOT",
				"M113 S210", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M113_S210, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.startsWith("BEGHOT") && txt.endsWith("ENDHOT")) {
							// Stripping the tags from BEGHOT12/34ENDHOT leaves 12/34; an empty
							// result keeps the old label text.
							mLoadMaterialHeat = txt.replace("BEGHOT", "")
									.replace("ENDHOT", "");

							if (!mLoadMaterialHeat.equals("")) {
								mLoadMaTempProgress
										.setText(UiUtils
												.getString(R.string.load_material_warm_progress)
												+ mLoadMaterialHeat);
							}

							// Each heat reply resets the client's timeout count for M113 S210.
							mClient.resetTimeCount(TimeOut.MAIN_SEND_M113_S210);
						} else if (txt.contains("BEGKPHHEATEDENDKPH")) {
							stopLoadMaterialHeatTask();
							setLoadMaterialViewVis(false, true, false, false);
							sendM596ReadLoadMaterial();
						} else if (txt.contains("TIMEOUT")) {	
							loadMaterialException();
						}
					}
				});
			}
		});
	}

	/**
	 * Both start and stop lock on this object because stop is also reached from the timer thread
	 * through loadMaterialException. The first run comes after 100 ms and then every 10 s; a call
	 * while a task exists schedules nothing new.
	 */
	private synchronized void startLoadMaterialHeatTask() {
		if (null == mHeatTimer) {
			mHeatTimer = new Timer();
		}
		if (mHeatTask == null) {
			mHeatTask = new CheckLoadMaterialHeatTask();
			mHeatTimer.schedule(mHeatTask, 100, 10000);
		}
	}

	public synchronized void stopLoadMaterialHeatTask() {
		// Acts only when both exist; cancel discards the scheduled task, and nulling both lets the
		// next start create fresh ones.
		if (mHeatTimer != null && mHeatTask != null) {
			mHeatTimer.cancel();
			mHeatTask = null;
			mHeatTimer = null;
		}
	}

	/**
	 * Can run on the timer thread, so dismissal and the toast are posted to the UI thread.
	 */
	private void loadMaterialException(){
		stopLoadMaterialHeatTask();
		mClient.destroyTimeoutCountTask();
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadMaterialDialog();
				UiUtils.showToast(R.drawable.icon_toast_bad,
						R.string.toast_load_material_warm_up_error);
			}
		});
	}
	
	/**
	 * 发送M596读取内存读卡结果
	 */
	private void sendM596ReadLoadMaterial() {
		// Continue stays disabled until an M598 TIMEOVER or TIMEOUT reply enables it.
		btnLoadContinue.setEnabled(false);
		btnLoadContinue.setTextColor(Color.GRAY);

		CommandInfo commandInfo = new CommandInfo("BEGLMR", "ENDLMR", "M596",
				true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M596, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// READIED starts loading at once with M598; PRINTING closes the dialog
						// with the printing-state toast.
						if (txt.equals("BEGLMRREADIEDENDLMR")) {
							sendM598StartLoadMaterial();
						} else if (txt.equals("BEGLMRPRINTINGENDLMR")) {
							dismissLoadMaterialDialog();
							UiUtils.showToast(R.drawable.icon_toast_bad,
									R.string.toast_device_state_printing);
						} else if (txt.contains("TIMEOUT")) {
							dismissLoadMaterialDialog();
							UiUtils.showToast(R.drawable.icon_toast_bad,
									R.string.toast_load_material_time_out);
						}
					}
				});
			}
		});
	}

	/**
	 * Each flag set to true makes its view VISIBLE and false makes it INVISIBLE, so hidden views
	 * still keep their layout space.
	 */
	private void setLoadMaterialViewVis(boolean warmUpView, boolean btnsView,
			boolean confirmView, boolean loadFinishView) {
		if (warmUpView) {
			rlWarmUpView.setVisibility(View.VISIBLE);
		} else {
			rlWarmUpView.setVisibility(View.INVISIBLE);
		}

		if (btnsView) {
			llBtnsView.setVisibility(View.VISIBLE);
		} else {
			llBtnsView.setVisibility(View.INVISIBLE);
		}

		if (confirmView) {
			rlConfirmView.setVisibility(View.VISIBLE);
		} else {
			rlConfirmView.setVisibility(View.INVISIBLE);
		}

		if (loadFinishView) {
			rlLoadFinishView.setVisibility(View.VISIBLE);
		} else {
			rlLoadFinishView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 每10秒检查一次加热温度，温度为空或未变化时按加热异常处理
	 */
	class CheckLoadMaterialHeatTask extends TimerTask {
		/**
		 * The part before the slash seen on the previous run; empty before the first reading.
		 */
		private String lastHeat = "";

		@Override
		public void run() {
			try {
				// Example: readings 12/34 and then 12/34 on the next run give the same first part,
				// so the second run fails the sequence; /34 fails at once because its first part
				// is empty. No reading yet means no check.
				if (!mLoadMaterialHeat.equals("")) {
					String[] curLine = mLoadMaterialHeat.split("/");

					if (curLine[0].equals("")) {
						loadMaterialException();
					} else {
						if (curLine[0].equals(lastHeat)) {
							loadMaterialException();
						}

						lastHeat = curLine[0];
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "加载耗材任务出现异常！");
			}
		}
	}
}
