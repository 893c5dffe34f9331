/*
 * Drives the main screen of a client for a socket-connected printing device: a banner pager, a
 * grid of theme icons, toolbar popups for connecting and settings, and dialogs for print control,
 * manuals, language and theme updates. Grid items are user themes stored as JSON in preferences,
 * followed by fifteen built-in defaults when the isHaveDefault preference allows, rebuilt in place
 * inside one list that the grid adapter shares. Print control starts from a long press on the grid
 * and reads the print file's header through loadPrintModelInfo. It then sends M24, M25 or M0, and
 * polls M35 every five seconds on a Timer while the device is printing. Each command is set with
 * setCommandInfo before sendCommandInfo, and the print and theme reply handlers post their view
 * updates through runOnUiThread. Print and connection state live in public fields of the inherited
 * mClient, which this class both reads and rewrites.
 */
package com.elnodex.minytoy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.adapters.MainGridViewAdapter;
import com.elnodex.minytoy.adapters.MainViewPagerAdapter;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.commands.InitiativeConnDevice;
import com.elnodex.minytoy.decode.DecodeUserTheme;
import com.elnodex.minytoy.decode.DecodeUserTheme.OnDoneGetTheme;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.runnables.AutoChangePicRunnable;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.ConvertUtils;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.GuideViewUtil;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.NetworkUtil;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.Dialogs;
import com.elnodex.minytoy.views.LoadMaterialDialog;
import com.elnodex.minytoy.views.ThreePointsView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

/**
 * The toolbar's two buttons, every popup entry and the phone icon use this class as their
 * OnClickListener, and onClick tells them apart by view ID. PermissionCallbacks receives
 * EasyPermissions results for the location request.
 */
public class MainActivity extends BaseActivity implements OnClickListener, PermissionCallbacks {

	private RelativeLayout rlPrintBtnsView;
	private LinearLayout llPrintBtnsView;
	private RelativeLayout rlPdfBtnsView;
	private LinearLayout llLanguageView;
	/**
	 * These dialog fields, like the other dialogs below, are built lazily on first show and then
	 * reused, so a null value means that dialog has not been shown yet in this activity.
	 */
	private Dialog mConnIconInfolDialog;
	private Dialog mShowPrintBtnsDialog;
	private Dialog mEndPrintDialog;
	private Dialog mNotifyUpdataThemeDialog;

	/**
	 * Fields marked ViewInject stay null until initView calls ViewUtils.inject after
	 * setContentView.
	 */
	@ViewInject(R.id.vp_show)
	private ViewPager vpShow;
	@ViewInject(R.id.gv_main)
	private GridView gvMain;
	@ViewInject(R.id.ll_main)
	private LinearLayout llMain;
	/**
	 * The print dialog's buttons, text and progress bar exist only after showPrintBtnsDialog has
	 * built that dialog; the methods that touch them are reached from that dialog, its reply
	 * listeners or the progress poll it starts.
	 */
	private Button btnEnd;
	private Button btnResume;
	private Button btnPause;

	private TextView tvPrint;
	private ProgressBar pbPrint;

	private Dialog mShowPdfDialog;

	/**
	 * Each drawable becomes the background of one ImageView in initData, so the array length is
	 * the banner's page count.
	 */
	private int[] pagerId = {R.drawable.show1, R.drawable.show2}; // 所有图片的id，共两张图片
	/**
	 * Log tag for the LogUtil calls in the disconnect and socket state paths.
	 */
	private String TAG = "LBHACTIVITY";
	private Dialog mChangeLanguageDialog;

	private Dialog mAccessOutNetDialog;

	/**
	 * The three default arrays are parallel: initIconListData builds item i from name i, title i
	 * and count i, looping to mArrayDefRealName.length, so all three must keep the same length,
	 * now 15.
	 */
	private String[] mArrayDefRealName = {"A20_00", "A21_00", "A22_00", "A23_00", "A24_00", "A25_00", "A26_00", "A27_00",
	        "A28_00", "A29_00", "A30_00", "A31_00", "A32_00", "A33_00", "A34_00"}; // 备份
	// 服务器名字
	private String[] mArrayDefTitle = {"Animal", "Build", "Transportation", "Educat", "Festival", "Financial",
	        "Cartoon", "Tech", "Course", "Jewels", "Tool", "TinyRoom", "Art", "Puzzle", "Plant"}; // 备份
	// 标题
	private int[] mArrayDefCount = {35, 16, 22, 98, 53, 20, 21, 10, 10, 27, 38, 48, 24, 52, 30}; // 备份文件个数

	/**
	 * This one list object is handed to the grid adapter and is never replaced; addUserThemeList
	 * clears and refills it, so the adapter sees each rebuild after notifyDataSetChanged.
	 */
	private ArrayList<IconItemInfo> mListItemInfo = new ArrayList<IconItemInfo>();
	/**
	 * Holds only the themes parsed from the saved JSON; a new list is made on every load.
	 */
	private ArrayList<IconItemInfo> mListUserInfo = new ArrayList<IconItemInfo>();
	/**
	 * Re-read from the isHaveDefault preference, default true, on every rebuild.
	 */
	private boolean isHaveDefault = true;

	/**
	 * Created in initData and handed to the pager adapter in initViewPager.
	 */
	private ArrayList<ImageView> mListImages; // 显示图片的控件的集合

	private MainGridViewAdapter mGridViewAdapter;

	private View connView;
	private PopupWindow connPopupWindow;
	private Button btnConnect;
	private Button btnSetting;
	private Toolbar toolbar;
	private InitiativeConnDevice mInitiativeConnDevice;
	@ViewInject(R.id.tv_ssid)
	private TextView tvSSID;
	@ViewInject(R.id.il_main_3points)
	private View threePoints;
	@ViewInject(R.id.iv_conn_phone)
	private ImageView ivConnPhone;

	private PopupWindow settingPopupWindow;
	private View settingView;

	/**
	 * Set false when polling starts and true when it stops; GetPrintProgressTask checks it so a
	 * tick that fires after a stop sends nothing.
	 */
	private boolean isPauseTimer = false;

	/**
	 * Tap detection on the banner: set true on ACTION_DOWN, where startX records the raw x, and
	 * false once the finger is 5 px or more away from it; still true on ACTION_UP means a tap.
	 * Example: down at 100 and a move to 103 keep it true, while a move to 110 clears it.
	 */
	boolean isAccessNet = false;
	int startX = 0;

	/**
	 * Entries 0 to 6 label tv_01 to tv_07 in initPopupWindow, and the isChinese preference picks
	 * which array; the connect arrays label the two connect buttons the same way.
	 */
	private String[] mArraySettingCn = {"更新主题", "加载耗材", "设    置", "用户手册", "新手引导", "选择语言", "清除缓存"};
	private String[] mArraySettingEn = {"Update theme", "Load filament", "Settings", "UserManual", "UserGuide",
	        "Language", "ClearCache"};
	private String[] mArrayConnectCn = {"连接设备", "断开设备"};
	private String[] mArrayConnectEn = {"Connect", "Disconnect"};

	private LoadMaterialDialog mLoadMaterialDialog;

	/**
	 * mPrintProTask and mTimer are both null whenever progress polling is not running.
	 */
	GetPrintProgressTask mPrintProTask;

	/**
	 * These header values come from loadPrintModelInfo and hold the string "null" when the header
	 * could not be read, which setThePrintProgress tests with equals.
	 */
	private String mPrintRootName;

	private String mPrintFullName;

	private String mPrintWidth;

	private String mPrintHeight;

	private String mPrintLength;

	private String mPrintPrintTime;

	/** SD卡读写写权限 */
	public static final int REQUEST_PERMISSION_STORAGE = 1010;

	/**
	 * Holds only the fine location permission, used by checkLocationPermission with
	 * EasyPermissions.
	 */
	String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * Shared by the EasyPermissions request and the ActivityCompat request for location.
	 */
	public static final int REQUEST_PERMISSION_LOCATION = 2020;

	/**
	 * A cancelled java.util.Timer cannot schedule again, so stopGetPrintProTask drops it and
	 * startGetPrintProTask builds a new one.
	 */
	private Timer mTimer;

	/**
	 * Set true in initData and when the SD card reports inserted; cleared by either answer in the
	 * notify dialog, by a theme update from the menu, and on SD removal or init failure. While it
	 * is true and the client is online, tapping a user theme asks to update themes instead of
	 * opening it.
	 */
	private boolean mIsNeedNotifyUpdataTheme = false;

	/** 默认耗材的数量 */
	public static final int DEFAULT_COUNT = 519;

	/**
	 * Created lazily by setThreePointsColor around ivConnPhone; initView draws the offline state
	 * before building InitiativeConnDevice, so this field is already set when it is passed there.
	 */
	ThreePointsView threePointsView;

	/**
	 * On success the themes are saved as JSON to the user theme preference and the list is rebuilt
	 * from that same value, then the grid refreshes on the UI thread. With null data the respond
	 * text picks the toast in order: the exact text "input data empty", then M33FAIL or TIMEOUT,
	 * then the SD open, read or card failures, then any text containing exception; any other text
	 * shows no toast.
	 */
	private DecodeUserTheme mUserTheme = new DecodeUserTheme(new OnDoneGetTheme() {
		@Override
		public void onDoneGetTheme(ArrayList<IconItemInfo> datas, String respond) {
			System.out.println("MainActivity:datas=" + datas);
			System.out.println("MainActivity:respond=" + respond);
			// The query animation closes on every result, success or not.
			Dialogs.dismissQuerryGif();
			if (datas != null) {
				Gson gson = new Gson();
				String jsonStr = gson.toJson(datas);
				SharfUtils.setUserTheme(jsonStr);
				initIconListData();
				mGridViewAdapter.setmData(mListItemInfo);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGridViewAdapter.notifyDataSetChanged();
						UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_updata_theme_succ);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (respond.equals("input data empty")) {
							UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_updata_theme_no_mode);
						} else if (respond.contains("M33FAIL") || respond.contains("TIMEOUT")) {
							UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_update_theme_timeout);
						} else if (respond.contains("BEGSFDOPENFAILENDSFD")
						        || respond.contains("BEGSFDREADFAILENDSFD")
						        || respond.contains("BEGSFDCARDFAILENDSFD")) {
							UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_updata_theme_error);
						} else if (respond.contains("exception")) {
							UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_disconn_need_reopreate);
						}
					}
				});
			}
		}
	});

	/**
	 * Arms the theme update prompt, builds one banner ImageView per drawable and fills the grid
	 * list.
	 */
	@Override
	protected void initData() {
		mIsNeedNotifyUpdataTheme = true;
		mListImages = new ArrayList<ImageView>();
		for (int i = 0; i < pagerId.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(pagerId[i]);
			mListImages.add(iv);
		}
		initIconListData();
	}

	/**
	 * Opens the socket with the IP and port saved in preferences, then starts the active connect
	 * on it; startConnectSocket and the Wi-Fi picker result both come here.
	 */
	private void connSocket() {
		mClient.open(SharfUtils.getIp(this), SharfUtils.getPort(this));
		mInitiativeConnDevice.initiativeConnectDevice();
	}

	/**
	 * Stops the progress Timer and the client's timeout tasks, and returns the connection icon to
	 * offline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopGetPrintProTask();
		setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
	}

	/**
	 * Both branches start with addUserThemeList, which clears the list, so repeated calls never
	 * duplicate entries; defaults are appended after the user themes. Example: two saved themes
	 * with isHaveDefault true give 17 items, the user ones at positions 0 and 1.
	 */
	private void initIconListData() {
		isHaveDefault = SharfUtils.getBoolean(this, "isHaveDefault", true);
		if (isHaveDefault) {
			addUserThemeList();
			for (int i = 0; i < mArrayDefRealName.length; i++) {
				IconItemInfo iconItemInfo = new IconItemInfo(mArrayDefRealName[i], mArrayDefTitle[i], true,
				        mArrayDefCount[i]);
				mListItemInfo.add(iconItemInfo);
			}
		} else {
			addUserThemeList();
		}
	}

	/**
	 * An empty saved string leaves the list with no user items; otherwise the JSON is parsed and
	 * copied in stored order.
	 */
	private void addUserThemeList() {
		if (mListUserInfo != null) {
			mListUserInfo = null;
			mListUserInfo = new ArrayList<IconItemInfo>();
		}
		if (mListItemInfo != null) {
			mListItemInfo.clear();
		}
		String userSaveInfo = SharfUtils.getUserTheme();
		if (!userSaveInfo.equals("")) {
			Gson gson = new Gson();
			// The anonymous TypeToken keeps the generic element type, so Gson builds IconItemInfo
			// objects rather than generic maps.
			Type type = new TypeToken<ArrayList<IconItemInfo>>() {}.getType();
			mListUserInfo = gson.fromJson(userSaveInfo, type);
			for (int i = 0; i < mListUserInfo.size(); i++) {
				mListItemInfo.add(mListUserInfo.get(i));
			}
		}
	}

	/**
	 * Order matters here: setContentView precedes inject, which fills the views the next calls
	 * size; initToolBar finds the buttons that initPopupWindow wires; setThreePointsColor creates
	 * threePointsView before InitiativeConnDevice receives it; and initGridView hands the adapter
	 * the list built by initIconListData.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initView() {
		initStatusBar();
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		initToolBar();
		initViewPager();
		initPopupWindow();
		setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
		initGridView();
		setSSID();
		initShowPdfDialogView();
		initShowGuideView();
		// Both refresh callbacks rebuild mListItemInfo in place and notify the adapter; the third
		// one redraws the connection icon.
		mInitiativeConnDevice = new InitiativeConnDevice(mClient, this, mDeviceID, threePointsView,
		        new InitiativeConnDevice.OnRefreshUi() {
			        @Override
			        public void refreshUiWithDefault() {
				        initIconListData();
				        mGridViewAdapter.notifyDataSetChanged();
			        }

			        @Override
			        public void refreshUiWithoutDefault() {
				        initIconListData();
				        mGridViewAdapter.notifyDataSetChanged();
			        }

			        @Override
			        public void refreshThreePointsColor(int state) {
				        setThreePointsColor(state);
			        }
		        });
		// Arms socketErrorDismissAllDialog, which reacts once and then clears this flag.
		mInitiativeConnDevice.setNeedShowSocketChange(true);
		ivConnPhone.setOnClickListener(this);
	}

	/**
	 * The icon and SSID are redrawn from current client and Wi-Fi state each time the screen
	 * becomes visible; the Wi-Fi check task started here is stopped in onPause.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setThreePointsColor(mClient.mThreePointsState);
		setSSID();
		mClient.startCheckWifiStateTask();
	}

	/**
	 * Stops the Wi-Fi check that onStart started and the connect timeout task of the active
	 * connect.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mClient.destoryCheckWifiStateTask();
		mInitiativeConnDevice.stopConnTimeOutTask();
	}

	/**
	 * The isShowPdf preference defaults to true, so the manual dialog opens on first launch until
	 * its toggle button turns it off.
	 */
	private void initShowPdfDialogView() {
		if (SharfUtils.getBoolean(this, "isShowPdf", true)) {
			showPdfDialog();
		}
	}

	/**
	 * Same pattern for the guide, keyed by isShowGuide with default true.
	 */
	private void initShowGuideView() {
		if (SharfUtils.getBoolean(this, "isShowGuide", true)) {
			showGuideView();
		}
	}

	/**
	 * The GuideViewUtil instance is not kept; constructing it with the first step layout is the
	 * whole call.
	 */
	private void showGuideView() {
		new GuideViewUtil(this, R.layout.guide_step_1);
	}

	@Override
	public void startConnectSocket() {
		connSocket();
	}

	/**
	 * Double quotes are removed from the SSID, so "\"Lab\"" shows as Lab; the placeholder results
	 * "<unknown ssid>" and "0x", and Wi-Fi being off, all give an empty label.
	 */
	private void setSSID() {
		if (NetworkUtil.isWifiEnabled(this)) {
			String ssid = NetworkUtil.getWifiSSID(this);
			if (ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
				ssid = "";
			}
			tvSSID.setText(ssid.replace("\"", ""));
		} else {
			tvSSID.setText("");
		}
	}

	/**
	 * The position indexes mListItemInfo, the list the adapter shows. A long press on any item
	 * opens the print controls whatever the item is, and returning true consumes the press so no
	 * click follows.
	 */
	private void initGridView() {
		mGridViewAdapter = new MainGridViewAdapter(mListItemInfo, mScreenWidth);
		gvMain.setAdapter(mGridViewAdapter);
		gvMain.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Built-in items always open the sub menu; user items do too, unless the theme
				// prompt is armed and the client is online, in which case the prompt shows and
				// nothing opens.
				if (mListItemInfo.get(position).isDefault()) {
					Intent intent = new Intent(MainActivity.this, SubMenuActivity.class);
					intent.putExtra("listInfo", mListItemInfo.get(position));
					startActivity(intent);
				} else {
					if (mIsNeedNotifyUpdataTheme && mClient.mThreePointsState == Client.STATE_ON_LINE) {
						showNotifyUpdataThemeDialog();
					} else {
						Intent intent = new Intent(MainActivity.this, SubMenuActivity.class);
						intent.putExtra("listInfo", mListItemInfo.get(position));
						startActivity(intent);
					}
				}
			}
		});
		gvMain.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				longClickShowPrintBtns();
				return true;
			}
		});
	}

	protected void longClickShowPrintBtns() {
		showPrintBtnsDialog();
	}

	/**
	 * Does nothing unless the client is printing or paused. The header is re-read on every show,
	 * but the dialog and its listeners are built once. Each show slides the button panel up from
	 * 1.1 of its own height below, clears the progress, and starts polling only in
	 * STATE_PRINT_PRINTING.
	 */
	private void showPrintBtnsDialog() {
		if (!mClient.mIsPrinting && !mClient.mIsPauseing) {
			return;
		}
		loadPrintModelInfo();
		if (mShowPrintBtnsDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_main_printing_state, null);
			rlPrintBtnsView = (RelativeLayout) layout.findViewById(R.id.rl_main_print_dialog);
			llPrintBtnsView = (LinearLayout) layout.findViewById(R.id.ll_main_print_dialog);
			btnPause = (Button) layout.findViewById(R.id.btn_main_print_pause);
			btnResume = (Button) layout.findViewById(R.id.btn_main_print_resume);
			btnEnd = (Button) layout.findViewById(R.id.btn_main_print_end);
			pbPrint = (ProgressBar) layout.findViewById(R.id.pb_print_progress);
			tvPrint = (TextView) layout.findViewById(R.id.tv_print_progress);
			// On finger up while the dialog shows, the panel slides down by 1.1 of its height over
			// 400 ms, and only when that animation ends is the dialog dismissed and polling
			// stopped. Returning true consumes every touch on this layout.
			rlPrintBtnsView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mShowPrintBtnsDialog != null && mShowPrintBtnsDialog.isShowing()) {
							TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							        Animation.RELATIVE_TO_SELF, 1.1f);
							ta.setDuration(400);
							llPrintBtnsView.startAnimation(ta);
							ta.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									mShowPrintBtnsDialog.dismiss();
									stopGetPrintProTask();
								}
							});
						}
					}
					return true;
				}
			});
			btnPause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPrintPause();
				}
			});
			btnResume.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPrintResume();
				}
			});
			btnEnd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showStopPrintDialog();
				}
			});
			// MATCH_PARENT on both sides with zero decor padding makes the dialog fill the window.
			mShowPrintBtnsDialog = new Dialog(MainActivity.this, R.style.Show_Pdf_Dialog_Theme);
			mShowPrintBtnsDialog.setCanceledOnTouchOutside(true);
			mShowPrintBtnsDialog.setContentView(layout);
			Window win = mShowPrintBtnsDialog.getWindow();
			win.getDecorView().setPadding(0, 0, 0, 0);
			LayoutParams lp = win.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;
			win.setAttributes(lp);
			// initPrintBtnsView runs only here, when the dialog is first built; later shows keep
			// the enabled states the buttons were last given.
			initPrintBtnsView();
		}
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		        0.0f, Animation.RELATIVE_TO_SELF, 1.1f, Animation.RELATIVE_TO_SELF, 0.0f);
		ta.setDuration(400);
		llPrintBtnsView.startAnimation(ta);
		pbPrint.setProgress(0);
		tvPrint.setText("");
		mShowPrintBtnsDialog.show();
		// Other print states get no polling from this call.
		if (mClient.mPrintState == Client.STATE_PRINT_PRINTING) {
			startGetPrintProTask();
		}
	}

	/**
	 * Reuses the dialog_log_out layout with print-end texts. It cannot be cancelled by back or
	 * outside touch, so only its two buttons close it; its width is half the screen, 540 px on a
	 * 1080 px display.
	 */
	private void showStopPrintDialog() {
		if (mEndPrintDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_log_out, null);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
			Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
			TextView title = (TextView) layout.findViewById(R.id.tv_log_out_title);
			title.setText(UiUtils.getString(R.string.dialog_if_end_print));
			btnLogout.setText(UiUtils.getString(R.string.dialog_if_end_print_yes));
			btnCancel.setText(UiUtils.getString(R.string.dialog_cancel));

			mEndPrintDialog = new Dialog(MainActivity.this, R.style.Custom_Dialog_Theme);
			mEndPrintDialog.setCanceledOnTouchOutside(false);
			mEndPrintDialog.setCancelable(false);
			mEndPrintDialog.setContentView(layout);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEndPrintDialog != null && mEndPrintDialog.isShowing()) {
						mEndPrintDialog.dismiss();
					}
				}
			});
			btnLogout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEndPrintDialog != null && mEndPrintDialog.isShowing()) {
						mEndPrintDialog.dismiss();
						clickPrintEnd();
					}
				}
			});
			Window win = mEndPrintDialog.getWindow();
			win.getDecorView().setPadding(0, 0, 0, 0);
			LayoutParams lp = win.getAttributes();
			lp.width = mScreenWidth / 2;
			lp.height = LayoutParams.WRAP_CONTENT;
			win.setAttributes(lp);
		}
		mEndPrintDialog.show();
	}

	/**
	 * Client print state is cleared before M0 is sent, so a later long press shows nothing even if
	 * the stop reply never comes. Nulling resplistener detaches the heating listener. Homing
	 * replies reset the timeout count so the wait goes on, TIMEOUT closes the progress with an
	 * error, and BEGPTRENDQPTENDPTR closes the print dialog and the timeout task; any other reply
	 * is ignored.
	 */
	private void clickPrintEnd() {
		if (!(mClient.mIsPrinting || mClient.mIsPauseing)) {
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_no_print);
			return;
		}
		tvPrint.setText(UiUtils.getString(R.string.progress_print_stoping));
		stopGetPrintProTask();
		showCustomProgressNotCancel(MainActivity.this, UiUtils.getString(R.string.toast_print_stoping));
		mClient.mPrintState = Client.STATE_PRINT_NONE; // 无打印状态
		mClient.mIsPrinting = false;
		mClient.mIsPauseing = false;
		mClient.mPrintName = "";
		mClient.resplistener = null;
		CommandInfo commandInfo = new CommandInfo("BEGHOT", "ENDHOT", "M0", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M0, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGHOMHOMINGENDHOM")) {
							mClient.resetTimeCount(TimeOut.PRINT_SEND_M0);
						} else if (txt.contains("BEGHOMHOMEDENDHOM")) {
							mClient.resetTimeCount(10);
						} else if (txt.contains("TIMEOUT")) {
							mProgressNotCancel.dismiss();
							UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
						} else if (txt.contains("BEGPTRENDQPTENDPTR")) { // 停止成功
							mProgressNotCancel.dismiss();
							if (mShowPrintBtnsDialog.isShowing()) {
								mShowPrintBtnsDialog.dismiss();
							}
							UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_print_stop_succ);
							mClient.destroyTimeoutCountTask();
						}
					}
				});
			}
		});
	}

	/**
	 * The state switches to printing right after M24 is sent, without waiting for a reply; the
	 * listener ignores whatever comes back. The buttons are disabled and then at once set to Pause
	 * and End, and polling restarts, after which each M35 reply keeps or ends the print.
	 */
	private void clickPrintResume() {
		setPrintBtnEnabled(false, false, false);
		tvPrint.setText(UiUtils.getString(R.string.progress_print_resumeing));
		CommandInfo commandInfo = new CommandInfo("", "", "M24", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M24, new ISocketResponse() {
			@Override
			public void onSocketResponse(String txt) {}
		});
		mClient.mIsPauseing = false;
		mClient.mIsPrepareing = false;
		mClient.mIsPrinting = true;
		mClient.mPrintState = Client.STATE_PRINT_PRINTING;
		setPrintBtnEnabled(true, false, true);
		startGetPrintProTask();
	}

	private void clickPrintPause() {
		// All three buttons stay disabled until the device answers M25. Resume and End are
		// enabled then, with the pause-done text only on BEGPASPASUEDENDPAS.
		setPrintBtnEnabled(false, false, false);
		// Polling stops before M25 is sent, and nothing in the pause flow restarts it.
		stopGetPrintProTask();
		showCustomProgressNotCancel(MainActivity.this, UiUtils.getString(R.string.progress_print_pauseing));
		tvPrint.setText(UiUtils.getString(R.string.progress_print_pauseing));
		CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M25", true, true);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M25, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				// A timeout or any other reply closes the progress too and leaves Resume and End to
				// go on from; only BEGPASPASUEDENDPAS shows the pause-done text.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pause reply leaves mPrintState unchanged; only the three boolean
						// flags change.
						mClient.mIsPauseing = true;
						mClient.mIsPrinting = false;
						mClient.mIsPrepareing = false;
						setPrintBtnEnabled(false, true, true);
						mProgressNotCancel.dismiss();
						tvPrint.setText(txt.contains("BEGPASPASUEDENDPAS")
						        ? UiUtils.getString(R.string.progress_print_pause_done) : "");
					}
				});
			}
		});
	}

	/**
	 * Sets the buttons from client state: printing in STATE_PRINT_PRINTING enables Pause and End,
	 * printing in any other state only End, and paused enables Resume and End. In the heating
	 * state it installs resplistener on the client, so text passed to that listener reaches
	 * startToPrintReceiveProcess on the UI thread. Starting the poll here and again in
	 * showPrintBtnsDialog does not schedule a second task.
	 */
	private void initPrintBtnsView() {
		if (mClient.mIsPrinting) {
			if (mClient.mPrintState == Client.STATE_PRINT_PRINTING) { // 打印机执行打印
				setPrintBtnEnabled(true, false, true);
			} else {
				setPrintBtnEnabled(false, false, true);
			}
			if (mClient.mPrintState == Client.STATE_PRINT_HEATING) { // 发送初始化指令状态
				mClient.resplistener = null;
				mClient.resplistener = new ISocketResponse() {
					@Override
					public void onSocketResponse(final String txt) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startToPrintReceiveProcess(txt);
							}
						});
					}
				};
			} else if (mClient.mPrintState == Client.STATE_PRINT_LEVING) {
				tvPrint.setText(UiUtils.getString(R.string.print_state_caling));
			} else if (mClient.mPrintState == Client.STATE_PRINT_PRINTING) {
				startGetPrintProTask();
			}
		} else if (mClient.mIsPauseing) {
			setPrintBtnEnabled(false, true, true);
		}
	}

	/**
	 * Markers are tested in order and the first match wins, so text holding both TIMEOUT and
	 * BEGHOT counts as a timeout. Timeout, heating errors and open-file failure reset to no print;
	 * progress markers keep the client preparing and reset the timeout count; BEGPTRPRINTINGENDPTR
	 * enables Pause and End and starts polling. Unmatched text changes nothing.
	 */
	private void startToPrintReceiveProcess(String txt) {
		if (txt.contains("TIMEOUT")) {
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
			resetToNoPrintState(); // 设置为无打印状态
			return;
		} else if (txt.contains("BEGERRHEATUPENDERR") || txt.contains("BEGERRHEATVOENDERR")) { // 加热超时
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_load_material_warm_up_error);
			resetToNoPrintState(); // 设置为无打印状态
		} else if (txt.contains("BEGPSFOPEN_FILE_FAILENDPSF")) { // 没有此文件
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_open_file_fail);
			resetToNoPrintState(); // 设置为无打印状态
		} else if (txt.contains("BEGPSFPRINTINGENDPSF")) { // 此文件正在打印
			mClient.resetTimeCount(15);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			return;
		} else if (txt.contains("BEGHOT") && txt.contains("ENDHOT")) { // 加热进行中
			startGetHeatProgress(txt);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			return;
		} else if (txt.contains("BEGHOMHOMINGENDHOM")) { // 归位
			tvPrint.setText(UiUtils.getString(R.string.print_state_caling));
			mClient.resetTimeCount(90);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			return;
		} else if (txt.contains("BEGHOMHOMEDENDHOM")) { // 归位完成
			mClient.resetTimeCount(60);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			return;
		} else if (txt.contains("BEGLEVLEVELINGENDLEV")) { // 传感器校零中
			tvPrint.setText(UiUtils.getString(R.string.print_state_caling));
			mClient.resetTimeCount(60);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			return;
		} else if (txt.contains("BEGPTRPRINTINGENDPTR")) { // 打印中
			tvPrint.setText(UiUtils.getString(R.string.print_state_caling));
			setPrintBtnEnabled(true, false, true);
			mClient.mIsPrepareing = false;
			mClient.mIsPauseing = false;
			// This branch leaves mPrintState as it is, and GetPrintProgressTask sends M35 only in
			// STATE_PRINT_PRINTING.
			startGetPrintProTask();
		}
	}

	/**
	 * Leaves only End enabled. It does not stop the Timer; polling goes quiet because
	 * GetPrintProgressTask sends only in STATE_PRINT_PRINTING.
	 */
	protected void resetToNoPrintState() {
		setPrintBtnEnabled(false, false, true);
		mClient.mIsPauseing = false;
		mClient.mIsPrinting = false;
		mClient.mIsPrepareing = false;
		mClient.mPrintState = Client.STATE_PRINT_NONE; // 没有打印
	}

	/**
	 * The text between the markers is read as current/target. Example: "BEGHOT123.5/200ENDHOT"
	 * sets max 200 and progress 123. A parse failure is swallowed, and the label still shows
	 * whatever tempAll holds, the stripped text or empty.
	 */
	private void startGetHeatProgress(String txt) {
		String tempAll = "";
		try {
			mClient.resetTimeCount(15);
			tempAll = txt.replace("BEGHOT", "").replace("ENDHOT", "");
			String[] split = tempAll.split("/");
			pbPrint.setMax((int) Float.parseFloat(split[1]));
			pbPrint.setProgress((int) Float.parseFloat(split[0]));
		} catch (Exception e) {}

		tvPrint.setText(UiUtils.getString(R.string.progress_print_pre_hot) + tempAll);
	}

	/**
	 * Argument order is Pause, Resume, End.
	 */
	private void setPrintBtnEnabled(boolean pause, boolean resume, boolean end) {
		btnPause.setEnabled(pause);
		btnResume.setEnabled(resume);
		btnEnd.setEnabled(end);
	}

	/** 查询打印进度 */
	protected void setThePrintProgress() {
		// Sends M35 and turns a reply like "BEGPRG250/1000ENDPRG" into a label and progress bar.
		// With printtime "3600" and a print flag set, fl is 0.25, so 900 elapsed and 2700
		// remaining go to the UiUtils minute and second helpers, the percent reads 25 and the bar
		// shows 250 of 1000. Non-numeric parts throw before any view changes, and the exception is
		// swallowed.
		CommandInfo commandInfo = new CommandInfo("BEGPRG", "ENDPRG", "M35", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M35, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The reply must both start with BEGPRG and end with ENDPRG to be parsed.
						// The not-printing marker, framed the same way, goes to the next branch.
						if (txt.startsWith("BEGPRG") && txt.endsWith("ENDPRG")
						        && !txt.contains("BEGPRGSD_NOT_PRINTINGENDPRG")) {
							String val = txt.replace("BEGPRG", "").replace("ENDPRG", "");
							int printTime = 0;
							try {
								String[] split = val.split("/");
								// printTime stays 0 when no print flag is set, and the time parts
								// are then computed from zero; a "null" header time prints the
								// word null instead.
								if (!mPrintPrintTime.equals("null")
								        && (mClient.mIsPrinting || mClient.mIsPauseing || mClient.mIsPrepareing)) {
									printTime = Integer.parseInt(mPrintPrintTime); // 获取文本里的打印时间
								}
								int num1 = Integer.parseInt(split[0]);
								int num2 = Integer.parseInt(split[1]);
								float fl = ((float) num1) / num2;
								StringBuffer sb = new StringBuffer();
								sb.append("[");
								if (mClient.mIsPrinting || mClient.mIsPauseing || mClient.mIsPrepareing) {
									sb.append(mPrintFullName);
								}
								sb.append("]");
								
								sb.append("[");
								if(mPrintPrintTime.equals("null")) {
									sb.append("null");
								} else {
									String useTime_min = UiUtils.getPrintTimeMinPart(printTime * fl);
									sb.append(useTime_min);
									sb.append("min");
									
									String useTime_sec = UiUtils.getPrintTimeSecPart(printTime * fl);
									sb.append(useTime_sec);
									sb.append("sec");
								}
								sb.append("]");
								
								// The pattern keeps at most two decimals, so a third shows as
								// 33.33 and a quarter as 25.
								String percentText = new DecimalFormat("###,###,###.##").format(100 * fl);  
								sb.append(percentText);
								sb.append("%");
								
								sb.append("[");
								if(mPrintPrintTime.equals("null")) {
									sb.append("null");
								} else {
									String leftTime_min = UiUtils.getPrintTimeMinPart(printTime * (1 - fl));
									sb.append(leftTime_min);
									sb.append("min");
									
									String leftTime_sec = UiUtils.getPrintTimeSecPart(printTime * (1 - fl));
									sb.append(leftTime_sec);
									sb.append("sec");
								}
								sb.append("]");
								
								tvPrint.setText(sb.toString());
								pbPrint.setMax(num2);
								pbPrint.setProgress(num1);
								// fl at 1 or above ends the print: polling stops, state resets and
								// the dialog closes. A total of 0 makes fl Infinity or NaN,
								// neither of which is below 1.0f, so such a reply also takes the
								// finished branch.
								if (fl < 1.0f) { // 打印中
									mClient.resetTimeCount(15);
								} else { // 打印完成
									stopGetPrintProTask();
									resetToNoPrintState(); // 设置无打印状态
									UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_print_done); // toast
									if (mShowPrintBtnsDialog != null && mShowPrintBtnsDialog.isShowing()) {
										mShowPrintBtnsDialog.dismiss(); // 影藏打印按钮
									}
								}
							} catch (Exception e) {}
						} else if (txt.contains("BEGPRGSD_NOT_PRINTINGENDPRG")) { // 停止成功
							UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_print_stop_succ);
							resetToNoPrintState(); // 设置无打印状态
						} else if (txt.contains("TIMEOUT")) {
							stopGetPrintProTask();
						}
					}
				});
			}
		});
	}

	/**
	 * A task already running is left alone, so repeated calls schedule it once; isPauseTimer is
	 * cleared either way. The first tick comes after 500 ms and then every 5000 ms.
	 */
	private void startGetPrintProTask() {
		isPauseTimer = false;
		if (mPrintProTask == null) {
			mPrintProTask = new GetPrintProgressTask();
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(mPrintProTask, 500, 5000);
		}
	}

	/**
	 * Cancelling the Timer drops the poll task scheduled on it; both fields go null so the next
	 * start builds fresh ones. The client's timeout tasks stop and isPauseTimer is set even when
	 * no task was running.
	 */
	private void stopGetPrintProTask() {
		if (mPrintProTask != null && mTimer != null) {
			mTimer.cancel();
			mPrintProTask = null;
			mTimer = null;
		}
		mClient.stopTimeoutTask();
		isPauseTimer = true;
		mClient.destroyTimeoutCountTask();
	}

	/**
	 * User prints are read from the cache directory as the print name plus .txt; other prints come
	 * from assets, with the name passed through UiUtils.exChangeLow2Upper first.
	 */
	private void loadPrintModelInfo() {
		InputStream is = null;
		try {
			int txtLen = 0;
			if (mClient.mIsPrinting || mClient.mIsPauseing) {
				if (mClient.mIsPrintUser) {
					File path = FileUtils.getCacheDir();
					File file = new File(path, mClient.mPrintName + ".txt");
					is = new FileInputStream(file);
				} else { // 发送--服务器--的文件
					is = getResources().getAssets().open(
					        UiUtils.exChangeLow2Upper(mClient.mPrintName) + ".txt");
				}
			}
			// The whole file is read and the stream closed, and txtLen is the text's length. Any
			// failure in opening, reading or parsing, including having no stream when neither
			// printing nor pausing, lands in the catch with fallback values.
			String txt = FileUtils.readText(is);
			txtLen = txt.length();
			// Example:
			// "real_rootname:R1;real_fullname:Cat;length:12;width:30;height:40;printtime:3600"
			// gives R1, Cat, 12, 30, 40 and 3600. A missing end key makes indexOf return -1, so
			// substring throws and the fallback applies.
			mPrintRootName = txt.substring(txt.indexOf("real_rootname:") + 14, txt.indexOf(";real_fullname"));
			mPrintFullName = txt.substring(txt.indexOf("real_fullname:") + 14, txt.indexOf(";length"));
			mPrintWidth = txt.substring(txt.indexOf("width:") + 6, txt.indexOf(";height"));
			mPrintHeight = txt.substring(txt.indexOf("height:") + 7, txt.indexOf(";printtime"));
			mPrintLength = txt.substring(txt.indexOf("length:") + 7, txt.indexOf(";width"));
			// Header fields are cut out of the text by their fixed key order: real_rootname,
			// real_fullname, length, width, height, printtime. Each start offset is its key's
			// length, e.g. "real_rootname:" is 14 characters and "printtime:" is 10. The printtime
			// value runs up to txtLen, the end of the text.
			mPrintPrintTime = txt.substring(txt.indexOf("printtime:") + 10, txtLen);
		} catch (Exception e) {
			// Fallback: root WSTK, the client's print name as the full name, and the string "null"
			// for the rest, which setThePrintProgress checks.
			mPrintRootName = "WSTK";
			mPrintFullName = mClient.mPrintName;
			mPrintWidth = "null";
			mPrintHeight = "null";
			mPrintLength = "null";
			mPrintPrintTime = "null";
		}
	}

	/**
	 * Status and navigation bar colours can only be set from Lollipop on; older versions keep the
	 * theme's bars.
	 */
	@SuppressLint("NewApi")
	private void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(0xf05ac1f3);
			window.setNavigationBarColor(0xf05ac1f3);
		}
	}

	/**
	 * The title is blanked so only the custom buttons show; btnConnect and btnSetting found here
	 * are wired in initPopupWindow, which must run after this.
	 */
	private void initToolBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		btnConnect = (Button) toolbar.findViewById(R.id.btn_connect);
		btnSetting = (Button) toolbar.findViewById(R.id.btn_setting);
		setSupportActionBar(toolbar);
	}

	/**
	 * Sizes derive from screen width. Example at 1080 px: the pager is 938 by 547, with padding
	 * left 50, top 136, right 129 and bottom 85, and a left margin of (int)(540 - 438.23) = 101.
	 */
	private void initViewPager() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vpShow.getLayoutParams();
		params.width = (int) (mScreenWidth * 0.8689);
		params.height = (int) (params.width * 0.584);

		int left = (int) (params.width * 0.054);
		int right = (int) (params.width * 0.138);
		int top = (int) (params.height * 0.25);
		int bottom = (int) (params.height * 0.156);
		int marginLeft = (int) (mScreenWidth / 2 - params.width * 0.4672);
		vpShow.setPadding(left, top, right, bottom);
		params.setMargins(marginLeft, 0, 0, 0);
		vpShow.setLayoutParams(params);
		RelativeLayout.LayoutParams tvSSIDParams = (RelativeLayout.LayoutParams) tvSSID.getLayoutParams();
		// The SSID label's top margin centres its params height on 0.124 of the pager height; with
		// a height of 40 that is (int)(67.83 - 20) = 47.
		tvSSIDParams.setMargins(0, (int) (params.height * 0.124 - tvSSIDParams.height / 2.0), 0, 0);
		tvSSID.setLayoutParams(tvSSIDParams);
		vpShow.setAdapter(new MainViewPagerAdapter(mListImages));
		RelativeLayout.LayoutParams ivConnPhoneParams = (RelativeLayout.LayoutParams) ivConnPhone.getLayoutParams();
		// The phone icon is square at 0.201724 of the pager height, 110 px in the example; its
		// left margin is the screen width minus half the space outside 0.876 of the pager width,
		// (int)(1080 - 129.16) = 950.
		ivConnPhoneParams.height = (int) (params.height * 0.201724);
		ivConnPhoneParams.width = ivConnPhoneParams.height;
		ivConnPhoneParams.setMargins(
		        (int) (mScreenWidth - (mScreenWidth - 0.876 * params.width) / 2),
		        0, 0, 0);
		ivConnPhone.setLayoutParams(ivConnPhoneParams);
		// Auto paging stops on touch down and restarts on up or cancel; returning false leaves the
		// swipe itself to the ViewPager.
		final AutoChangePicRunnable autoRunTask = new AutoChangePicRunnable(vpShow);
		autoRunTask.start();
		vpShow.setOnTouchListener(new OnTouchListener() {
			private int endX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isAccessNet = true;
						startX = (int) event.getRawX();
						autoRunTask.stop();
						break;
					case MotionEvent.ACTION_MOVE:
						endX = (int) event.getRawX();
						if (Math.abs(endX - startX) < 5) {
							isAccessNet = true;
						} else {
							isAccessNet = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (isAccessNet) {
							clickAccessHomeNet();
							isAccessNet = false;
						}
						autoRunTask.start();
						break;
					case MotionEvent.ACTION_CANCEL:
						isAccessNet = false;
						autoRunTask.start();
						break;
				}
				return false;
			}
		});
	}

	private void clickAccessHomeNet() {
		showAccessOutNetDialog();
	}

	/**
	 * Built once. Confirm closes the dialog and opens a fixed web address through ACTION_VIEW;
	 * outside touches do not close it, while the cancel button does.
	 */
	private void showAccessOutNetDialog() {
		if (mAccessOutNetDialog == null) {
			View layout = View.inflate(this, R.layout.dialog_access_out_net, null);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
			Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
			mAccessOutNetDialog = new Dialog(this, R.style.Custom_Dialog_Theme);
			mAccessOutNetDialog.setCanceledOnTouchOutside(false);
			mAccessOutNetDialog.setContentView(layout);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAccessOutNetDialog != null && mAccessOutNetDialog.isShowing()) {
						mAccessOutNetDialog.dismiss();
					}
				}
			});
			btnLogout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAccessOutNetDialog != null && mAccessOutNetDialog.isShowing()) {
						mAccessOutNetDialog.dismiss();
					}
					Uri uri = Uri.parse("http://www.vendor-home.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}
		mAccessOutNetDialog.show();
	}

	/**
	 * Each entry is a third of the screen wide and 0.3046875 of that tall: at 1080 px, 359 by 109.
	 * The cast requires a LinearLayout parent.
	 */
	private void setPopupBtnsSize(View view) {
		LinearLayout.LayoutParams conParams = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
		conParams.width = (int) (mScreenWidth * 0.333);
		conParams.height = (int) (0.3046875 * conParams.width);
		view.setLayoutParams(conParams);
	}

	/**
	 * The popup contents are inflated once here, while PopupWindow objects are made fresh on each
	 * show. Labels follow the isChinese preference, default true, which switchLanguage writes, not
	 * the device locale.
	 */
	private void initPopupWindow() {
		// 连接设备
		connView = View.inflate(getApplicationContext(), R.layout.item_popup_connect, null);
		Button btnConn = (Button) connView.findViewById(R.id.btn_conn);
		Button btnDisConn = (Button) connView.findViewById(R.id.btn_disconn);
		setPopupBtnsSize(btnConn);
		setPopupBtnsSize(btnDisConn);

		// 设置
		settingView = View.inflate(getApplicationContext(), R.layout.item_popup_setting, null);
		TextView tv01 = (TextView) settingView.findViewById(R.id.tv_01);
		TextView tv02 = (TextView) settingView.findViewById(R.id.tv_02);
		TextView tv03 = (TextView) settingView.findViewById(R.id.tv_03);
		TextView tv04 = (TextView) settingView.findViewById(R.id.tv_04);
		TextView tv05 = (TextView) settingView.findViewById(R.id.tv_05);
		TextView tv06 = (TextView) settingView.findViewById(R.id.tv_06);
		TextView tv07 = (TextView) settingView.findViewById(R.id.tv_07);

		setPopupBtnsSize(tv01);
		setPopupBtnsSize(tv02);
		setPopupBtnsSize(tv03);
		setPopupBtnsSize(tv04);
		setPopupBtnsSize(tv05);
		setPopupBtnsSize(tv06);
		setPopupBtnsSize(tv07);

		if (SharfUtils.getBoolean(this, "isChinese", true)) {
			btnConn.setText(mArrayConnectCn[0]);
			btnDisConn.setText(mArrayConnectCn[1]);
			tv01.setText(mArraySettingCn[0]);
			tv02.setText(mArraySettingCn[1]);
			tv03.setText(mArraySettingCn[2]);
			tv04.setText(mArraySettingCn[3]);
			tv05.setText(mArraySettingCn[4]);
			tv06.setText(mArraySettingCn[5]);
			tv07.setText(mArraySettingCn[6]);
		} else {
			btnConn.setText(mArrayConnectEn[0]);
			btnDisConn.setText(mArrayConnectEn[1]);
			tv01.setText(mArraySettingEn[0]);
			tv02.setText(mArraySettingEn[1]);
			tv03.setText(mArraySettingEn[2]);
			tv04.setText(mArraySettingEn[3]);
			tv05.setText(mArraySettingEn[4]);
			tv06.setText(mArraySettingEn[5]);
			tv07.setText(mArraySettingEn[6]);
		}
		btnConn.setOnClickListener(this);
		btnDisConn.setOnClickListener(this);

		tv01.setOnClickListener(this);
		tv02.setOnClickListener(this);
		tv03.setOnClickListener(this);
		tv04.setOnClickListener(this);
		tv05.setOnClickListener(this);
		tv06.setOnClickListener(this);
		tv07.setOnClickListener(this);

		btnConnect.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
	}

	/* 点击按钮的回事 */
	@Override
	public void onClick(View v) {
		// Settings entry tv_01 passes through the storage permission check before any theme
		// update, and tv_05 shows the guide only if isSupportShowGuide, default true, allows it.
		switch (v.getId()) {
			case R.id.btn_connect:
				showConnPopupWindow();
				break;
			case R.id.btn_setting:
				showSettingPopupWindow();
				break;
			case R.id.iv_conn_phone:
				showConnIconInfoDialog();
				break;
			case R.id.btn_conn:
				btnConnDevice();
				break;
			case R.id.btn_disconn:
				btnDisConnDevice();
				break;
			case R.id.tv_01:
				requestStoragePermission();
				break;
			case R.id.tv_02:
				btnLoadMaterial();
				break;
			case R.id.tv_03:
				enterSettingPager();
				break;
			case R.id.tv_04: // 呼出用户手册
				showPdfDialog();
				break;
			case R.id.tv_05:
				dismissPopupWindow(settingPopupWindow);
				if (SharfUtils.getBoolean(this, "isSupportShowGuide", true)) {
					showGuideView(); // 启用引导页
				} else {
					UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_guide_view_unsupport_error);
				}
				break;
			case R.id.tv_06: // 呼出语言切换框
				showChangeLanguageDialog();
				break;
			case R.id.tv_07:
				clearCache();
				break;
			default:
				break;
		}
	}

	/**
	 * From Android M, a missing read permission triggers a request for read and write together,
	 * answered in onRequestPermissionsResult, and the popup closes meanwhile. Below M the check is
	 * all: granted starts the update, otherwise a toast shows.
	 */
	private void requestStoragePermission() {
		// 获取读取SD卡外部存储的权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 对应的权限没有授予
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{
				        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        REQUEST_PERMISSION_STORAGE);
				dismissPopupWindow(settingPopupWindow);
			} else { // 权限被授予
				btnUpdataTheme(); // 执行更新主题的操作
			}
		} else {
			int result = PermissionChecker.checkSelfPermission(MainActivity.this,
				     Manifest.permission.READ_EXTERNAL_STORAGE);
			if (result == PackageManager.PERMISSION_GRANTED) {// 0代表已经授予
				btnUpdataTheme(); // 执行更新主题的操作
			} else {
				UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_sd_no_permission);
				dismissPopupWindow(settingPopupWindow);
			}
		}
	}

	/**
	 * Runs on the UI thread and acts only above Android O, so API 26 and lower do nothing; it asks
	 * for fine location with the location toast text as rationale.
	 */
	private void checkLocationPermission() {
		System.out.println("权限--》进入");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
					if (EasyPermissions.hasPermissions(MainActivity.this, perms)) {
						System.out.println("权限--》已经申请11");
					} else {
						System.out.println("权限--》现在申请");
						EasyPermissions.requestPermissions(MainActivity.this,
						        getString(R.string.toast_location_no_permission),
						        REQUEST_PERMISSION_LOCATION, perms);
					}
				}
			}
		});
	}

	/**
	 * Both EasyPermissions callbacks only log for the location code.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == REQUEST_PERMISSION_LOCATION) {
			System.out.println("权限--》已经申请222");
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (requestCode == REQUEST_PERMISSION_LOCATION) {
			System.out.println("权限--》拒绝申请");
		}
	}

	/**
	 * Above Android O without coarse location it requests that permission and shows a toast, and
	 * no connect starts; onRequestPermissionsResult has a case only for the storage code, so
	 * granting here does not connect by itself. In every other case it connects at once.
	 */
	private void requestLocationPermission() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // 对应的权限没有授予
				ActivityCompat.requestPermissions(MainActivity.this,
				        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
				UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_location_no_permission);
				System.out.println("请求权限： 11");
			} else { // 权限被授予
				btnConnDevice();
				System.out.println("请求权限： 22");
			}
		} else {
			System.out.println("请求权限： 33");
			btnConnDevice();
		}
	}

	/**
	 * Storage success needs both results granted, index 0 for read and 1 for write, in request
	 * order. On denial a toast shows only when the system would no longer show a rationale, as
	 * after a never ask again choice; a plain first denial shows nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	        @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE: // 回调函数的判断
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
				        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					/* 执行相应操作 */
					btnUpdataTheme();
				} else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
					        Manifest.permission.READ_EXTERNAL_STORAGE)) {
						UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_sd_no_permission);
						dismissPopupWindow(settingPopupWindow);
					}
				}
				break;
		}
	}

	/**
	 * Empties the cache directory, which also holds the .txt headers loadPrintModelInfo reads for
	 * user prints, clears the bitmap caches and the saved user themes, then rebuilds the grid, so
	 * only defaults remain, or nothing when isHaveDefault is false.
	 */
	private void clearCache() {
		File dir = FileUtils.getCacheDir();
		deleteAllFiles(dir);
		UiUtils.getBitmapUtils().clearDiskCache();
		UiUtils.getBitmapUtils().clearMemoryCache();
		UiUtils.getBitmapUtils().clearCache();
		SharfUtils.setUserTheme("");
		initIconListData();
		mGridViewAdapter.setmData(mListItemInfo);
		mGridViewAdapter.notifyDataSetChanged();
		UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_clear_cache_succ);
		dismissPopupWindow(settingPopupWindow);
	}

	/**
	 * Depth first: a directory's children go before the directory itself, since File.delete does
	 * not remove a non-empty one. The root itself stays. For a plain file the recursive call
	 * returns at once because listFiles gives null, and failed deletes are passed over.
	 */
	private void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {}
					}
				}
			}
		}
	}

	/**
	 * The window is 0.8 of the screen wide and half that tall, and each image's side is half the
	 * height minus 10 dp. At 1080 px that is 864 by 432, and 216 minus dip2Pix(10), e.g. 186 if
	 * that gives 30. The bottom image's height copies the top's width, which is the same value.
	 */
	private void showConnIconInfoDialog() {
		if (mConnIconInfolDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_conn_icon_info, null);
			ImageView ivTop = (ImageView) layout.findViewById(R.id.iv_conn_icon_info_top);
			ImageView ivBottom = (ImageView) layout.findViewById(R.id.iv_conn_icon_info_bottom);
			mConnIconInfolDialog = new Dialog(this, R.style.Load_Material_Dialog_Theme);
			mConnIconInfolDialog.setCanceledOnTouchOutside(true);
			mConnIconInfolDialog.setCancelable(true);
			mConnIconInfolDialog.setContentView(layout);
			Window win = mConnIconInfolDialog.getWindow();
			win.getDecorView().setPadding(0, 0, 0, 0);
			LayoutParams lp = win.getAttributes();
			lp.width = (int) (mScreenWidth * 0.8);
			lp.height = (int) (lp.width * 0.5f);
			win.setAttributes(lp);

			LinearLayout.LayoutParams ivTopLp = (android.widget.LinearLayout.LayoutParams) ivTop.getLayoutParams();
			ivTopLp.width = lp.height / 2 - UiUtils.dip2Pix(10);
			ivTopLp.height = ivTopLp.width;
			ivTop.setLayoutParams(ivTopLp);

			LinearLayout.LayoutParams ivBottomLp = (android.widget.LinearLayout.LayoutParams) ivBottom
			        .getLayoutParams();
			ivBottomLp.width = lp.height / 2 - UiUtils.dip2Pix(10);
			ivBottomLp.height = ivTopLp.width;
			ivBottom.setLayoutParams(ivBottomLp);
		}
		mConnIconInfolDialog.show();
	}

	/**
	 * A new LoadMaterialDialog is made on every call that passes cannotDoNextStep, replacing the
	 * one that dismissSelfPagerDialogs would close.
	 */
	private void btnLoadMaterial() {
		dismissPopupWindow(connPopupWindow);
		dismissPopupWindow(settingPopupWindow);
		if (cannotDoNextStep()) {
			return;
		}
		mLoadMaterialDialog = new LoadMaterialDialog(this, mClient);
		mLoadMaterialDialog.showLoadMaterialDialog();
	}

	/**
	 * Re-checks the caller's condition. Either button clears the flag, so it asks once until
	 * initData or an SD insert arms it again. Confirm goes straight to updataThemeDetail, without
	 * the cannotDoNextStep check of updataThemeAction.
	 */
	private void showNotifyUpdataThemeDialog() {
		if (mIsNeedNotifyUpdataTheme && mClient.mThreePointsState == Client.STATE_ON_LINE) {
			if (mNotifyUpdataThemeDialog == null) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_log_out, null);
				Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
				Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
				TextView title = (TextView) layout.findViewById(R.id.tv_log_out_title);
				title.setText(UiUtils.getString(R.string.dialog_choice_updata_title));
				btnCancel.setText(UiUtils.getString(R.string.dialog_cancel));
				btnLogout.setText(UiUtils.getString(R.string.dialog_choice_updata));
				mNotifyUpdataThemeDialog = new Dialog(this, R.style.Custom_Dialog_Theme);
				mNotifyUpdataThemeDialog.setCanceledOnTouchOutside(false);
				mNotifyUpdataThemeDialog.setCancelable(false);
				mNotifyUpdataThemeDialog.setContentView(layout);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mNotifyUpdataThemeDialog != null && mNotifyUpdataThemeDialog.isShowing()) {
							mNotifyUpdataThemeDialog.dismiss();
							mIsNeedNotifyUpdataTheme = false;
						}
					}
				});
				btnLogout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mNotifyUpdataThemeDialog != null && mNotifyUpdataThemeDialog.isShowing()) {
							mNotifyUpdataThemeDialog.dismiss();
							updataThemeDetail();
							mIsNeedNotifyUpdataTheme = false;
						}
					}
				});
			}
			mNotifyUpdataThemeDialog.show();
		}
	}

	/**
	 * Clears the prompt flag, since an update is now being started from the menu, then shows the
	 * inherited update dialog.
	 */
	private void btnUpdataTheme() {
		dismissPopupWindow(connPopupWindow);
		dismissPopupWindow(settingPopupWindow);
		mIsNeedNotifyUpdataTheme = false;
		showUpdataThemeDialog(this);
	}

	@Override
	public void updataThemeAction() {
		if (cannotDoNextStep()) {
			return;
		}
		updataThemeDetail();
	}

	/**
	 * Shows the query list, sends M45, then gives the decoder that dialog's text view; the reply
	 * handler runs later on the UI thread.
	 */
	private void updataThemeDetail() {
		Dialogs.showQueryList(this);
		sendM45QueryThemeList();
		mUserTheme.setTextView(Dialogs.getThemeTextView());
	}

	/**
	 * The M45 reply can arrive in several chunks, or in one. They are collected in sb until a chunk
	 * carrying ENDOFL arrives, and then the whole text is decoded once.
	 */
	private void sendM45QueryThemeList() {
		// Error markers are checked before anything is collected. A chunk holding both BEGOFL and
		// ENDOFL goes straight to the ENDOFL branch, so a one-chunk reply decodes at once after
		// resetStatus clears the decoder. Any exception thrown is printed and dropped.
		final StringBuffer sb = new StringBuffer();
		CommandInfo commandInfo = new CommandInfo("BEGOFL", "ENDOFL", "M45", true, false);
		mClient.setCommandInfo(commandInfo);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M45, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (txt.contains("BEGSLICARDFAILENDSLI")) {
								Dialogs.dismissQuerryGif();
								UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_updata_theme_error);
							} else if (txt.contains("TIMEOUT")) {
								Dialogs.dismissQuerryGif();
								UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_update_theme_timeout);
							} else if (txt.contains("BEGOFL") && !txt.contains("ENDOFL")) {
								sb.append(txt);
							} else if (txt.contains("ENDOFL")) {
								sb.append(txt);
								mUserTheme.resetStatus();
								mUserTheme.decodeUserTheme(sb.toString());
							} else {
								sb.append(txt);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * The device counts as not connected when the client is offline or mIsConnMiniToy is false.
	 */
	private void btnDisConnDevice() {
		dismissPopupWindow(connPopupWindow);
		dismissPopupWindow(settingPopupWindow);
		if (mClient.mThreePointsState == Client.STATE_OFF_LINE || !mClient.mIsConnMiniToy) {
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_device_not_conn);
		} else {
			sendM37DisconnDevice();
		}
	}

	/**
	 * Skipped when the socket state is STATE_CONNECT_FAILED. Otherwise socket change reports are
	 * switched off and M37 S0 H plus the device ID is sent, e.g. M37 S0 H42 for ID 42. Every reply
	 * marks the client offline, posts MSG_DISCONN_SUCC and closes the socket; the exact TIMEOUT
	 * text is the one branch that leaves mIsOutCon as it was.
	 */
	private void sendM37DisconnDevice() {
		if (mClient.mSocketState != Client.STATE_CONNECT_FAILED) {
			mInitiativeConnDevice.setNeedShowSocketChange(false);
			mInitiativeConnDevice.resetStartTime();
			mInitiativeConnDevice.mCustomProgress.showCustomProgress(UiUtils.getString(R.string.toast_disconning));
			mClient.mFlagLetIn = false;
			CommandInfo commandInfo = new CommandInfo("BEGCTL", "ENDCTL", "M37 S0 H" + mDeviceID, true, true);
			mClient.setCommandInfo(commandInfo);
			mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_DISCONN, new ISocketResponse() {
				@Override
				public void onSocketResponse(String txt) {
					LogUtil.v(TAG, "disconn:" + txt);
					if (txt.contains("BEGCTL1_DisConSucENDCTL")) {
						LogUtil.v(TAG, "disconn:成功");
						mClient.mThreePointsState = Client.STATE_OFF_LINE;
						mClient.mIsOutCon = false;
						mInitiativeConnDevice.sendMessageJudgeTime(InitiativeConnDevice.MSG_DISCONN_SUCC);
						mClient.close();
					} else if (txt.equals("TIMEOUT")) {
						mClient.mThreePointsState = Client.STATE_OFF_LINE;
						mInitiativeConnDevice.sendMessageJudgeTime(InitiativeConnDevice.MSG_DISCONN_SUCC);
						mClient.close();
					} else if (txt.contains("BEGCTL3_DisConFail_noENDCTL")) {
						mClient.mThreePointsState = Client.STATE_OFF_LINE;
						mInitiativeConnDevice.sendMessageJudgeTime(InitiativeConnDevice.MSG_DISCONN_SUCC);
						mClient.mIsOutCon = false;
						mClient.close();
					} else {
						mClient.mThreePointsState = Client.STATE_OFF_LINE;
						mClient.mIsOutCon = false;
						mInitiativeConnDevice.sendMessageJudgeTime(InitiativeConnDevice.MSG_DISCONN_SUCC);
						mClient.close();
					}
				}
			});
		}
	}

	private void btnConnDevice() {
		dismissPopupWindow(connPopupWindow);
		dismissPopupWindow(settingPopupWindow);
		mInitiativeConnDevice.initiativeConnectDevice();
	}

	private void enterSettingPager() {
		startActivity(new Intent(this, SettingActivity.class));
		dismissPopupWindow(settingPopupWindow);
	}

	/**
	 * A tap while the popup shows closes it; otherwise a new focusable PopupWindow is made each
	 * time. The transparent background, replacing the BitmapDrawable set first, lets outside
	 * touches dismiss it. It drops down from the toolbar at the screen width minus 90 dp, e.g.
	 * 1080 - 270 = 810 if 90 dp is 270 px.
	 */
	private void showSettingPopupWindow() {
		if (connPopupWindow != null && connPopupWindow.isShowing()) {
			dismissPopupWindow(connPopupWindow);
		}
		if (settingPopupWindow != null && settingPopupWindow.isShowing()) {
			dismissPopupWindow(settingPopupWindow);
		} else {
			settingPopupWindow = new PopupWindow(settingView,
			        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			settingPopupWindow.setOutsideTouchable(true);
			settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			settingPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			int dx = getWindowManager().getDefaultDisplay().getWidth() - ConvertUtils.dip2Pix(this, 90);
			settingPopupWindow.showAsDropDown(toolbar, dx, ConvertUtils.dip2Pix(this, 8));
			// The fade runs from 0.3 to 0.8 over 200 ms; with no fill after, the view is drawn
			// normally once it ends.
			AlphaAnimation aa = new AlphaAnimation(0.3f, 0.8f);
			aa.setDuration(200);
			settingView.startAnimation(aa);
		}
	}

	/**
	 * Same toggle as the settings popup, anchored 5 dp right and 8 dp below the toolbar, and
	 * fading from 0.3 to 1.0.
	 */
	private void showConnPopupWindow() {
		if (settingPopupWindow != null && settingPopupWindow.isShowing()) {
			dismissPopupWindow(settingPopupWindow);
		}
		if (connPopupWindow != null && connPopupWindow.isShowing()) {
			dismissPopupWindow(connPopupWindow);
		} else {
			connPopupWindow = new PopupWindow(connView,
			        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			connPopupWindow.setOutsideTouchable(true);
			connPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			connPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			connPopupWindow.showAsDropDown(toolbar, ConvertUtils.dip2Pix(this, 5), ConvertUtils.dip2Pix(this, 8));

			AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
			aa.setDuration(200);
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(aa);
			connView.startAnimation(set);
		}
	}

	/**
	 * Null and hidden windows are ignored.
	 */
	private void dismissPopupWindow(PopupWindow window) {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}

	/** socket的连接状态 */
	@Override
	public void socketConnStateChanged(final int state) {
		// socket改变成功之后的操作
		runOnUiThread(new Runnable() {
			// The client's socket state is handled on the UI thread; any result other than success
			// is drawn straight onto the connection icon.
			@Override
			public void run() {
				// Once the socket connects: if another device has control, the handler is
				// told to enter backup control; otherwise a fresh active connect starts.
				if (state == Client.STATE_CONNECT_SUCCESS) { // 连接成功
					LogUtil.v(TAG, "监听者：进入了" + "STATE_CONNECT_SUCCESS");
					if (mClient.mThreePointsState == Client.STATE_OUT_CONTROL) {
						mInitiativeConnDevice.mHandler.sendEmptyMessage(InitiativeConnDevice.MSG_OTHER_LET_OUT_CONTROL); // 对方让自己进入备控
						LogUtil.v(TAG, "监听者：进入了对方让自己进入备控");
					} else {
						LogUtil.v(TAG, "监听者：进入重新主动连接");
						mInitiativeConnDevice.initiativeConnectDevice();
					}
				} else {
					LogUtil.v(TAG, "监听者：进入了socket连接失败");
					setThreePointsColor(state);
				}
			}
		});
	}

	/**
	 * The connecting flag is set before the SSID refresh; while it is true,
	 * socketErrorDismissAllDialog stays quiet.
	 */
	@Override
	public void wifiConnStateChanged(boolean isMiniToy) {
		mInitiativeConnDevice.setConnDeviceing(true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSSID();
			}
		});
	}

	/**
	 * Creates the icon view on first use, so it works from initView and onDestroy alike.
	 */
	private void setThreePointsColor(int state) {
		if (threePointsView == null) {
			threePointsView = new ThreePointsView(ivConnPhone);
		}
		threePointsView.setSocketConnAnim(state);
	}

	/**
	 * Any other request code only reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Wi-Fi picker's result reopens the socket with the stored IP and port.
		if (requestCode == InitiativeConnDevice.CODE_RESULT_WIFI) {
			connSocket();
		}
	}

	/** 显示用户手册和视频的界面 */
	private void showPdfDialog() {
		// The dialog is built once. Its panel is a third of the screen height plus 100, 740 at
		// 1920 px, and each button is a third of the width less 40 dp, 320 at 1080 px if 40 dp is
		// 120. The toggle's image reflects isShowPdf when built, and each tap flips both. Outside
		// touches do not close it; the close button does.
		dismissPopupWindow(settingPopupWindow);

		if (mShowPdfDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_show_pdf, null);
			Button btnNotShow = (Button) layout.findViewById(R.id.btn_select_show_or_not);
			Button btnClose = (Button) layout.findViewById(R.id.btn_close_dialog);
			ImageButton ibStartShow = (ImageButton) layout.findViewById(R.id.ib_start_show_pdf);
			ImageButton ibVideo1 = (ImageButton) layout.findViewById(R.id.ib_start_show_video1);
			ImageButton ibVideo2 = (ImageButton) layout.findViewById(R.id.ib_start_show_video2);
			rlPdfBtnsView = (RelativeLayout) layout.findViewById(R.id.rl_pdf_btns); // 整个的RelativeLayout

			// 设置RelativeLayout的高度
			ViewGroup.LayoutParams rlParams = rlPdfBtnsView.getLayoutParams();
			rlParams.height = mScreenHeight / 3 + 100;
			rlPdfBtnsView.setLayoutParams(rlParams);

			// 设置ImageButton的大小
			int ibWidth = (mScreenWidth - UiUtils.dip2Pix(40)) / 3;
			ViewGroup.LayoutParams ib1 = ibStartShow.getLayoutParams();
			ib1.width = ibWidth;
			ib1.height = ibWidth;
			ibStartShow.setLayoutParams(ib1);

			ViewGroup.LayoutParams ib2 = ibVideo1.getLayoutParams();
			ib2.width = ibWidth;
			ib2.height = ibWidth;
			ibVideo1.setLayoutParams(ib2);

			ViewGroup.LayoutParams ib3 = ibVideo2.getLayoutParams();
			ib3.width = ibWidth;
			ib3.height = ibWidth;
			ibVideo2.setLayoutParams(ib3);

			if (SharfUtils.getBoolean(this, "isShowPdf", true)) { // 不显示
				btnNotShow.setBackground(UiUtils.getDrawable(R.drawable.btn_unshow_pdf));
			} else { // 显示
				btnNotShow.setBackground(UiUtils.getDrawable(R.drawable.btn_show_pdf));
			}

			mShowPdfDialog = new Dialog(MainActivity.this, R.style.Show_Pdf_Dialog_Theme);
			mShowPdfDialog.setCanceledOnTouchOutside(false);
			mShowPdfDialog.setContentView(layout);

			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mShowPdfDialog != null && mShowPdfDialog.isShowing()) {
						mShowPdfDialog.dismiss();
					}
				}
			});
			btnNotShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SharfUtils.getBoolean(MainActivity.this, "isShowPdf", true)) {
						btnNotShow.setBackground(UiUtils.getDrawable(R.drawable.btn_show_pdf));
						SharfUtils.setBoolean(MainActivity.this, "isShowPdf", false);
					} else {
						btnNotShow.setBackground(UiUtils.getDrawable(R.drawable.btn_unshow_pdf));
						SharfUtils.setBoolean(MainActivity.this, "isShowPdf", true);
					}
				}
			});
			ibStartShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, ShowPdfActivity.class));
				}
			});
			ibVideo1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, VideoActivity.class);
					intent.putExtra("VIDEO_NAME", "video_operate");
					startActivity(intent);
				}
			});
			ibVideo2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, VideoActivity.class);
					intent.putExtra("VIDEO_NAME", "video_unpack");
					startActivity(intent);
				}
			});
			Window win = mShowPdfDialog.getWindow();
			win.getDecorView().setPadding(0, 0, 0, 0);
			LayoutParams lp = win.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;
			win.setAttributes(lp);
		}
		rlPdfBtnsView.setVisibility(View.VISIBLE);
		mShowPdfDialog.show();
	}

	/**
	 * Built once; each show slides the language panel down from 1.5 parent heights above over 400
	 * ms.
	 */
	private void showChangeLanguageDialog() {
		dismissPopupWindow(settingPopupWindow);
		if (mChangeLanguageDialog == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_change_language, null);
			Button btnLanguageEn = (Button) layout.findViewById(R.id.btn_language_en);
			Button btnLanguageCn = (Button) layout.findViewById(R.id.btn_language_cn);
			Button btnLanguageCancel = (Button) layout.findViewById(R.id.btn_language_cancel);
			llLanguageView = (LinearLayout) layout.findViewById(R.id.ll_change_language_view);
			mChangeLanguageDialog = new Dialog(this, R.style.Change_Language_Dialog_Theme);
			mChangeLanguageDialog.setCanceledOnTouchOutside(true);
			mChangeLanguageDialog.setContentView(layout);

			btnLanguageEn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mChangeLanguageDialog != null && mChangeLanguageDialog.isShowing()) {
						mChangeLanguageDialog.dismiss();
						clickSwitchToEn();
					}
				}
			});
			btnLanguageCn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mChangeLanguageDialog != null && mChangeLanguageDialog.isShowing()) {
						mChangeLanguageDialog.dismiss();
						clickSwitchToCn();
					}
				}
			});
			btnLanguageCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mChangeLanguageDialog != null && mChangeLanguageDialog.isShowing()) {
						mChangeLanguageDialog.dismiss();
					}
				}
			});
		}
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		        0.0f, Animation.RELATIVE_TO_PARENT, -1.5f, Animation.RELATIVE_TO_PARENT, 0.0f);
		ta.setDuration(400);
		llLanguageView.startAnimation(ta);
		mChangeLanguageDialog.show();
	}

	/**
	 * Acts only when isChinese is true: it switches, finishes, and starts a new MainActivity so
	 * the labels built from the preference are rebuilt. It returns false when it switched and true
	 * when already English; the callers here ignore it.
	 */
	private boolean clickSwitchToEn() {
		boolean nextFlag = true;
		if (SharfUtils.getBoolean(this, "isChinese", true)) {
			switchLanguage("en");
			finish();
			Intent it = new Intent(MainActivity.this, MainActivity.class);
			startActivity(it);
			nextFlag = false;
		}
		return nextFlag;
	}

	/**
	 * Mirror of the English switch, acting only when isChinese is false.
	 */
	private boolean clickSwitchToCn() {
		boolean nextFlag = true;
		if (!SharfUtils.getBoolean(this, "isChinese", true)) {
			switchLanguage("cn");
			finish();
			Intent it = new Intent(MainActivity.this, MainActivity.class);
			startActivity(it);
			nextFlag = false;
		}
		return nextFlag;
	}

	/**
	 * Updates the app Resources configuration in place and saves isChinese; any value other than
	 * "en" selects simplified Chinese.
	 */
	private void switchLanguage(String language) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (language.equals("en")) {
			config.locale = Locale.ENGLISH;
			SharfUtils.setBoolean(this, "isChinese", false);
		} else {
			config.locale = Locale.SIMPLIFIED_CHINESE;
			SharfUtils.setBoolean(this, "isChinese", true);
		}
		resources.updateConfiguration(config, dm);
	}

	/** sd卡状态改变的监听者 */
	@Override
	public void sdCardStateChagned(final int state) {
		// Decides by mClient.mSdCardState, not by the state argument. Insertion re-arms the theme
		// prompt and calls sendM43QueryDefFileCount; removal and init failure close the query
		// animation and disarm the prompt. Other states do nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mClient.mSdCardState == Client.STATE_SD_OK) {
					UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_sdcard_insert);
					mIsNeedNotifyUpdataTheme = true;
					mInitiativeConnDevice.sendM43QueryDefFileCount();
				} else if (mClient.mSdCardState == Client.STATE_SD_REMOVE) {
					Dialogs.dismissQuerryGif();
					UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_sdcard_remove);
					mIsNeedNotifyUpdataTheme = false;
				} else if (mClient.mSdCardState == Client.STATE_SD_INIT_FAIL) {
					Dialogs.dismissQuerryGif();
					UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_updata_theme_error);
					mIsNeedNotifyUpdataTheme = false;
				}
			}
		});
	}

	/* SOCKET错误消息的监听者 */
	@Override
	public void socketErrorDismissAllDialog(int state) {
		// Reacts only when socket change reports are on, the state is offline and no connect is in
		// progress. It then closes the base and own dialogs, shows a toast, and turns reports off,
		// so later drops stay silent until initView arms them again.
		if (mInitiativeConnDevice.isNeedShowSocketChange() && state == Client.STATE_OFF_LINE && !mInitiativeConnDevice.isConnDeviceing()) {
			dismissBaseDialogs();
			dismissSelfPagerDialogs();
			UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_disconn_need_reopreate);
			mInitiativeConnDevice.setNeedShowSocketChange(false);
		}
	}

	/**
	 * Stops the progress poll and any load-material heating before closing this screen's own
	 * dialogs; the inherited ones close in dismissBaseDialogs.
	 */
	private void dismissSelfPagerDialogs() {
		// 停止加热以及打印启任务
		stopGetPrintProTask();
		if (mLoadMaterialDialog != null) {
			mLoadMaterialDialog.stopLoadMaterialHeatTask();
			UiUtils.dimissSingalDialog(mLoadMaterialDialog.mLoadMaterialDialog);
		}
		UiUtils.dimissSingalDialog(mShowPrintBtnsDialog); // 显示打印进度的框
		UiUtils.dimissSingalDialog(mEndPrintDialog);
		UiUtils.dimissSingalDialog(mNotifyUpdataThemeDialog);
	}

	/**
	 * Runs on the Timer's background thread every 5 s and sends M35 only while the client is in
	 * STATE_PRINT_PRINTING and polling is not stopped; setThePrintProgress moves its view work
	 * onto the UI thread.
	 */
	class GetPrintProgressTask extends TimerTask {
		@Override
		public void run() {
			if (mClient.mPrintState == Client.STATE_PRINT_PRINTING && !isPauseTimer) {
				setThePrintProgress();
			}
		}
	}
}
