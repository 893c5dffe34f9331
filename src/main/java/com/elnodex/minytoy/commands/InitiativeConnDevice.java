/*
 * Drives the app's attempt to take control of a connected printer over a socket, then loads that
 * printer's state. initiativeConnectDevice sends M37 with the device's own ID, and the reply
 * becomes a handler message that is held back to a two-second minimum. On success, the handler
 * starts a chain of queries: M118 for the firmware version, M68 for the print state, M43 for the
 * default-file count and M851 for the level offset. Each query is sent from inside the previous
 * query's reply callback. A one-second Timer counts toward a timeout in parallel. Each handled
 * outcome stops that timer and reports the dot colour through OnRefreshUi.
 */
package com.elnodex.minytoy.commands;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.CustomProgress;
import com.elnodex.minytoy.views.ThreePointsView;

import java.util.Timer;
import java.util.TimerTask;

public class InitiativeConnDevice {
	/** 连接成功广播 */
	public static final String BROAD_CAST_CONN_SUCC = "com.elnodex.conn.success";
	private String TAG = "CONN_DEVICE";

	/** 最短等待时间2s */
	private static final int waitTime = 2000;
	public static final int MSG_M37_SUCC = 10;
	public static final int MSG_OTHER_LET_OUT_CONTROL = 33;
	public static final int MSG_M37_SOME_PRINTING = 11;
	public static final int MSG_M37_SOME_CONTROL = 12;
	public static final int MSG_M37_TIME_OUT = 13;
	public static final int MSG_M37_SELF_PRINTING = 14;
	public static final int MSG_DISCONN_SUCC = 30;
	public static final int MSG_DISCONN_FAIL = 31;
	/** 打开WiFi选择界面的请求码 */
	public static final int CODE_RESULT_WIFI = 10;
	/**
	 * Set true when a connect attempt starts. Each handled message in mHandler clears it, so
	 * callers can use the getter to tell whether an attempt is still open.
	 */
	private boolean isConnDeviceing = false;
	/** 关于Socket情况是否需要展示的Flag */
	private boolean isNeedShowSocketChange = true;
	/** 发送广播的Flag */
	private boolean mIsSendBroadCast = false;
	private ConnTimeOutTask mConnTimeOutTask;
	private Timer mTimeOutTimer;
	/**
	 * Set by resetStartTime just before M37 is sent. sendMessageWithMsg and sendMessageJudgeTime
	 * measure the two-second minimum from this value.
	 */
	private long startTime;
	private Client mClient;
	private OnRefreshUi mOnRefreshUiListener;
	private Activity mActivity;
	private Dialog mLogoutDialog;
	private TextView lotoutTitle;
	/** self device name */
	private String mDeviceID;
	/**
	 * Built lazily on the first showNeedConnDialog call and reused afterwards. It stays null until
	 * then.
	 */
	public Dialog mNeedConnDialog;
	/** other device name */
	private String mOtherDevName;
	public CustomProgress mCustomProgress;
	private ThreePointsView threePointsView;
	public static final String SAVE_M118_FV = "M118_FV";

	public InitiativeConnDevice(Client client, Activity activity,
			String selfDevice, ThreePointsView threePointsView,
			OnRefreshUi onRefreshUiListener) {
		mClient = client;
		mActivity = activity;
		mDeviceID = selfDevice;
		this.threePointsView = threePointsView;
		// The progress dialog is created once here and then shown and dismissed by every step of
		// the connect chain.
		mCustomProgress = new CustomProgress(activity);
		mOnRefreshUiListener = onRefreshUiListener;
	}

	public boolean ismIsSendBroadCast() {
		return mIsSendBroadCast;
	}

	public void setmIsSendBroadCast(boolean mIsSendBroadCast) {
		this.mIsSendBroadCast = mIsSendBroadCast;
	}

	/**
	 * Only fires after a successful M68 parse, and only when a caller has turned the flag on with
	 * setmIsSendBroadCast.
	 */
	private void sendConnBroadCast() {
		if (mIsSendBroadCast) {
			// 发送广播接收连接成功信息
			Intent intent = new Intent();
			intent.setAction(BROAD_CAST_CONN_SUCC);
			mActivity.sendBroadcast(intent);
		}
	}

	public boolean isConnDeviceing() {
		return isConnDeviceing;
	}

	public void setConnDeviceing(boolean isConnDeviceing) {
		this.isConnDeviceing = isConnDeviceing;
	}

	public boolean isNeedShowSocketChange() {
		return isNeedShowSocketChange;
	}

	public void setNeedShowSocketChange(boolean isNeedShowSocketChange) {
		this.isNeedShowSocketChange = isNeedShowSocketChange;
	}

	/** 主动连接上控制端 */
	public void initiativeConnectDevice() {
		// 如果已经连接上，则不再做其他操作。
		if (mClient.mThreePointsState == Client.STATE_ON_LINE) {
			LogUtil.v(TAG, "initiativeConnectDevice=ONLIEN");
			return;
		}
		// The flag and the timeout timer are set before any branch. The timer starts only when
		// mClient.mIsConnMiniToy is true, so the no-device branch gets no timeout.
		isConnDeviceing = true;
		startConnTimeOutTask();
		LogUtil.v(TAG, "initiativeConnectDevice=1");
		// 展示要连接设备的Progress
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCustomProgress.showCustomProgress(UiUtils
						.getString(R.string.progress_conning));
			}
		});
		LogUtil.v(TAG, "initiativeConnectDevice=2");
		// 如果是连接了miny3d设备
		if (mClient.mIsConnMiniToy) {
			if (mClient.mThreePointsState == Client.STATE_ON_LINE) {
				return;
			}
			LogUtil.v(TAG, "REC:不是主控");
			// 如果Socket连接上了
			if (mClient.mSocketState == Client.STATE_CONNECT_SUCCESS) {
				LogUtil.v(TAG, "Socket连接状态：STATE_CONNECT_SUCCESS");
				// 发送M37
				CommandInfo commandInfo = new CommandInfo(
						"BEGCTL", "ENDCTL",
						"M37 S1 H" + mDeviceID, true, true);
				// The command must be stored on the client before sendCommandInfo. Every later
				// step in the chain replaces it the same way.
				mClient.setCommandInfo(commandInfo);
				// Restarting the clock here makes the two-second minimum count from the moment M37
				// goes out, not from when the attempt began.
				resetStartTime();
				mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_CONN,
						new ISocketResponse() {

							@Override
							public void onSocketResponse(String txt) {
								LogUtil.v(TAG, "JUDGE:" + txt);
								// 主控成功
								if (txt.contains("ConSucENDCTL")) {
									mClient.mThreePointsState = Client.STATE_ON_LINE;
									mClient.mIsOutCon = false;
									sendMessageJudgeTime(MSG_M37_SUCC);
									LogUtil.v(TAG, "JUDGE:主控了");
								}
								// 有人在加热或者打印或者在打印
								else if (txt.contains("6_Con_Fail_")) {
									LogUtil.v(TAG,
											"JUDGE:有人在打印:" + mDeviceID);
									// A busy reply that names this device means the device's own
									// job is running. The socket is closed and no other name is
									// recorded.
									if (txt.contains(UiUtils
											.exChangeUpper2Low(mDeviceID))) {
										mClient.close();
										sendMessageJudgeTime(MSG_M37_SELF_PRINTING);
										LogUtil.v(TAG, "JUDGE:自己在加热中");

									} else {
										mClient.mThreePointsState = Client.STATE_OFF_LINE;
										mClient.close();
										// 提取打印者的名字
										mOtherDevName = txt.replace(
												"BEGCTL6_Con_Fail_", "")
												.replace(" ctlingENDCTL", "");
										LogUtil.v(TAG,
												"JUDGE:提供到在打印人的名字"
														+ mOtherDevName);
										Message msg = new Message();
										msg.obj = mOtherDevName;
										sendMessageWithMsg(MSG_M37_SOME_PRINTING,
												msg);
									}
								}
								// 有人主控了
								else if (txt.contains("9_Con_Fai_")) {
									LogUtil.v(TAG, "JUDGE:有人在控制");
									mClient.mThreePointsState = Client.STATE_OUT_CONTROL;
									mClient.mIsOutCon = false;
									// Same stripping as above, with the "9_Con_Fai_" prefix. For
									// example, "BEGCTL9_Con_Fai_abc ctlingENDCTL" gives "abc".
									mOtherDevName = txt.replace("BEGCTL9_Con_Fai_",
											"").replace(" ctlingENDCTL", "");
									Message msg = new Message();
									msg.obj = mOtherDevName;
									sendMessageWithMsg(MSG_M37_SOME_CONTROL, msg);
								}
								// 超时
								else if (txt.contains("TIMEOUT")) {
									Message msg = new Message();
									msg.obj = "TIMEOUT";
									sendMessageWithMsg(MSG_M37_TIME_OUT, msg);
								}
							}
						});
			} else {
				LogUtil.v(TAG, "Socket连接状态：重连");
				mClient.reconn();
			}
		} else {
			showNeedConnDialog(mActivity);
		}
	}

	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Called from the Timer thread. It stops the client's own timeout count first, then posts the
	 * same message a TIMEOUT reply would. Because 30 ticks is far past two seconds, the message is
	 * posted at once.
	 */
	private void connTimeOutReset() {
		mClient.destroyTimeoutCountTask();
		Message msg = new Message();
		msg.obj = "TIMEOUT";
		sendMessageWithMsg(MSG_M37_TIME_OUT, msg);
	}

	/**
	 * A new Timer is made whenever the field is null. stopConnTimeOutTask nulls it after cancel,
	 * since a cancelled Timer would reject a new schedule. A task that already exists is left
	 * running, so repeated calls do not stack timers.
	 */
	private void startConnTimeOutTask() {
		if (mClient.mIsConnMiniToy) {
			if (mTimeOutTimer == null) {
				mTimeOutTimer = new Timer();
			}
			if (mConnTimeOutTask == null) {
				mConnTimeOutTask = new ConnTimeOutTask();
				try {
					// The first tick comes after 100 ms and then one per second. The count reaches
					// 30 at about 100 + 29 × 1000 = 29.1 s.
					mTimeOutTimer.schedule(mConnTimeOutTask, 100, 1000);
				} catch (Exception e) {
					LogUtil.d(TAG, "开启定时器任务出错了");
				}
			}
		}
	}

	/**
	 * Synchronized because it is reached both from the Timer thread, through ConnTimeOutTask, and
	 * from handler messages. Both fields are cleared only when both are set.
	 */
	public synchronized void stopConnTimeOutTask() {
		if ((mTimeOutTimer != null) && (mConnTimeOutTask != null)) {
			mTimeOutTimer.cancel();
			mTimeOutTimer = null;
			mConnTimeOutTask = null;
		}
	}

	public void sendM118QueryFirmwareVersion() {
		// Sent only from the MSG_M37_SUCC case, so the firmware query always follows a granted
		// control.
		CommandInfo commandInfo = new CommandInfo("BEGVER",
				"ENDVER", "M118", true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M118,
				new ISocketResponse() {
					@Override
					public void onSocketResponse(String txt) {
						System.out.println("M118=" + txt);
						if (!txt.contains("TIMEOUT")
								&& txt.contains("BEGVER")) {
							try {
								// "BEGVERFV:" is 9 characters, so the value starts right after it
								// and ends before ";PV". For example, "BEGVERFV:1.2;PV3ENDVER"
								// stores "1.2". A reply without ";PV" throws, which is swallowed;
								// M68 is still sent and no version is saved.
								String temp = txt.substring(txt
										.indexOf("BEGVER" + "FV:") + 9, txt
										.indexOf(";PV"));
								// 保存固件版本号
								SharfUtils.setString(mActivity, SAVE_M118_FV,
										temp);
							} catch (Exception e) {
							}
							// 发送M68获取打印机状态
							sendM68QueryDeviceState();
						} else {
							// A timeout or a reply without the version ends the connecting
							// progress with the timeout toast.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mCustomProgress.dismiss();
									UiUtils.showToast(R.drawable.icon_toast_bad,
											R.string.toast_connect_timeout);
								}
							});
						}

					}
				});
	}

	/**
	 * Delays the message so at least waitTime has passed since startTime. For example, a reply
	 * after 500 ms is delivered after a further 1500 ms. After two seconds it sends an empty
	 * message of the same type instead, so msg.obj is not carried in that path.
	 */
	public void sendMessageWithMsg(int msgType, Message msg) {
		long endTime = System.currentTimeMillis();
		long dTime = endTime - startTime;
		if (dTime < waitTime) {
			msg.what = msgType;
			mHandler.sendMessageDelayed(msg, waitTime - dTime);
		} else {
			mHandler.sendEmptyMessage(msgType);
		}

	}

	/**
	 * Same two-second rule for messages that carry no object.
	 */
	public void sendMessageJudgeTime(int msgType) {
		long endTime = System.currentTimeMillis();
		long dTime = endTime - startTime;
		if (dTime < waitTime) {
			mHandler.sendEmptyMessageDelayed(msgType, waitTime - dTime);
		} else {
			mHandler.sendEmptyMessage(msgType);
		}

	}

	/**
	 * Created with the no-argument Handler, so it runs on the looper of the thread that
	 * constructed this object. This moves replies from socket callbacks and the Timer thread into
	 * one place.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 成功并且主控 */
			case MSG_M37_SUCC:
				isNeedShowSocketChange = true;
				isConnDeviceing = false;
				// On success the progress is left showing. The M118, M68 and M43 steps dismiss it
				// later.
				stopConnTimeOutTask();
				setThreePointsColor(ThreePointsView.STATE_ON_LINE);
				// 成功才发送M118
				sendM118QueryFirmwareVersion();
				break;
			/** 成功但是有人在打印或者加热 */
			case MSG_M37_SOME_PRINTING:
				isConnDeviceing = false;
				mCustomProgress.dismiss();
				stopConnTimeOutTask();
				UiUtils.showToast(R.drawable.icon_toast_bad,
						mOtherDevName + " "
								+ UiUtils.getString(R.string.toast_conn_printing));
				if (threePointsView != null) {
					threePointsView.setControlName(mOtherDevName);
				}
				// The client keeps the name with a trailing space, ready for text that follows it.
				mClient.mOtherDevName = mOtherDevName + " ";
				setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
				// Clearing resplistener detaches the pending reply callback from the client once
				// the attempt has ended.
				mClient.resplistener = null;
				break;
			/** 成功但是有人在主控 */
			case MSG_M37_SOME_CONTROL:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				mCustomProgress.dismiss();
				// The dialog offers to make the other device release control, by sending M37 S0
				// with its name.
				showLogoutDialog();
				if (threePointsView != null) {
					threePointsView.setControlName(mOtherDevName);
				}
				mClient.mOtherDevName = mOtherDevName + " ";
				setThreePointsColor(ThreePointsView.STATE_OUT_CONTROL);
				mClient.resplistener = null;
				break;
			/** 超时 */
			case MSG_M37_TIME_OUT:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				mCustomProgress.dismiss();
				UiUtils.showToast(R.drawable.icon_toast_bad,
						UiUtils.getString(R.string.toast_connect_timeout));
				setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
				mClient.resplistener = null;
				break;
			/** 自己在加热 */
			case MSG_M37_SELF_PRINTING:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				mCustomProgress.dismiss();
				UiUtils.showToast(R.drawable.icon_toast_bad,
						UiUtils.getString(R.string.toast_conn_heating));
				setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
				mClient.resplistener = null;
				break;
			/** 退主控成功 */
			case MSG_DISCONN_SUCC:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				mCustomProgress.dismiss();
				setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
				UiUtils.showToast(R.drawable.icon_toast_ok,
						R.string.toast_disconn_succ);
				// mFlagLetIn is reset by all three release-related messages. Only the success case
				// and the other-device case also clear mIsOutCon.
				mClient.mFlagLetIn = true;
				mClient.mIsOutCon = false;
				break;
			/** 退主控失败 */
			case MSG_DISCONN_FAIL:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				mCustomProgress.dismiss();
				setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
				UiUtils.showToast(R.drawable.icon_toast_bad,
						R.string.toast_disconn_fail);
				mClient.mFlagLetIn = true;
				break;
			/** 别人主控 */
			case MSG_OTHER_LET_OUT_CONTROL:
				isConnDeviceing = false;
				stopConnTimeOutTask();
				setThreePointsColor(ThreePointsView.STATE_OUT_CONTROL);
				UiUtils.showToast(R.drawable.icon_toast_bad,
						R.string.toast_out_control);
				mClient.mFlagLetIn = true;
				mClient.mIsOutCon = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reached only from a version reply that passed the BEGVER check.
	 */
	private void sendM68QueryDeviceState() {
		// 查询打印机状态
		CommandInfo commandInfo = new CommandInfo(
				"BEGPRT", "ENDPRT",
				"M68", true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M68,
				new ISocketResponse() {
					@Override
					public void onSocketResponse(final String txt) {
						// Parsing runs on the UI thread because it shows toasts and dismisses the
						// progress directly.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// 获取打印功能间的区间段
									String temp1 = txt.subSequence(
											txt.indexOf("BEGPRT"),
											txt.indexOf("ENDPRT"))
											.toString();
									// The cut stops just before ENDPRT, so the marker is added
									// back for the indexOf used on the last field.
									String temp = temp1
											+ "ENDPRT";

									// 0_0_0_0_0_NULL

									String[] split = {
											temp.substring(7, 8),
											temp.substring(9, 10),
											temp.substring(11, 12),
											temp.substring(13, 14),
											temp.substring(15, temp
													.indexOf("ENDPRT")) };

									// 当前打印状态
									if (split[0].equals("0")) {
										mClient.mIsPrinting = false;
										mClient.mPrintState = Client.STATE_PRINT_NONE;
									} else if (split[0].equals("1")) {
										mClient.mIsPrinting = true;
										mClient.mPrintState = Client.STATE_PRINT_PRINTING;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_printing);
									} else if (split[0].equals("2")) {
										mClient.mIsPrinting = false;
										mClient.mPrintState = Client.STATE_PRINT_NONE;
									} else if (split[0].equals("3")) {
										mClient.mIsPrinting = true;
										mClient.mPrintState = Client.STATE_PRINT_HEATING;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_printing);
									} else if (split[0].equals("4")) {
										mClient.mIsPrinting = true;
										mClient.mPrintState = Client.STATE_PRINT_LEVING;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_printing);
									} else if (split[0].equals("5")) {
										mClient.mIsPrinting = true;
										mClient.mPrintState = Client.STATE_PRINT_LEVING;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_printing);
									} else if (split[0].equals("6")) {
										mClient.mIsPrinting = false;
										mClient.mPrintState = Client.STATE_PRINT_NONE;
									}

									// 是否在暂停或者处于暂停后挤出
									if (split[1].equals("0")) {
										mClient.mIsPauseing = false;
									} else if (split[1].equals("1")) {
										mClient.mIsPauseing = true;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_pauseing);
									} else if (split[1].equals("2")) {
										mClient.mIsPauseing = true;
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_device_state_pauseing);
									} else if (split[1].equals("3")) {
										mClient.mIsPrinting = false;

										mClient.mIsPauseing = false;
										mClient.mPrintState = Client.STATE_PRINT_NONE;
									}

									// 是否在准备或者正在打印
									if (split[3].equals("0")) {
										mClient.mIsPrintUser = true;
									} else if (split[3].equals("1")) {
										mClient.mIsPrintUser = false;
									}

									// 当前在打印的文件名
									if (split[4].equals("NULL")) {
										mClient.mPrintName = "";
									} else {
										// 取得固件默认的打印文件
										if (split[4].contains("default")) {
											mClient.mPrintName = split[4]
													.replace("/default/", "")
													.replace(".gcode", "");

										} else {
											mClient.mPrintName = split[4]
													.replace(".gcode", "");
										}
									}

									mCustomProgress.dismiss();

									// 发送广播
									sendConnBroadCast();

									// 是否在下载主题？
									if (split[2].equals("0")) {
										UiUtils.showToast(R.drawable.icon_toast_bad,
												R.string.toast_updata_theme_error);
									} else {
										UiUtils.showToast(R.drawable.icon_toast_ok,
												R.string.toast_conn_succ);
										// 发送M43,获取默认文件
										sendM43QueryDefFileCount();
									}

								} catch (Exception e) {
									// A timeout or a reply that cannot be parsed ends the
									// connecting progress with the timeout toast.
									mCustomProgress.dismiss();
									UiUtils.showToast(R.drawable.icon_toast_bad,
											R.string.toast_connect_timeout);
								}

							}
						});

					}
				});
	}

	/**
	 * Public as well, so it can be re-run on its own. It always ends by sending M851.
	 */
	public void sendM43QueryDefFileCount() {
		// 判断默认文件是否存在命令
		CommandInfo commandInfo = new CommandInfo("BEGFNR",
				"ENDFNR", "M43", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M43,
				new ISocketResponse() {
					@Override
					public void onSocketResponse(final String txt) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 如果SD卡异常
								if (txt.contains("BEGFNRCARDFAILENDFNR")) {
									mClient.mIsPrinting = false;
									mClient.mSdCardState = Client.STATE_SD_FAIL;

								} else if (txt
										.contains("BEGFNRPRINTINGENDFNR")) {
									// 正在打印时不检查默认文件
								} else if (txt.startsWith("BEGDEN")
										&& txt.endsWith("ENDDEN")) {
									int count = 0;
									try {
										// A body that is not a number keeps count at 0 and goes
										// through the same comparison.
										count = Integer.parseInt(txt.replace(
												"BEGDEN", "")
												.replace("ENDDEN", ""));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									// 默认文件数量为519时才视为默认文件完整
									if (count != MainActivity.DEFAULT_COUNT) {
										// 存入是否含有默认文件
										SharfUtils.setBoolean(mActivity,
												"isHaveDefault", false);

										UiUtils.showToast(R.drawable.icon_toast_bad,
												R.string.toast_sd_no_default);
										refreshUiWithoutDefault();
									} else {
										// 存入是否含有默认文件
										SharfUtils.setBoolean(mActivity,
												"isHaveDefault", true);
										refreshUiWithDefault();
									}

									mClient.mIsPrinting = false;
								}
								// 发送M851获取打印机上一次保存的Level值。
								sendM851QueryLeve();
							}
						});

					}
				});
	}

	/**
	 * Last step of the chain. Nothing is sent after it, and it touches no views.
	 */
	private void sendM851QueryLeve() {
		CommandInfo commandInfo = new CommandInfo("BEGZPO", "ENDZPO", "M851",
				true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M851,
				new ISocketResponse() {
					@Override
					public void onSocketResponse(String txt) {
						// Only a framed reply is stored, so a TIMEOUT reply keeps the earlier
						// saved value. A framed but unparsable body saves 0.
						if (txt.startsWith("BEGZPO") && txt.endsWith("ENDZPO")) {
							float offset = 0;
							try {
								offset = Float.parseFloat(txt.replace(
										"BEGZPO", "").replace("ENDZPO", ""));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							SharfUtils.setFloat("LEVE_SAVE", offset);
						}

					}
				});
	}

	/**
	 * The dialog is built on the first call, so ctx matters only then. Later calls just show the
	 * same instance.
	 */
	public void showNeedConnDialog(Context ctx) {
		if (mNeedConnDialog == null) {
			View layout = mActivity.getLayoutInflater().inflate(
					R.layout.dialog_log_out, null);
			Button btnCancel = (Button) layout
					.findViewById(R.id.btn_Log_cancle);
			Button btnSetting = (Button) layout.findViewById(R.id.btn_log_out);
			TextView title = (TextView) layout
					.findViewById(R.id.tv_log_out_title);
			btnCancel.setText(UiUtils.getString(R.string.dialog_cancel));
			btnSetting.setText(UiUtils.getString(R.string.setting_title));
			title.setText(UiUtils.getString(R.string.dialog_conn_device_title));
			mNeedConnDialog = new Dialog(ctx, R.style.Custom_Dialog_Theme);
			mNeedConnDialog.setCanceledOnTouchOutside(false);
			// Neither back nor an outside touch closes it, so one of its two buttons must be used.
			mNeedConnDialog.setCancelable(false);
			mNeedConnDialog.setContentView(layout);
			btnSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNeedConnDialog != null && mNeedConnDialog.isShowing()) {
						mNeedConnDialog.dismiss();
						Intent intent = new Intent();
						intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
						// The result returns to mActivity with request code CODE_RESULT_WIFI.
						mActivity
								.startActivityForResult(
										intent,
										CODE_RESULT_WIFI);
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelConnectToMachine();
				}
			});
		}
		mNeedConnDialog.show();

	}

	/**
	 * Stops both this object's timer and the client's own count, then closes the dialog and the
	 * progress, ending the attempt without a timeout toast.
	 */
	private void cancelConnectToMachine() {
		stopConnTimeOutTask();
		mClient.destroyTimeoutCountTask();
		mNeedConnDialog.dismiss();
		mCustomProgress.dismiss();
	}


	/**
	 * Built once, but the title is set on every call because mOtherDevName can differ between
	 * attempts. Only touch-outside is disabled, so the back key can still close it.
	 */
	public void showLogoutDialog() {
		if (mLogoutDialog == null) {

			View layout = mActivity.getLayoutInflater().inflate(R.layout.dialog_log_out, null);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
			Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
			lotoutTitle = (TextView) layout.findViewById(R.id.tv_log_out_title);
			mLogoutDialog = new Dialog(mActivity, R.style.Custom_Dialog_Theme);
			mLogoutDialog.setCanceledOnTouchOutside(false);

			mLogoutDialog.setContentView(layout);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
						mLogoutDialog.dismiss();
					}
				}
			});
			btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
						mLogoutDialog.dismiss();
					}
					logoutAction();
				}
			});

		}
		lotoutTitle.setText(mOtherDevName + " "
				+ UiUtils.getString(R.string.dialog_log_out_title));
		mLogoutDialog.show();
	}

	/**
	 * 退出控制
	 */
	private void logoutAction() {
		sendM37Logout();
	}

	/**
	 * Only acts while the client state is STATE_OUT_CONTROL, which the "9_Con_Fai_" branch sets.
	 */
	private void sendM37Logout() {
		if (mClient.mThreePointsState == Client.STATE_OUT_CONTROL) {
			CommandInfo commandInfo = new CommandInfo(
					"BEGCTL", "ENDCTL",
					"M37 S0 H" + mOtherDevName, true, true);
			mClient.setCommandInfo(commandInfo);
			mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_LOGOUT,
					new ISocketResponse() {

						@Override
						public void onSocketResponse(String txt) {
							LogUtil.v(TAG, "Logout:" + txt);
							// Only this exact reply retries the connect. Any other reply,
							// including a timeout, leaves the client in the out-of-control state.
							if (txt.equals("BEGCTL1_DisConSucENDCTL")) {
								initiativeConnectDevice();
							}
						}
					});
		}
	}

	/** 连接超时计时器，约30秒后按超时处理 */
	class ConnTimeOutTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			// Runs on the Timer thread, so it works only through connTimeOutReset and the
			// synchronized stop.
			count++;
			if (count >= 30) {
				connTimeOutReset();
				stopConnTimeOutTask();
			}
		}
	}

	/**
	 * The int passed is one of the ThreePointsView state constants; the listener decides how to
	 * show it.
	 */
	private void setThreePointsColor(int color) {
		mOnRefreshUiListener.refreshThreePointsColor(color);
	}

	public void refreshUiWithDefault() {
		mOnRefreshUiListener.refreshUiWithDefault();
	}

	public void refreshUiWithoutDefault() {
		mOnRefreshUiListener.refreshUiWithoutDefault();
	}

	/**
	 * 
	 * 接口回调
	 * 
	 */
	public interface OnRefreshUi {
		/** 打印状态改变 */
		public void refreshThreePointsColor(int color);

		/** 检测到默认文件存在 */
		public void refreshUiWithDefault();

		/** 检测到默认文件不存在 */
		public void refreshUiWithoutDefault();

	}
}
