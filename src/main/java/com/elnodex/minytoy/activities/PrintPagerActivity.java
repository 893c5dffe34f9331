/*
 * Shows one model, received in the Intent as a UserSubInfo under "printInfo", and drives a print
 * of it over the shared socket client mClient. Start runs low battery, then a platform check, then
 * a material check. clickStart then sends M62, and startToPrintReceiveProcess follows the device
 * replies. A Timer runs GetPrintProgressTask, which calls setThePrintProgress to poll M35 every
 * two seconds until the print reaches 100%. Pause, resume, stop and in-print filament loading each
 * send their own command. The job flags on mClient decide which buttons show, and each step writes
 * them back, so every handler here reads and changes the same shared state.
 */
package com.elnodex.minytoy.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.bean.UserSubInfo;
import com.elnodex.minytoy.commands.InitiativeConnDevice;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.LoadMaterialDialog;
import com.elnodex.minytoy.views.ThreePointsView;
import com.elnodex.minytoy.views.UpdateProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Print页
 */
public class PrintPagerActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Title text, set from the model's title at entry and replaced by the device's current job
	 * name in displayPicDepOnDiff.
	 */
	@ViewInject( R.id.tv_title_print_pager )
	private TextView tvTitile;

	@ViewInject( R.id.btn_start )
	private Button btnStart;

	@ViewInject( R.id.btn_pause )
	private Button btnPause;

	@ViewInject( R.id.btn_resume )
	private Button btnResume;

	@ViewInject( R.id.btn_stop )
	private Button btnStop;

	@ViewInject( R.id.btn_check_print_file )
	private Button btnCheckFile;

	@ViewInject( R.id.tv_bottom_01 )
	private TextView tvBottom01;

	@ViewInject( R.id.tv_bottom_02 )
	private TextView tvBottom02;

	@ViewInject( R.id.tv_bottom_03 )
	private TextView tvBottom03;

	@ViewInject( R.id.tv_bottom_04 )
	private TextView tvBottom04;

	@ViewInject( R.id.tv_bottom_05 )
	private TextView tvBottom05;

	@ViewInject( R.id.tv_conn_state )
	private TextView tvConnState;

	@ViewInject( R.id.iv_rocket )
	private ImageView ivRocket;
	/**
	 * Layout params of the rocket, cached in startRocketAnim; setting leftMargin to 0 and
	 * reapplying them puts the rocket back at the start of the bar.
	 */
	private RelativeLayout.LayoutParams mRocketParams;
	/** 打印的进度TextView */
	@ViewInject( R.id.tv_print_progress )
	private TextView tvPrint;

	/** 底部布局控件 */
	@ViewInject( R.id.rl_print_progress )
	private RelativeLayout rlBottom;

	/** 底部各种控件的Size */
	private int tvSize;

	/** 进步条控件 */
	@ViewInject( R.id.pb_print_progress )
	private ProgressBar pbPrint;

	/** 整个按钮的LinearLayout */
	@ViewInject( R.id.ll_btns )
	private LinearLayout llBtns;

	/** 预览的图片 */
	@ViewInject( R.id.iv_print_pic )
	private ImageView ivPrintPic;

	/** 从Intent中传来的实体对象 */
	private UserSubInfo mData;

	/** 加载Bitmap的辅助类 */
	private BitmapUtils mBitmapUtils;

	/** Toolbar对象 */
	private Toolbar toolbar;

	/**
	 * True only while the material dialog's countdown should run; its worker thread loops while
	 * this is set, so clearing it ends that thread at its next check.
	 */
	private boolean mIsCheckMaterial;
	/**
	 * Same role as mIsCheckMaterial, but for the platform dialog and its countdown thread.
	 */
	private boolean mIsCheckPlatform;
	/**
	 * Decides whether Start opens the low battery dialog first. It is cleared only in initData;
	 * the receiver and getLowBatteryOver21 can only set it to true.
	 */
	private boolean isBatteryLow = false;
	
	/** 底部的动画显示控件 */
	private AnimationDrawable rocketAnim;
	/**
	 * Created on first registration and set back to null on unregistration, so
	 * registerBatteryReceiver and unregisterBatteryReceiver can be paired repeatedly.
	 */
	private BatteryReceiver mReceiver;

	/** 展示打印模型信息的布局控件 */
	private LinearLayout rlPrintBtnsView;
	/**
	 * Inner panel of the model info dialog; it is the view that slides in and out, while
	 * rlPrintBtnsView catches the touch that closes it.
	 */
	private LinearLayout llPrintBtnsView;
	private TextView tvRootName;
	private TextView tvFullName;
	private TextView tvLength;
	private TextView tvWidth;
	private TextView tvHeight;
	private TextView tvPrintTime;

	/** 加载耗材的控件 */
	private RelativeLayout rlWarmUpView;
	private RelativeLayout rlLoadFinishView;
	private LinearLayout llBtnsView;
	private RelativeLayout rlConfirmView;
	private LinearLayout llConfirmView;
	private TextView mLoadMaTempProgress;
	private Button btnLoadContinue;

	/** 底部进度条的 */
	private UpdateProgress mUpdateProgress;

	/** 展示打印模型信息的Dialog */
	private Dialog mShowModelInfoDialog;

	/** 第一次进入时得到的模型信息 */
	private String mFirstInRootName;
	/**
	 * The mFirstIn fields hold the model info parsed at entry for mData; on any parse failure they
	 * hold the text "null", with fallback names.
	 */
	private String mFirstInFullName;
	private String mFirstInWidth;
	private String mFirstInHeight;
	private String mFirstInLength;
	private String mFirstInPrintTime;
	
	/**
	 * The mPrint fields hold the info of the job on the device when one is printing or paused,
	 * otherwise the info of mData; setThePrintProgress reads the name and time from here.
	 */
	private String mPrintRootName;
	private String mPrintFullName;
	private String mPrintWidth;
	private String mPrintHeight;
	private String mPrintLength;
	private String mPrintPrintTime;

	/** 是否使用第一次进入时得到的模型信息. */
	private boolean mIsUseFirstInModelInfo = true;

	/** 检查耗材的Dialog */
	private Button btnCheckMaterialYes;
	/**
	 * Each dialog field is built on first use and then reused, so later calls only refresh its
	 * text and show it again.
	 */
	private Dialog mIsHaveMaterialDialog;
	private Dialog mIsHavePlatformDialog;
	private Button btnCheckPlatformYes;
	private LoadMaterialDialog mLoadMaterialDialog;

	/** 没有放好模型板的dialog提示 */
	private Dialog mPlsPutPlatformDialog;
	/**
	 * Measured rocket width, refreshed on every layout pass and handed to mUpdateProgress.
	 */
	private int mRocketWidth;
	private Dialog mLowBatteryDialog;
	private Dialog mEndPrintDialog;
	/** 打印中加载耗材的Dialog */
	private Dialog mPrintingLoadMaterialDialog;
	@ViewInject( R.id.btn_printing_load_filament )
	private Button btnPrintingLoadFilament;

	/**
	 * Connection helper built in initView; onClick, onActivityResult and the socket callbacks all
	 * go through it to reconnect.
	 */
	private InitiativeConnDevice mInitiativeConnDevice;
	/**
	 * Created together with mPrintProTask and cancelled and nulled with it, because a
	 * java.util.Timer cannot schedule anything once it has been cancelled.
	 */
	private Timer mTimer;
	/**
	 * When true, the polling task keeps running but skips its M35 request; onPause and
	 * stopGetPrintProTask set it, while onResume and startGetPrintProTask clear it.
	 */
	private boolean isPauseTimer = false;
	/**
	 * Created lazily by setThreePointsColor around tvConnState.
	 */
	ThreePointsView threePointsView;
	@ViewInject( R.id.ll_steps_tv )
	private LinearLayout llStepsTv;
	/**
	 * Log tag for the socket-state messages.
	 */
	private String TAG = "PRINT_PAGER";

	/**
	 * Runs the setup that initView depends on: initToolBar and initPrintingView read mData, and
	 * setThePrintProgress reads the model info parsed here.
	 */
	@Override
	protected void initData()
	{
		// Reset at each entry, so only the checks made from here on can mark the battery as low.
		isBatteryLow = false;
		// 获取传递来的数据实体类
		mData = (UserSubInfo)getIntent().getSerializableExtra( "printInfo" );
		// 生成一个加载Bitmap的辅助类
		mBitmapUtils = new BitmapUtils( this );
		// The same icon is shown while a preview image loads and if the load fails.
		mBitmapUtils.configDefaultLoadFailedImage( R.drawable.default_icon );
		mBitmapUtils.configDefaultLoadingImage( R.drawable.default_icon );

		// 加载第一次进入显示的模型信息
		loadFirstInModelInfo();
		// 加载现在打印的模型信息
		loadPrintModelInfo();

		// 注册监听电量的广播
		registerBatteryReceiver();
		// One-time battery reading at entry; later changes arrive through the receiver registered
		// just above.
		getLowBatteryOver21();
	}

	/**
	 * Sizes the bottom bar from the screen height. Example: for a height of 1920, the bar is 115
	 * px, the rocket is 80 px high (115 × 0.7 = 80.5) and 146 px wide (80 × 1.825 = 146).
	 */
	private void initBottomSize()
	{
		// 1.得到布局文件的LayoutParams
		ViewGroup.LayoutParams rlParams = rlBottom.getLayoutParams();
		// 2.底下进度条的高度为屏幕的0.06
		rlParams.height = (int)(mScreenHeight * 0.06);
		// Kept as the shared size for the bottom controls; it equals the bar height.
		tvSize = rlParams.height;
		rlBottom.setLayoutParams( rlParams );
		// 3.得到ImageView的布局参数
		RelativeLayout.LayoutParams ivRocketParams = (RelativeLayout.LayoutParams) ivRocket
				.getLayoutParams();
		// 4.火箭的高度为底部进度栏高度的0.7,长度为高度的1.825倍.
		ivRocketParams.height = (int)( rlParams.height * 0.7 );
		ivRocketParams.width = (int)( ivRocketParams.height * 1.825 );
		ivRocket.setLayoutParams( ivRocketParams );
		initBottomTextViewSize();
	}

	private void initBottomTextViewSize()
	{
	}

	/**
	 * setContentView must run before ViewUtils.inject, or the annotated fields stay unbound. The
	 * startRocketAnim listener uses mUpdateProgress, which is created further down; this works
	 * because that listener only fires after a layout pass.
	 */
	@Override
	protected void initView()
	{
		initStatusBar();
		setContentView( R.layout.activity_print_pager );
		// 绑定注解
		ViewUtils.inject( this );

		initToolBar();
		initButtons();

		// Starts the rocket frame animation before initBottomSize rescales the same ImageView.
		startRocketAnim();
		// 初始化底部各控件的高度
		initBottomSize();

		LinearLayout.LayoutParams ivpic = (android.widget.LinearLayout.LayoutParams) ivPrintPic
				.getLayoutParams();
		// The preview takes one third of the screen height less 150 px, at a 1.58 aspect. Example:
		// for a height of 1920 it is 590 px high and 932 px wide.
		ivpic.height = (mScreenHeight - 150) / 3;
		ivpic.width = (int)( ivpic.height * 1.58 );

		// The paddings are fractions of the preview size. For 932 × 590 they give a left of 54, a
		// right of 140, a top of 31 and a bottom of 29 px.
		int printPaddingLeft = (int)( ivpic.width * 0.05827 );
		int printPaddingRight = (int)( ivpic.width * 0.1503 );
		int printPaddingTop = (int)( ivpic.height * 0.0526 );
		int printPaddingBottom = (int)( ivpic.height * 0.0508 );

		// Places the image so the point 44.859% across its width sits at the screen's centre line.
		// Example: with a width of 1080 and an image of 932 px, the margin is 540 − 418 = 121 px.
		int leftMargin = (int)( mScreenWidth / 2.0 - ivpic.width * 0.44859 );

		// The top margin is 2% of the image width, which is 18 px for an image of 932 px.
		ivpic.setMargins( leftMargin, (int)(ivpic.width * 0.02),
				0, 0 );
		ivPrintPic.setPadding( printPaddingLeft, printPaddingTop,
				printPaddingRight, printPaddingBottom );
		ivPrintPic.setLayoutParams( ivpic );

		ivPrintPic.setOnClickListener( this );
		// The preview must be sized before initPrintingView picks the buttons and loads the
		// picture into it.
		initPrintingView();

		// The progress helper is created next from the rocket, the bar and the screen width; it
		// then moves the rocket as the bar fills. tvPrint stays hidden until setThePrintProgress
		// shows it.
		initBtnsSize();
		// 创建更新进度条的类对象
		mUpdateProgress = new UpdateProgress( this, ivRocket, pbPrint,
				mScreenWidth );
		tvPrint.setVisibility( View.GONE );

		// Only refreshThreePointsColor acts, recolouring the status dots; the other two callbacks
		// are left empty.
		mInitiativeConnDevice = new InitiativeConnDevice( mClient, this,
				mDeviceID, threePointsView,
				new InitiativeConnDevice.OnRefreshUi()
				{

					@Override
					public void refreshUiWithDefault()
					{
						// 这里不用
					}

					@Override
					public void refreshUiWithoutDefault()
					{
					}

					@Override
					public void refreshThreePointsColor(int threePoints)
					{
						setThreePointsColor( threePoints );
					}
				} );
		// Let the helper report socket changes; socketErrorDismissAllDialog clears this flag after
		// reacting once.
		mInitiativeConnDevice.setNeedShowSocketChange( true );
		mInitiativeConnDevice.setmIsSendBroadCast( true );
	}

	/**
	 * 处理各种按钮的size.
	 */
	private void initBtnsSize()
	{
		// 1.设置开始按钮的高度和外边距
		setBtnSize( btnStart );
		// All five action buttons in the column share one size rule, so they line up.
		setBtnSize( btnPause );
		setBtnSize( btnResume );
		setBtnSize( btnStop );
		setBtnSize( btnPrintingLoadFilament );

		// The check-file button sits in a FrameLayout and is a little wider. Example: on a screen
		// 1080 wide it is 648 × 169 px with a 16 px top margin.
		FrameLayout.LayoutParams checkParams = (android.widget.FrameLayout.LayoutParams)btnCheckFile
				.getLayoutParams();
		checkParams.width = (int)(mScreenWidth * 0.6f);
		checkParams.height = (int)(checkParams.width * 0.261);
		checkParams.setMargins( 0, (int)(checkParams.height * 0.1), 0, 0 );
		btnCheckFile.setLayoutParams( checkParams );
	}

	/**
	 * Sizes one button from the screen width. Example: on a screen 1080 wide it is 594 × 155 px
	 * with a 15 px top margin.
	 */
	private void setBtnSize(Button btn)
	{
		LinearLayout.LayoutParams startParams = (android.widget.LinearLayout.LayoutParams) btn
				.getLayoutParams();
		startParams.width = (int)(mScreenWidth * 0.55f);
		startParams.height = (int)(startParams.width * 0.261);
		startParams.setMargins( 0, (int)(startParams.height * 0.1), 0, 0 );
		// The left padding depends on the stored "isChinese" preference, which defaults to true.
		// For a 594 px button it is 37% (219 px) when the preference is true and 32% (190 px)
		// otherwise.
		if (SharfUtils.getBoolean( this, "isChinese", true ))
		{
			btn.setPadding( (int)(startParams.width * 0.37f),
					0, 0, 0 );
		}
		else
		{
			btn.setPadding( (int)(startParams.width * 0.32f),
					0, 0, 0 );
		}
		btn.setLayoutParams( startParams );
	}
	
	
	private void startRocketAnim()
	{
		// 设置为空需要先设置为0,否则会导致进入下一个页面的火箭会静止
		ivRocket.setBackgroundResource( 0 );
		// 启动火箭的动画
		ivRocket.setBackgroundResource( R.drawable.anim_rocket );
		// The cast requires anim_rocket to be an animation-list drawable; any other type throws a
		// ClassCastException here.
		rocketAnim = (AnimationDrawable) ivRocket
				.getBackground();
		rocketAnim.start();
		mRocketParams = (RelativeLayout.LayoutParams) ivRocket
				.getLayoutParams();
		// The listener is never removed, so the width is measured again and passed on after every
		// layout pass.
		ivRocket.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				mRocketWidth = ivRocket.getWidth();
				mUpdateProgress.setRocketWidth( mRocketWidth );
			}
		} );
	}

	/**
	 * Depends on rocketAnim, which startRocketAnim set during initView.
	 */
	private void stopRocketAnim()
	{
		rocketAnim.stop();
	}

	/**
	 * Each return to the foreground makes the model info dialog show the entry model again, until
	 * the check-file button switches it. It also redraws the dots from the client state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		initThreePointsView();
		mIsUseFirstInModelInfo = true;
	}

	/**
	 * Besides battery events, the same receiver gets the connection-success broadcast, which
	 * rebuilds the print view.
	 */
	private void registerBatteryReceiver()
	{
		if (mReceiver == null)
		{
			mReceiver = new BatteryReceiver();
		}
		// 注册广播
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_BATTERY_LOW );
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
		// soon as it is registered.
		filter.addAction( Intent.ACTION_BATTERY_CHANGED );
		filter.addAction( "com.elnodex.conn.success" );
		registerReceiver( mReceiver, filter );
	}

	/**
	 * Nulling the field makes a second call do nothing, instead of unregistering twice.
	 */
	private void unregisterBatteryReceiver()
	{
		if (mReceiver != null)
		{
			unregisterReceiver( mReceiver );
			mReceiver = null;
		}
	}

	/**
	 * 只有新版本才能这样处理电量
	 */
	@SuppressLint( "NewApi" )
	private void getLowBatteryOver21()
	{
		// BATTERY_PROPERTY_CAPACITY exists only from Lollipop on, so older devices rely on the
		// receiver alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bat = (BatteryManager) getSystemService(
					Context.BATTERY_SERVICE);
			int batteryLevel = bat
					.getIntProperty( BatteryManager.BATTERY_PROPERTY_CAPACITY );
			// Only readings from 1 to 19 count as low. For example, 15 sets the flag, while 20 and
			// 0 leave it unchanged.
			if (batteryLevel < 20 && batteryLevel > 0)
			{
				isBatteryLow = true;
			}
		}
	}

	/**
	 * 初始化状态栏和导航栏的颜色，大于5.0才进行处理
	 */
	@SuppressLint( "NewApi" )
	private void initStatusBar()
	{
		// The status bar and navigation bar colours can only be set from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = PrintPagerActivity.this.getWindow();
			window.setStatusBarColor( 0xf05ac1f3 );
			window.setNavigationBarColor( 0xf05ac1f3 );
		}
	}

	/**
	 * 设置按钮的点击事件
	 */
	private void initButtons()
	{
		// All these views route to the single onClick switch below.
		btnStart.setOnClickListener( this );
		btnPause.setOnClickListener( this );
		btnResume.setOnClickListener( this );
		btnStop.setOnClickListener( this );
		btnCheckFile.setOnClickListener( this );
		tvConnState.setOnClickListener( this );
		btnPrintingLoadFilament.setOnClickListener( this );
	}

	/**
	 * INVISIBLE rather than GONE keeps each view's space, so the layout does not jump when
	 * controls are hidden.
	 */
	private void setWidgetVis(boolean isshowbtns, boolean isshowchefil,
			boolean isshowpb)
	{
		// Button和底部Linearlayout控制显示隐藏问题
		if (isshowbtns)
		{
			llBtns.setVisibility( View.VISIBLE );
		}
		else
		{
			llBtns.setVisibility( View.INVISIBLE );
		}
		// Button和底部Linearlayout控制显示隐藏问题
		if (isshowchefil)
		{
			btnCheckFile.setVisibility( View.VISIBLE );
		}
		else
		{
			btnCheckFile.setVisibility( View.INVISIBLE );
		}
		// Button和底部Linearlayout控制显示隐藏问题
		if (isshowpb)
		{
			rlBottom.setVisibility( View.VISIBLE );
		}
		else
		{
			rlBottom.setVisibility( View.INVISIBLE );
			// Hiding the bar also rewinds the rocket and the progress to zero, so the next time it
			// is shown it starts empty.
			mRocketParams.leftMargin = 0;
			ivRocket.setLayoutParams( mRocketParams );
			pbPrint.setProgress( 0 );
		}
	}

	/**
	 * The arguments are, in order: start, pause, resume, stop and load filament. Focus follows the
	 * enabled state of each button.
	 */
	private void setBtnsEnabled(boolean startEnable, boolean pauseEnable,
			boolean resumeEnable, boolean stopEnable, boolean printingLoadEnable)
	{
		if (startEnable)
		{
			btnStart.setEnabled( true );
			btnStart.setFocusable( true );

		}
		else
		{
			btnStart.setEnabled( false );
			btnStart.setFocusable( false );
		}
		if (pauseEnable)
		{
			btnPause.setEnabled( true );
			btnPause.setFocusable( true );

		}
		else
		{
			btnPause.setEnabled( false );
			btnPause.setFocusable( false );
		}
		if (resumeEnable)
		{
			btnResume.setEnabled( true );
			btnResume.setFocusable( true );

		}
		else
		{
			btnResume.setEnabled( false );
			btnResume.setFocusable( false );
		}
		if (stopEnable)
		{
			btnStop.setEnabled( true );
			btnStop.setFocusable( true );

		}
		else
		{
			btnStop.setEnabled( false );
			btnStop.setFocusable( false );
		}
		if (printingLoadEnable)
		{
			btnPrintingLoadFilament.setEnabled( true );
			btnPrintingLoadFilament.setFocusable( true );

		}
		else
		{
			btnPrintingLoadFilament.setEnabled( false );
			btnPrintingLoadFilament.setFocusable( false );
		}
	}

	/**
	 * 在页面初始化和连接成功时进行（重要）
	 */
	private void initPrintingView()
	{
		// 此时有文件在打印
		if (mClient.mIsPrinting)
		{
			// The device's job name, passed through exChangeLow2Upper, is compared with this
			// model's real name. If they match, the job's controls are shown; if not, only the
			// check-file button is shown.
			if (UiUtils.exChangeLow2Upper( mClient.mPrintName )
					.equals( mData.getmRealName() ))
			{
				setPrintingButtonView( true );
			}
			else
			{
				setWidgetVis( false, true, false );
			}
			// Polling starts whether or not the job on the device is this model.
			startGetPrintProTask();
		}
		else if (mClient.mIsPauseing)
		{
			if (UiUtils.exChangeLow2Upper( mClient.mPrintName )
					.equals( mData.getmRealName() ))
			{
				setPauseingButtonView();
			}
			else
			{
				setWidgetVis( false, true, false );
			}
			startGetPrintProTask();
		}
		else
		{
			// 未打印时底部的progressbar不可见
			setWidgetVis( true, false, false );
			// 只有可开始按钮时（重要）
			setBtnsEnabled( true, false, false, false, false );
		}

		// 设置图片
		if (mData.isUser())
		{
			// Models titled "WSTK" get the default icon instead of a file image.
			if (mData.getmTitle().equals( "WSTK" ))
			{
				ivPrintPic.setImageResource( R.drawable.default_icon );
			}
			else
			{
				// User models load "<cacheDir>/<realName>.png".
				StringBuffer sb = new StringBuffer();
				sb.append( FileUtils.getCacheDir().getAbsolutePath() );
				sb.append( "/" );
				sb.append( mData.getmRealName() );
				sb.append( ".png" );
				mBitmapUtils.display( ivPrintPic, sb.toString() );
			}
		}
		else
		{
			// Bundled models load "<realName>.png" from the assets folder.
			mBitmapUtils.display( ivPrintPic,
					"assets/" + mData.getmRealName() + ".png" );
		}
	}

	/**
	 * A paused job allows only resume and stop.
	 */
	private void setPauseingButtonView()
	{
		setWidgetVis( true, false, true );
		setBtnsEnabled( false, false, true, true, false );
	}

	/**
	 * 初始化Toolbar,回退箭头.
	 */
	private void initToolBar()
	{
		// The title is cleared on the Toolbar itself because tvTitile shows it instead.
		toolbar = (Toolbar) findViewById( R.id.toolbar );
		// 设置样式为一个显示返回按钮的Toolbar
		toolbar.setTitle( "" );
		setSupportActionBar( toolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		// 设置的Toolbar标题
		tvTitile.setText( mData.getmTitle() );
		// The back arrow closes the page and leaves any print running on the device.
		toolbar.setNavigationOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		} );
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Start leads through a chain of dialogs: low battery if flagged, then the platform
			// check, then the material check, and finally clickStart.
			case R.id.btn_start:
				// 如果底部按钮循环闪烁，则不操作.mIsCheckMaterial和mIsCheckPlatform不同时进行
				if (!cannotDoNextStep())
				{
					tvPrint.setVisibility( View.GONE );
					llStepsTv.setVisibility( View.VISIBLE );
					if (isBatteryLow)
					{
						showLowBatteryDialog();
					}
					else
					{
						showIsHavePlatformDialog();
					}
				}
				break;
			case R.id.tv_conn_state:
				// 用户点击了连接
				clickConnStateTextView();
				break;
			case R.id.iv_print_pic:
				clickPrintImageShowModelInfo();
				break;
			case R.id.btn_pause:
				clickPause();
				break;
			case R.id.btn_printing_load_filament:
				clickPrintingLoadFilament();
				break;
			case R.id.btn_resume:
				clickResume();
				break;
			case R.id.btn_stop:
				showLogoutDialog();
				break;
			case R.id.btn_check_print_file:
				clickCheckPrintFileName();
				break;
			default:
				break;
		}
	}

	/**
	 * 打印中加载耗材.
	 */
	private void clickPrintingLoadFilament()
	{
		// 如果为socket没打通
		if (!mClient.mIsConnMiniToy)
		{
			// No socket connection: the same toast as below, asking to connect the device.
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.dialog_conn_device_title );
		}
		else
		{
			// 如果三个点不为绿色
			if (mClient.mThreePointsState != Client.STATE_ON_LINE)
			{
				// A socket is open but the device state is not on-line, so loading is refused.
				UiUtils.showToast( R.drawable.icon_toast_bad,
						R.string.dialog_conn_device_title );
			}
			else
			{
				// 弹出加载耗材的dialog
				showLoadMaterialDialog();
			}
		}
	}

	/**
	 * Polling is stopped first so no M35 request goes out during the load exchange. The dialog is
	 * only built here; the M615 reply handler shows it once extrusion starts. Until then the
	 * non-cancelable progress indicator covers the page.
	 */
	private void showLoadMaterialDialog()
	{
		stopGetPrintProTask();
		showCustomProgressNotCancel( this,
				UiUtils.getString( R.string.progress_printing_load_filament_waiting ) );
		// 获得布局文件，实例化控件
		if (mPrintingLoadMaterialDialog == null)
		{
			View layout = getLayoutInflater().inflate(
					R.layout.dialog_printing_load_material, null );
			rlWarmUpView = (RelativeLayout) layout
					.findViewById( R.id.rl_warm_up );
			rlLoadFinishView = (RelativeLayout) layout
					.findViewById( R.id.rl_load_finish );
			llConfirmView = (LinearLayout) layout
					.findViewById( R.id.ll_confirm_view );
			rlConfirmView = (RelativeLayout) layout
					.findViewById( R.id.rl_confirm );
			llBtnsView = (LinearLayout) layout.findViewById( R.id.ll_btns );
			// 加载进度的控件
			mLoadMaTempProgress = (TextView) layout
					.findViewById( R.id.tv_temp_progress );

			// 所有dialog中的按钮
			ImageButton btnWarmCancel = (ImageButton) layout
					.findViewById( R.id.ib_warm_up_cancel );
			Button btnLoadDone = (Button) layout
					.findViewById( R.id.btn_load_done );
			Button btnLoadCancel = (Button) layout
					.findViewById( R.id.btn_load_cancel );
			btnLoadContinue = (Button) layout
					.findViewById( R.id.btn_load_continue );
			Button btnLoadConfirmYes = (Button) layout
					.findViewById( R.id.btn_load_confirm_yes );
			Button btnLoadConfirmNo = (Button) layout
					.findViewById( R.id.btn_load_confirm_no );
			// 创建Dialog
			mPrintingLoadMaterialDialog = new Dialog( this,
					R.style.Load_Material_Dialog_Theme );
			// The dialog cannot be dismissed by touch or back, so it closes only through its own
			// buttons or a reply handler.
			mPrintingLoadMaterialDialog.setCanceledOnTouchOutside( false );
			mPrintingLoadMaterialDialog.setCancelable( false );
			mPrintingLoadMaterialDialog.setContentView( layout );

			// 加热耗材界面.
			btnWarmCancel.setOnClickListener( new View.OnClickListener()
			{
				// The warm-up cancel button is wired but does nothing.
				@Override
				public void onClick(View v)
				{
					// 不做任何处理
				}
			} );
			btnLoadCancel.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickLoadMaterialCancel();
				}
			} );
			// Done does not end the load; it slides up a confirm panel, and that panel's yes and
			// no buttons decide what happens next.
			btnLoadDone.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// 显示确认
					rlConfirmView.setVisibility( View.VISIBLE );
					rlConfirmView.setClickable( true );
					// 使用平移动画把整个confirmView显示出来
					// 平移动画参数（相对自己x轴初始左边距，x轴结束边距，y轴开始边距，y轴结束边距，各个方向）
					TranslateAnimation ta = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f );
					// 设置动画时间
					ta.setDuration( 800 );
					// 开启动画
					llConfirmView.startAnimation( ta );
				}
			} );
			btnLoadConfirmYes.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					clickLoadMaterialConfirmYes();
				}
			} );
			btnLoadConfirmNo.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickLoadMaterialConfirmNo();
				}
			} );
			btnLoadContinue.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickContinueLoadMaterial();
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mPrintingLoadMaterialDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			// The dialog is 80% of the screen width and 1.2 times as tall. Example: on a screen
			// 1080 wide it is 864 × 1036 px, and each button inside is 432 px wide.
			lp.width = (int)( mScreenWidth * 0.8f );
			lp.height = (int)( lp.width * 1.2f );
			win.setAttributes( lp );

			setPrintingLoadFilamentBtnSize( btnLoadDone,
					(int)(lp.width * 0.5 ) );
			setPrintingLoadFilamentBtnSize( btnLoadCancel,
					(int)(lp.width * 0.5) );
			setPrintingLoadFilamentBtnSize( btnLoadContinue,
					(int)(lp.width * 0.5) );

		}
		// Each opening resets the text and the panel visibility, because the dialog object is
		// reused.
		mLoadMaTempProgress
				.setText( UiUtils.getString( R.string.load_material_warm_progress ) );
		setLoadMaterialViewVis( false, true, false, false );
		// M615 asks the device to start loading; what happens next depends only on its replies.
		sendM615StartLoadFilament();
	}

	/**
	 * The button height is 30% of the width, and the top margin is 10% of that height. Example: a
	 * 432 px width gives a 129 px height and a 12 px margin.
	 */
	private void setPrintingLoadFilamentBtnSize(Button btn, int width)
	{
		LinearLayout.LayoutParams btnconnparams = (android.widget.LinearLayout.LayoutParams) btn
				.getLayoutParams();
		btnconnparams.width = width;
		btnconnparams.height = (int)(width * 0.3);
		btnconnparams.setMargins( 0, (int)(btnconnparams.height * 0.1),
				0, 0 );
		btn.setLayoutParams( btnconnparams );

	}

	private void clickContinueLoadMaterial()
	{
		sendM612ContinueLoadFilament();
	}

	/**
	 * 发送继续加载耗材命令M612.
	 */
	private void sendM612ContinueLoadFilament()
	{
		// M612 resumes the load. The reply checks run in order and the first match wins: ready
		// disables Continue, time-over and timeout enable it again, and an error closes the
		// dialog.
		CommandInfo commandInfo = new CommandInfo( "BEGPAS",
				"ENDPAS", "M612", true, true );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINTING_LOAD_SEND_M612, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if (txt.contains( "BEGPASEREADYENDPAS" ))
						{
							// The client's timeout count is restarted on a ready reply, so the
							// wait continues.
							mClient.resetTimeCount( TimeOut.PRINTING_LOAD_SEND_M612 );
							btnLoadContinue.setEnabled( false );
							btnLoadContinue
									.setTextColor( Color.GRAY );
						}
						else if (txt.contains( "BEGPASTIMEOVERENDPAS" ))
						{
							btnLoadContinue.setEnabled( true );
							btnLoadContinue
									.setTextColor( Color.WHITE );
						}
						else if (txt.contains( "TIMEOUT" ))
						{
							btnLoadContinue.setEnabled( true );
							btnLoadContinue
									.setTextColor( Color.WHITE );
							// 发送命令失败
							UiUtils.showToast( R.drawable.icon_toast_bad,
									R.string.toast_print_error );
						}
						else if (txt.contains( "BEGPASPASERRENDPAS" ))
						{
							// 出错：关闭Dialog，弹Toast
							dismissLoadMaterialDialog();

							UiUtils.showToast(
									R.drawable.icon_toast_bad,
									R.string.toast_printing_load_filament_error );
						}
					}
				} );

			}
		} );

	}

	/**
	 * Slides the confirm panel down out of view over 800 ms. Only once the slide ends does it stop
	 * taking clicks and the button row come back.
	 */
	private void clickLoadMaterialConfirmNo()
	{
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f );
		ta.setDuration( 800 );
		llConfirmView.startAnimation( ta );
		ta.setAnimationListener( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				rlConfirmView.setClickable( false );
				setLoadMaterialViewVis( false, true, false, false );
			}
		} );
	}

	/**
	 * Confirming yes goes through the same path as cancel: it shows the finish view and sends
	 * M613.
	 */
	private void clickLoadMaterialConfirmYes()
	{
		clickLoadMaterialCancel();
	}

	/**
	 * The reply handling decides when the load dialog appears: only the extrude reply shows it.
	 * Timeout and error replies close the progress indicator instead. mProgressNotCancel is the
	 * indicator opened in showLoadMaterialDialog.
	 */
	private void sendM615StartLoadFilament()
	{
		CommandInfo commandInfo = new CommandInfo( "BEGPAS",
				"ENDPAS", "M615", true, true );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINTING_LOAD_SEND_M615, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				System.out.println( "加载收到 =" + txt );
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if (txt.contains( "BEGPASEREADYENDPAS" ))
						{
							// A ready reply restarts the client's timeout count with 10.
							mClient.resetTimeCount( 10 );
						}
						else if (txt.contains( "BEGPASTIMEOVERENDPAS" ))
						{
							btnLoadContinue.setEnabled( true );
							btnLoadContinue
									.setTextColor( Color.WHITE );
						}
						else if (txt.contains( "TIMEOUT" ))
						{
							mProgressNotCancel.dismiss();
							btnLoadContinue.setEnabled( true );
							btnLoadContinue
									.setTextColor( Color.WHITE );
							// 发送命令失败
							UiUtils.showToast( R.drawable.icon_toast_bad,
									R.string.toast_print_error );
						}
						else if (txt.contains( "BEGPASEXTRUDENDPAS" ))
						{

							// 开始挤出：ProgressBar消失，弹出加载耗材的Dialog
							mProgressNotCancel.dismiss();
							// Continue starts disabled while extrusion runs; a time-over reply
							// from either M615 or M612 enables it again.
							btnLoadContinue.setEnabled( false );
							btnLoadContinue
									.setTextColor( Color.GRAY );
							if (mPrintingLoadMaterialDialog != null)
								mPrintingLoadMaterialDialog.show();

						}
						else if (txt.contains( "BEGPASPASERRENDPAS" ))
						{
							// 出错：关闭Dialog，弹Toast
							mProgressNotCancel.dismiss();
							dismissLoadMaterialDialog();

							UiUtils.showToast(
									R.drawable.icon_toast_bad,
									R.string.toast_printing_load_filament_error );
						}
					}
				} );

			}
		} );

	}

	/**
	 * 点击打印过程中加载耗材的取消按钮.
	 */
	private void clickLoadMaterialCancel()
	{

		// Shows only the finish view while M613 is sent; the dialog itself closes when the reply
		// arrives.
		setLoadMaterialViewVis( false, false, false, true );
		// 发送取消加载耗材的命令
		sendM613CancelLoadFilament();

	}

	/**
	 * 只要发送取消命令，就可以继续进行之前的命令
	 * 
	 */
	private void sendM613CancelLoadFilament()
	{
		// M613 ends the load. The resume reply closes the dialog and restarts polling, which
		// showLoadMaterialDialog had stopped. Timeout or error replies only close the dialog and
		// leave polling stopped.
		CommandInfo commandInfo = new CommandInfo( "BEGPAS",
				"ENDPAS", "M613", true, true );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINTING_LOAD_SEND_M613, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if (txt.contains( "BEGPASERESUMENDPAS" ))
						{
							dismissLoadMaterialDialog();

							startGetPrintProTask();

							UiUtils.showToast(
									R.drawable.icon_toast_bad,
									R.string.toast_printing_load_filament_continue_print );
						}
						else if (txt.contains( "TIMEOUT" ))
						{

							dismissLoadMaterialDialog();

							UiUtils.showToast( R.drawable.icon_toast_bad,
									R.string.toast_print_error );
						}
						else
						{
							if (txt.contains( "BEGPASPASERRENDPAS" ))
							{
								dismissLoadMaterialDialog();

								UiUtils.showToast(
										R.drawable.icon_toast_bad,
										R.string.toast_printing_load_filament_error );
							}
						}
					}
				} );

			}
		} );
	}

	/**
	 * Checks isShowing, so the reply handlers can call it whether or not the dialog is currently
	 * shown.
	 */
	private void dismissLoadMaterialDialog()
	{
		if (mPrintingLoadMaterialDialog != null
				&& mPrintingLoadMaterialDialog.isShowing())
		{
			mPrintingLoadMaterialDialog.dismiss();
		}
	}

	/**
	 * The four panels, in order, are warm-up, buttons, confirm and finish. Each call sets all
	 * four, so any panel not asked for is hidden.
	 */
	private void setLoadMaterialViewVis(boolean warmView, boolean btnsView,
			boolean confirmView, boolean finishView)
	{
		if (warmView)
		{
			rlWarmUpView.setVisibility( View.VISIBLE );
		}
		else
		{
			rlWarmUpView.setVisibility( View.INVISIBLE );
		}
		if (btnsView)
		{
			llBtnsView.setVisibility( View.VISIBLE );
		}
		else
		{
			llBtnsView.setVisibility( View.INVISIBLE );
		}
		if (confirmView)
		{
			rlConfirmView.setVisibility( View.VISIBLE );
		}
		else
		{
			rlConfirmView.setVisibility( View.INVISIBLE );
		}
		if (finishView)
		{
			rlLoadFinishView.setVisibility( View.VISIBLE );
		}
		else
		{
			rlLoadFinishView.setVisibility( View.INVISIBLE );
		}
	}

	/**
	 * 点击底部ConnState的部分
	 */
	private void clickConnStateTextView()
	{
		connSocket();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		// The Wi-Fi picker's result reopens the socket, whatever the result code.
		if (requestCode == InitiativeConnDevice.CODE_RESULT_WIFI)
		{
			connSocket();
		}
	}

	/**
	 * Reopens the socket with the stored IP and port, then runs the helper's device handshake.
	 */
	private void connSocket()
	{
		mClient.open( SharfUtils.getIp( this ), SharfUtils.getPort( this ) );
		mInitiativeConnDevice.initiativeConnectDevice();
	}

	/**
	 * 打印过程中点击结束的方法
	 */
	private void showLogoutDialog()
	{
		// Confirming stops the print only if this dialog was actually showing, which stops a
		// second tap from sending M0 twice.
		if (mEndPrintDialog == null)
		{
			// 获得布局文件，实例化控件
			View layoutView = getLayoutInflater().inflate(
					R.layout.dialog_log_out, null );
			Button btnCancel = (Button) layoutView
					.findViewById( R.id.btn_Log_cancle );
			Button btnLogout = (Button) layoutView
					.findViewById( R.id.btn_log_out );

			TextView title = (TextView) layoutView
					.findViewById( R.id.tv_log_out_title );
			title.setText( UiUtils.getString( R.string.dialog_if_end_print ) );
			btnLogout.setText( UiUtils.getString( R.string.dialog_if_end_print_yes ) );
			btnCancel.setText( UiUtils.getString( R.string.dialog_cancel ) );

			// 创建Dialog
			mEndPrintDialog = new Dialog( this, R.style.Custom_Dialog_Theme );
			mEndPrintDialog.setCanceledOnTouchOutside( false );
			mEndPrintDialog.setCancelable( false );
			mEndPrintDialog.setContentView( layoutView );

			// 取消结束本次打印
			btnCancel.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mEndPrintDialog != null && mEndPrintDialog.isShowing())
						mEndPrintDialog.dismiss();
				}
			} );
			// 发送结束本次打印的命令
			btnLogout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mEndPrintDialog != null && mEndPrintDialog.isShowing())
					{
						mEndPrintDialog.dismiss();
						clickStop();
					}
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mEndPrintDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			// The dialog is half the screen width and as tall as its content.
			lp.width = mScreenWidth / 2;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes( lp );
		}
		mEndPrintDialog.show();
	}

	/**
	 * 点击照片中间弹出模型信息
	 */
	private void clickPrintImageShowModelInfo()
	{
		showModelInfoDialog();
	}

	/**
	 * 展示模型信息的Dialog
	 */
	private void showModelInfoDialog()
	{
		// Both texts come from the fields parsed earlier, so the file is not read again. Until the
		// check-file button is pressed, the entry model's info is shown; after it, the current
		// job's.
		if (mShowModelInfoDialog == null)
		{
			// 获得布局文件，实例化控件
			View layout = getLayoutInflater().inflate(
					R.layout.dialog_print_mode_info, null );
			rlPrintBtnsView = (LinearLayout) layout
					.findViewById( R.id.rl_model_info );
			llPrintBtnsView = (LinearLayout) layout
					.findViewById( R.id.ll_model_info );

			tvRootName = (TextView) layout
					.findViewById( R.id.tv_model_info_root_name );
			tvFullName = (TextView) layout
					.findViewById( R.id.tv_model_info_full_name );
			tvLength = (TextView) layout
					.findViewById( R.id.tv_model_info_length );
			tvWidth = (TextView) layout
					.findViewById( R.id.tv_model_info_width );
			tvHeight = (TextView) layout
					.findViewById( R.id.tv_model_info_height );
			tvPrintTime = (TextView) layout
					.findViewById( R.id.tv_model_info_print_time );

			// Releasing a touch anywhere on the dialog slides the content down 110% of its height
			// over 400 ms, and only then dismisses it.
			rlPrintBtnsView.setOnTouchListener( new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_UP:
							if (mShowModelInfoDialog != null
									&& mShowModelInfoDialog.isShowing())
							{
								// 使用平移动画把模型信息隐藏
								// 平移动画参数（相对自己x轴初始左边距，x轴结束边距，y轴开始边距，y轴结束边距，各个方向）
								TranslateAnimation ta = new TranslateAnimation(
										Animation.RELATIVE_TO_SELF, 0.0f,
										Animation.RELATIVE_TO_SELF, 0.0f,
										Animation.RELATIVE_TO_SELF, 0.0f,
										Animation.RELATIVE_TO_SELF, 1.1f );
								// 设置动画时间
								ta.setDuration( 400 );
								// 开启动画
								llPrintBtnsView.startAnimation( ta );
								ta.setAnimationListener( new Animation.AnimationListener()
								{
									@Override
									public void onAnimationStart(
											Animation animation)
									{
									}

									@Override
									public void onAnimationRepeat(
											Animation animation)
									{
									}

									@Override
									public void onAnimationEnd(
											Animation animation)
									{
										mShowModelInfoDialog.dismiss();
									}
								} );
							}
							break;
						default:
							break;
					}
					// Returning true consumes every touch, so the dialog's content gets no clicks.
					return true;
				}
			} );
			// 创建Dialog
			mShowModelInfoDialog = new Dialog( this,
					R.style.Show_Pdf_Dialog_Theme );
			mShowModelInfoDialog.setCanceledOnTouchOutside( true );
			mShowModelInfoDialog.setCancelable( false );
			mShowModelInfoDialog.setContentView( layout );

			// -------------------设置窗口的大小---------------------
			Window win = mShowModelInfoDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			win.setAttributes( lp );
		}
		if (mIsUseFirstInModelInfo)
		{
			tvRootName.setText( "real_rootname:" + mFirstInRootName );
			tvFullName.setText( "real_fullname:" + mFirstInFullName );
			tvLength.setText( "length:" + mFirstInLength );
			tvWidth.setText( "width:" + mFirstInWidth );
			tvHeight.setText( "height:" + mFirstInHeight );
			tvPrintTime.setText( "printtime:"
					+ mFirstInPrintTime );
		}
		else
		{
			tvRootName.setText( "real_rootname:" + mPrintRootName );
			tvFullName.setText( "real_fullname:" + mPrintFullName );
			tvLength.setText( "length:" + mPrintLength );
			tvWidth.setText( "width:" + mPrintWidth );
			tvHeight.setText( "height:" + mPrintHeight );
			tvPrintTime.setText( "printtime:"
					+ mPrintPrintTime );
		}
		// Each opening slides the panel up from 110% below its place, mirroring the closing
		// animation.
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.0f );
		ta.setDuration( 400 );
		llPrintBtnsView.startAnimation( ta );
		mShowModelInfoDialog.show();
	}

	/**
	 * 打印中的按钮显示，用于开始打印后和准备过程中
	 */
	private void setPrintingButtonView(boolean isStartPrint)
	{
		// This is the generic printing layout: pause, stop and load filament enabled. clickStart
		// passes false, so it gets only this and then narrows the buttons itself.
		setWidgetVis( true, false, true );
		setBtnsEnabled( false, true, false, true, true );
		if (isStartPrint)
		{
			// While heating, only stop is allowed, and the client's response listener sends every
			// later reply to startToPrintReceiveProcess on the UI thread. That is how a job
			// started earlier keeps its progress after the page reopens.
			if (mClient.mPrintState == Client.STATE_PRINT_HEATING)
			{
				setBtnsEnabled( false, false, false, true, false );
				// The new listener replaces whatever listener was set before.
				mClient.resplistener = null;
				mClient.resplistener = new ISocketResponse()
				{
					@Override
					public void onSocketResponse(final String txt)
					{
						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								startToPrintReceiveProcess( txt );
							}
						} );
					}
				};
			}
			else if (mClient.mPrintState == Client.STATE_PRINT_LEVING)
			{
				// While levelling, only stop is allowed, and the status text shows the calibrating
				// message.
				setBtnsEnabled( false, false, false, true, false );
				tvPrint.setText( UiUtils.getString( R.string.print_state_caling ) );
			}
			else if (mClient.mPrintState == Client.STATE_PRINT_PRINTING)
			{
				// When the device is already printing, the page only needs to resume polling
				// progress.
				startGetPrintProTask();
			}
		}
	}

	/**
	 * Switches the page from the entry model to the job actually on the device: the matching
	 * controls, its picture and title, and its model info.
	 */
	private void clickCheckPrintFileName()
	{
		if (mClient.mIsPrinting)
		{
			setPrintingButtonView( true );
		}
		else if (mClient.mIsPauseing)
		{
			setPauseingButtonView();
		}
		// Must run after the buttons are set; mIsUseFirstInModelInfo is then cleared, so the info
		// dialog also shows the device's job.
		displayPicDepOnDiff();
		mIsUseFirstInModelInfo = false;
	}

	/**
	 * 根据当前正在打印的模型显示图片和标题.
	 */
	private void displayPicDepOnDiff()
	{
		// 设置图片
		if (mClient.mIsPrintUser)
		{
			// The job name is used as stored here, while the asset branch below passes it through
			// exChangeLow2Upper first.
			if (mClient.mPrintName.equals( "WSTK" ))
			{
				ivPrintPic.setImageResource( R.drawable.default_icon );
				tvTitile.setText( mData.getmRealName() );
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				sb.append( FileUtils.getCacheDir().getAbsolutePath() );
				sb.append( "/" );
				sb.append( mClient.mPrintName );
				sb.append( ".png" );
				// An empty job name loads no picture, but the title is still set.
				if (!mClient.mPrintName.equals( "" ))
				{
					mBitmapUtils.display( ivPrintPic, sb.toString() );
				}
				tvTitile.setText( mPrintFullName );
			}
		}
		else
		{
			// Same empty-name guard for bundled models, whose pictures come from the assets
			// folder.
			if (!mClient.mPrintName.equals( "" ))
			{
				mBitmapUtils.display( ivPrintPic,
						"assets/"
								+ UiUtils.exChangeLow2Upper( mClient.mPrintName )
								+ ".png" );
			}
			tvTitile.setText( mPrintFullName );
		}
	}

	/**
	 * 程序一进入时候得到各种信息.
	 */
	private void loadFirstInModelInfo()
	{
		// Any exception in reading or cutting goes to the fallback values. That covers a missing
		// file, a missing key (indexOf gives −1 and substring throws) and a null name.
		int txtLen = 0;
		try
		{
			InputStream is;
			// 判断是user还是默认的,得到相应文件路径，并生成inputstream
			if (mData.isUser())
			{
				File path = FileUtils.getCacheDir();
				File file = new File( path, mData.getmRealName()
						+ ".txt" );
				is = new FileInputStream( file );
			}
			else
			{
				is = getResources().getAssets().open(
						mData.getmRealName() + ".txt" );
			}
			// 从inputstream得到相应信息: the whole file is read and the stream closed, and txtLen
			// marks the end of the printtime value.
			String str = FileUtils.readText( is );
			txtLen = str.length();
			// The expected text is
			// real_rootname:R;real_fullname:F;length:L;width:W;height:H;printtime:T. Each added
			// offset is its key's length: 14 for "real_rootname:", 6 for "width:", 7 for "height:"
			// and "length:", 10 for "printtime:".
			// 对字符串进行切割，得到想要的信息
			mFirstInRootName = str.substring(
					str.indexOf( "real_rootname:" ) + 14,
					str.indexOf( ";real_fullname" ) );

			mFirstInFullName = str.substring(
					str.indexOf( "real_fullname:" ) + 14,
					str.indexOf( ";length" ) );

			mFirstInWidth = str.substring( str.indexOf( "width:" ) + 6,
					str.indexOf( ";height" ) );
			mFirstInHeight = str.substring( str.indexOf( "height:" ) + 7,
					str.indexOf( ";printtime" ) );
			mFirstInLength = str.substring( str.indexOf( "length:" ) + 7,
					str.indexOf( ";width" ) );
			// printtime runs to the end of the text, so a trailing line break stays in the value;
			// setThePrintProgress strips \r and \n before parsing it. Example:
			// "real_rootname:A;real_fullname:Ab;length:10;width:20;height:30;printtime:3600" gives
			// A, Ab, 10, 20, 30 and 3600.
			mFirstInPrintTime = str.substring(
					str.indexOf( "printtime:" ) + 10, txtLen );

		} catch (Exception e)
		{
			// Fallback: rootname "WSTK", the model's title as full name, and the text "null" for
			// the sizes and time. The "null" time is what makes the progress text show null.
			mFirstInRootName = "WSTK";
			mFirstInFullName = mData.getmTitle();
			mFirstInWidth = "null";
			mFirstInHeight = "null";
			mFirstInLength = "null";
			mFirstInPrintTime = "null";
		}
	}

	/**
	 * 得到当前打印的模型信息.
	 */
	private void loadPrintModelInfo()
	{
		// Same format and cutting as loadFirstInModelInfo, but the file may come from the device's
		// job rather than from mData.
		int txtLen = 0;
		try
		{
			InputStream is;
			// When a job is printing or paused, its own file is read, with the job name passed
			// through exChangeLow2Upper. It comes from the cache for user jobs and from the assets
			// folder otherwise.
			if (mClient.mIsPrinting || mClient.mIsPauseing)
			{
				if (mClient.mIsPrintUser)
				{
					File path = FileUtils.getCacheDir();
					File file = new File(
							path,
							UiUtils.exChangeLow2Upper( mClient.mPrintName )
									+ ".txt" );
					is = new FileInputStream( file );
				}
				else
				{
					is = getResources()
							.getAssets()
							.open( UiUtils.exChangeLow2Upper( mClient.mPrintName )
									+ ".txt" );
				}
			}
			else
			{
				// user自带信息
				if (mData.isUser())
				{
					File path = FileUtils.getCacheDir();
					File file = new File( path, mData.getmRealName()
							+ ".txt" );
					is = new FileInputStream( file );
				}
				else
				{
					is = getResources().getAssets().open(
							mData.getmRealName() + ".txt" );
				}
			}
			// 从inputstream得到相应信息, the whole file, closing the stream
			String str = FileUtils.readText( is );
			txtLen = str.length();
			// 对字符串进行切割，得到想要的信息
			mPrintRootName = str.substring(
					str.indexOf( "real_rootname:" ) + 14,
					str.indexOf( ";real_fullname" ) );

			mPrintFullName = str.substring(
					str.indexOf( "real_fullname:" ) + 14,
					str.indexOf( ";length" ) );

			mPrintWidth = str.substring( str.indexOf( "width:" ) + 6,
					str.indexOf( ";height" ) );
			mPrintHeight = str.substring( str.indexOf( "height:" ) + 7,
					str.indexOf( ";printtime" ) );
			mPrintLength = str.substring( str.indexOf( "length:" ) + 7,
					str.indexOf( ";width" ) );
			mPrintPrintTime = str.substring(
					str.indexOf( "printtime:" ) + 10, txtLen );

		} catch (Exception e)
		{
			// On failure the full name falls back to the device's job name, and the other fields
			// to the same placeholders as at entry.
			mPrintRootName = "WSTK";
			mPrintFullName = mClient.mPrintName;
			mPrintWidth = "null";
			mPrintHeight = "null";
			mPrintLength = "null";
			mPrintPrintTime = "null";
		}
	}

	/**
	 * Polling is stopped and the local and client job state is cleared before M0 is sent, so no
	 * polling tick or old heating listener acts on the ending job. The final reply then resets the
	 * whole page.
	 */
	private void clickStop()
	{
		tvPrint.setText( UiUtils.getString( R.string.progress_print_stoping ) );
		// 关闭轮询的线程
		stopGetPrintProTask();
		showCustomProgressNotCancel( this,
				UiUtils.getString( R.string.toast_print_stoping ) );
		// 如果当前打印的跟这个传来的实体类不同 置回默认
		if (!mClient.mPrintName.equals( mData.getmRealName() ))
		{
			displayPicDepOnDiff();
		}
		setWidgetVis( true, false, false );

		// 设置未打印的状态，其余的状态置否
		mClient.mPrintState = Client.STATE_PRINT_NONE;
		mClient.mIsPrinting = false;
		mClient.mIsPauseing = false;
		mClient.mPrintName = "";

		// Removes the listener set during heating, so M0 replies reach only the callback below.
		mClient.resplistener = null;

		CommandInfo commandInfo = new CommandInfo(
				"BEGHOT", "ENDHOT", "M0", true,
				false );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINT_SEND_M0, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// The homing reply restarts the timeout with PRINT_SEND_M0, and the homed
						// reply restarts it with 10. Only the final stop reply resets the page and
						// ends the client's timeout task.
						if (txt.contains( "BEGHOMHOMINGENDHOM" ))
						{
							mClient.resetTimeCount( TimeOut.PRINT_SEND_M0 );
						}
						else if (txt.contains( "BEGHOMHOMEDENDHOM" ))
						{
							mClient.resetTimeCount( 10 );

						}
						else if (txt.contains( "TIMEOUT" ))
						{
							mProgressNotCancel.dismiss();
							UiUtils.showToast( R.drawable.icon_toast_bad,
									R.string.toast_print_error );

						}
						else if (txt.contains( "BEGPTRENDQPTENDPTR" ))
						{
							mProgressNotCancel.dismiss();
							UiUtils.showToast( R.drawable.icon_toast_ok,
									R.string.toast_print_stop_succ );

							// 设置停止打印后的底部进度条，各个button的显示
							resetToNoPrintState();

							mClient.destroyTimeoutCountTask();
						}
					}
				} );
			}
		} );
	}

	/**
	 * Brings the page and the client to the idle state: no job, only Start enabled, and the bar
	 * hidden and zeroed. Clearing the two check flags also ends any countdown thread still
	 * running.
	 */
	protected void resetToNoPrintState()
	{
		mIsCheckPlatform = false;
		mIsCheckMaterial = false;
		mUpdateProgress.setIsContinueLeving( false );
		// 设置底部的进度条的相关东西
		tvPrint.setText( "" );
		pbPrint.setProgress( 0 );
		// 设置未打印的状态，其余的状态置否
		mClient.mIsPauseing = false;
		mClient.mIsPrinting = false;
		mClient.mIsPrepareing = false;
		mClient.mPrintName = "";
		mClient.mPrintState = Client.STATE_PRINT_NONE;
		// 控制按钮的显示问题
		setWidgetVis( true, false, false );
		// 只有开始按钮可点
		setBtnsEnabled( true, false, false, false, false );
		// 关闭打印进度轮询任务
		stopGetPrintProTask();

	}

	/**
	 * Resume does not wait for a reply. M24 is sent with empty markers and an empty callback, and
	 * the client is marked as printing straight away.
	 */
	private void clickResume()
	{
		// 设置所有按钮不可以点
		setBtnsEnabled( false, false, false, false, false );
		// 设置底部的TextView的显示
		tvPrint.setText( UiUtils.getString( R.string.progress_print_resumeing ) );
		// 发送M24消息
		CommandInfo commandInfo = new CommandInfo( "", "", "M24",
				true, false );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINT_SEND_M24, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
			}
		} );

		mClient.mIsPauseing = false;
		mClient.mIsPrepareing = false;
		mClient.mIsPrinting = true;
		mClient.mPrintState = Client.STATE_PRINT_PRINTING;
		setBtnsEnabled( false, true, false, true, true );

		// Polling restarts right away, and only the M35 replies will show whether the job really
		// resumed.
		startGetPrintProTask();
	}

	/**
	 * Nulling the listener stops heating-phase replies from being handled during the pause
	 * exchange.
	 */
	private void clickPause()
	{
		setBtnsEnabled( false, false, false, false, false );
		stopGetPrintProTask();
		showCustomProgressNotCancel( this,
				UiUtils.getString( R.string.progress_print_pauseing ) );
		tvPrint.setText( UiUtils.getString( R.string.progress_print_pauseing ) );

		mClient.resplistener = null;
		// 发送请求暂停的命令的
		CommandInfo commandInfo = new CommandInfo(
				"BEGPAS", "ENDPAS", "M25",
				true, true );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINT_SEND_M25, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{

						// Both branches mark the job as paused. A paused reply allows only resume
						// and stop. Any other reply, timeout included, enables pause, resume, stop
						// and load, and clears the status text.
						if (txt.contains( "BEGPASPASUEDENDPAS" ))
						{
							mClient.mIsPauseing = true;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;

							// 只能继续 结束
							setBtnsEnabled( false, false, true, true, false );

							mProgressNotCancel.dismiss();
							tvPrint.setText( UiUtils.getString( R.string.progress_print_pause_done ) );
						}
						else
						{
							// 暂停命令无法发送, or any other reply than pause-done
							mClient.mIsPauseing = true;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;

							// 除开始外的按钮都可以点
							setBtnsEnabled( false, true, true, true, true );

							mProgressNotCancel.dismiss();
							tvPrint.setText( "" );
						}
					}
				} );
			}
		} );
	}

	/**
	 * Reuses the two-button layout of the stop dialog with other texts. Continue leads on to the
	 * platform check, while cancel simply closes the dialog.
	 */
	private void showLowBatteryDialog()
	{
		if (mLowBatteryDialog == null)
		{
			// 获得布局文件，实例化控件
			View layoutView = getLayoutInflater().inflate(
					R.layout.dialog_log_out, null );
			Button btnCancel = (Button) layoutView
					.findViewById( R.id.btn_Log_cancle );
			Button btnLogout = (Button) layoutView
					.findViewById( R.id.btn_log_out );

			TextView title = (TextView) layoutView
					.findViewById( R.id.tv_log_out_title );
			title.setText( UiUtils.getString( R.string.toast_low_battery_message ) );
			btnLogout.setText( UiUtils.getString( R.string.toast_low_battery_continue ) );
			btnCancel.setText( UiUtils.getString( R.string.dialog_cancel ) );

			// 创建Dialog
			mLowBatteryDialog = new Dialog( this, R.style.Custom_Dialog_Theme );
			mLowBatteryDialog.setCanceledOnTouchOutside( false );
			mLowBatteryDialog.setCancelable( false );
			mLowBatteryDialog.setContentView( layoutView );

			// ---------------------设置窗口的事件和点击事件---------------------
			btnCancel.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mLowBatteryDialog != null
							&& mLowBatteryDialog.isShowing())
						mLowBatteryDialog.dismiss();
				}
			} );
			btnLogout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mLowBatteryDialog != null
							&& mLowBatteryDialog.isShowing())
					{
						mLowBatteryDialog.dismiss();
						showIsHavePlatformDialog();
					}
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mLowBatteryDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes( lp );
		}
		mLowBatteryDialog.show();
	}

	/**
	 * Shows the material question with the bar visible. After about five seconds without an answer
	 * it confirms by itself.
	 */
	private void showIsHaveMaterialDialog()
	{
		// Stops the helper's levelling progress before asking about material.
		mUpdateProgress.setIsContinueLeving( false );
		// 更改弹框的显示
		mIsCheckMaterial = true;
		setWidgetVis( true, false, true );
		// Of the three choices, not loaded and go load both end the check without printing; loaded
		// and the timer both run clickStart.
		if (mIsHaveMaterialDialog == null)
		{
			// 获得布局文件，实例化控件
			View layoutView = getLayoutInflater().inflate(
					R.layout.dialog_three_btns, null );
			Button btnNo = (Button) layoutView
					.findViewById( R.id.btn_not_load );
			Button btnGoGetMaterial = (Button) layoutView
					.findViewById( R.id.btn_go_get_material );
			btnCheckMaterialYes = (Button) layoutView
					.findViewById( R.id.btn_had_load );

			TextView title = (TextView) layoutView
					.findViewById( R.id.tv_is_have_material );
			title.setText( UiUtils.getString( R.string.print_progress_is_have_material ) );
			btnCheckMaterialYes.setText( UiUtils.getString( R.string.print_progress_is_have_material_yes ) );
			btnNo.setText( UiUtils.getString( R.string.print_progress_is_have_material_no ) );

			// 创建Dialog
			mIsHaveMaterialDialog = new Dialog( this,
					R.style.Custom_Dialog_Theme );
			mIsHaveMaterialDialog.setCanceledOnTouchOutside( false );
			mIsHaveMaterialDialog.setCancelable( false );
			mIsHaveMaterialDialog.setContentView( layoutView );

			// ---------------------设置窗口的事件和点击事件---------------------
			btnNo.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mIsHaveMaterialDialog != null
							&& mIsHaveMaterialDialog.isShowing())
						mIsHaveMaterialDialog.dismiss();
					setWidgetVis( true, false, false );
					// 结束检查耗材
					mIsCheckMaterial = false;
				}
			} );
			// 去加载耗材
			btnGoGetMaterial.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 关闭检查耗材的Dialog
					if (mIsHaveMaterialDialog != null
							&& mIsHaveMaterialDialog.isShowing())
						mIsHaveMaterialDialog.dismiss();
					setWidgetVis( true, false, false );
					// Go load opens a new LoadMaterialDialog on the shared client each time;
					// dismissSelfPagerDialogs later stops that object's heat task.
					mIsCheckMaterial = false;
					// 去加载耗材的过程
					mLoadMaterialDialog = new LoadMaterialDialog(
							PrintPagerActivity.this, mClient );
					mLoadMaterialDialog.showLoadMaterialDialog();
				}
			} );
			btnCheckMaterialYes.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 关闭检查耗材的Dialog
					if (mIsHaveMaterialDialog != null
							&& mIsHaveMaterialDialog.isShowing())
						mIsHaveMaterialDialog.dismiss();
					// Tells the progress helper the material step is done before the print starts.
					mUpdateProgress.checkMaterialDone();
					// 结束检查耗材
					mIsCheckMaterial = false;
					clickStart();
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mIsHaveMaterialDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = (int)(mScreenWidth * 0.8);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes( lp );

		}
		// 创建一个进行5s倒数的线程
		new Thread( new Runnable()
		{
			// Countdown state shared between the worker thread, which decrements it, and the
			// posted UI runnables, which read it.
			int count = 5;

			@Override
			public void run()
			{
				// Each round posts a label update, sleeps one second and decrements. Labels run 5,
				// 4, 3, 2, 1; the round that posts with count at 0 auto-confirms, about five
				// seconds in. Any button clearing the flag ends the loop at the next check.
				while (true)
				{
					if (mIsCheckMaterial)
					{
						try
						{
							runOnUiThread( new Runnable()
							{
								@Override
								public void run()
								{
									btnCheckMaterialYes
											.setText( UiUtils.getString( R.string.print_progress_is_have_material_yes )
													+ "(" + count + ")" );
									// The check runs on the UI thread against the current count,
									// which the worker decrements after posting.
									if (count <= 0)
									{
										mIsCheckMaterial = false;
										// 关闭检查耗材的Dialog
										if (mIsHaveMaterialDialog != null
												&& mIsHaveMaterialDialog
														.isShowing())
											mIsHaveMaterialDialog.dismiss();
										mUpdateProgress.checkMaterialDone();
										clickStart();
									}
								}
							} );
							Thread.sleep( 1000 );
							count--;
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else // 检查结束时，退出该线程倒计时
					{
						break;
					}
				}
			}
		} ).start();

		mIsHaveMaterialDialog.show();
	}

	/**
	 * 展示关于检查模型板的Dialog
	 */
	private void showIsHavePlatformDialog()
	{
		// Resets the rocket, the bar and the text before the check, so an earlier run's progress
		// does not remain.
		mUpdateProgress.setIsContinueLeving( false );
		// 火箭回到起点
		mRocketParams.leftMargin = 0;
		pbPrint.setProgress( 0 );
		tvPrint.setText( "" );
		ivRocket.setLayoutParams( mRocketParams );
		// 更改弹框的显示
		mIsCheckPlatform = true;
		setWidgetVis( true, false, true );
		// Same countdown pattern as the material dialog: no dismisses it, while yes or the timer
		// moves on to the material check.
		if (mIsHavePlatformDialog == null)
		{
			// 获得布局文件，实例化控件
			View layoutView = getLayoutInflater().inflate(
					R.layout.dialog_log_out, null );
			Button btnNo = (Button) layoutView
					.findViewById( R.id.btn_Log_cancle );
			btnCheckPlatformYes = (Button) layoutView
					.findViewById( R.id.btn_log_out );

			TextView title = (TextView) layoutView
					.findViewById( R.id.tv_log_out_title );
			title.setText( UiUtils.getString( R.string.print_progress_is_have_platform ) );
			btnCheckPlatformYes
					.setText( UiUtils.getString( R.string.print_progress_is_have_platform_yes ) );
			btnNo.setText( UiUtils.getString( R.string.print_progress_is_have_platform_no ) );

			// 创建Dialog
			mIsHavePlatformDialog = new Dialog( this,
					R.style.Custom_Dialog_Theme );
			mIsHavePlatformDialog.setCanceledOnTouchOutside( false );
			mIsHavePlatformDialog.setCancelable( false );
			mIsHavePlatformDialog.setContentView( layoutView );

			// ---------------------设置窗口的事件和点击事件---------------------
			btnNo.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mIsHavePlatformDialog != null
							&& mIsHavePlatformDialog.isShowing())
						mIsHavePlatformDialog.dismiss();
					// 恢复显示情况
					setWidgetVis( true, false, false );
					// 结束检查模型板
					mIsCheckPlatform = false;
				}
			} );
			btnCheckPlatformYes.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 关闭检查模型板的Dialog
					if (mIsHavePlatformDialog != null
							&& mIsHavePlatformDialog.isShowing())
						mIsHavePlatformDialog.dismiss();
					// Tells the progress helper the platform step is done before the material
					// question.
					mUpdateProgress.checkPlatformDone();

					// 结束检查模型板
					mIsCheckPlatform = false;
					showIsHaveMaterialDialog();
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mIsHavePlatformDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = (int)(mScreenWidth * 0.8);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes( lp );

		}
		// 创建一个进行5s倒数的线程
		new Thread( new Runnable()
		{
			// Counts down five seconds exactly as the material dialog's thread does, and the round
			// that sees 0 auto-confirms.
			int count = 5;

			@Override
			public void run()
			{
				while (true)
				{
					if (mIsCheckPlatform)
					{
						try
						{
							runOnUiThread( new Runnable()
							{
								@Override
								public void run()
								{
									btnCheckPlatformYes
											.setText( UiUtils.getString( R.string.print_progress_is_have_platform_yes )
													+ "(" + count + ")" );
									if (count <= 0)
									{
										mIsCheckPlatform = false;
										// 关闭检查模型板的Dialog
										if (mIsHavePlatformDialog != null
												&& mIsHavePlatformDialog
														.isShowing())
											mIsHavePlatformDialog.dismiss();
										mUpdateProgress.checkPlatformDone();
										showIsHaveMaterialDialog();
									}
								}
							} );
							Thread.sleep( 1000 );
							count--;
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						break;
					}
				}
			}
		} ).start();

		mIsHavePlatformDialog.show();
	}

	/**
	 * Sends M62 to start the job. All later replies go to startToPrintReceiveProcess, which moves
	 * the page through heating, homing, levelling and printing.
	 */
	private void clickStart()
	{
		// 设置底部的TextView的显示
		tvPrint.setText( UiUtils.getString( R.string.print_state_waiting ) );
		// 改变按钮的显示
		setPrintingButtonView( false );
		// 设置按钮的可点击情况
		setBtnsEnabled( false, false, false, true, false );
		// 设置mClient.printName
		mClient.mPrintName = mData.getmRealName();
		// The job name and the user flag are stored on the client first, so later pages and the
		// reply handlers can find this job.
		mClient.mIsPrintUser = mData.isUser();
		// 发送M62命令
		CommandInfo commandInfo;
		// The job path is the name passed through exChangeUpper2Low plus ".gcode". User jobs get
		// "M62/" + name; bundled ones get "M62 /default/" + name.
		if (mData.isUser())
		{
			commandInfo = new CommandInfo(
					"BEGHOT",
					"ENDHOT",
					"M62/"
							+ UiUtils.exChangeUpper2Low( mData.getmRealName() )
							+ ".gcode", true, false );
		}
		else
		{
			commandInfo = new CommandInfo(
					"BEGHOT",
					"ENDHOT",
					"M62 /default/"
							+ UiUtils.exChangeUpper2Low( mData.getmRealName() )
							+ ".gcode", true, false );
		}

		// The client is marked as printing before the command goes out.
		mClient.mIsPrinting = true;

		mClient.setCommandInfo( commandInfo );
		// 5 is passed as this send's timeout value.
		mClient.sendCommandInfo( 5, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						startToPrintReceiveProcess( txt );
					}
				} );
			}
		} );
	}

	/**
	 * Shown when the platform is missing: resets the bar like the platform check does, and OK
	 * hides the bar again.
	 */
	private void showPlsPutPlatformDialog()
	{
		mUpdateProgress.setIsContinueLeving( false );
		// 火箭回到起点
		mRocketParams.leftMargin = 0;
		pbPrint.setProgress( 0 );
		tvPrint.setText( "" );
		ivRocket.setLayoutParams( mRocketParams );
		// 更改弹框的显示
		setWidgetVis( true, false, true );
		if (mPlsPutPlatformDialog == null)
		{
			// 获得布局文件，实例化控件
			View layoutView = getLayoutInflater().inflate(
					R.layout.dialog_one_btn, null );
			Button btnOK = (Button) layoutView.findViewById( R.id.btn_ok );
			// 创建Dialog
			mPlsPutPlatformDialog = new Dialog( this,
					R.style.Custom_Dialog_Theme );
			mPlsPutPlatformDialog.setCanceledOnTouchOutside( false );
			mPlsPutPlatformDialog.setCancelable( false );
			mPlsPutPlatformDialog.setContentView( layoutView );

			// ---------------------设置窗口的事件和点击事件---------------------
			btnOK.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mPlsPutPlatformDialog != null
							&& mPlsPutPlatformDialog.isShowing())
						mPlsPutPlatformDialog.dismiss();
					setWidgetVis( true, false, false );
				}
			} );

			// -------------------设置窗口的大小---------------------
			Window win = mPlsPutPlatformDialog.getWindow();
			win.getDecorView().setPadding( 0, 0, 0, 0 );
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = (int)(mScreenWidth * 0.8);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			win.setAttributes( lp );
		}
		mPlsPutPlatformDialog.show();
	}

	/**
	 * The markers are checked in order and the first match wins. TIMEOUT and every error reply
	 * reset to idle. Progress replies keep the job in preparing state and restart the client's
	 * timeout, with 15, 90 or 60. The printing reply hands over to polling.
	 */
	private void startToPrintReceiveProcess(String txt)
	{
		// A timeout toasts the print error and returns the page to idle.
		if (txt.contains( "TIMEOUT" ))
		{
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.toast_print_error );

			resetToNoPrintState();
		}
		else if (txt.contains( "BEGERRPFLOSTENDERR" ))
		{
			showPlsPutPlatformDialog();
			resetToNoPrintState();
		}
		else if (txt.contains( "BEGERRHEATUPENDERR" )
				|| txt.contains( "BEGERRHEATVOENDERR" ))
		{
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.toast_load_material_warm_up_error );
			resetToNoPrintState();
		}
		else if (txt.contains( "BEGPSFCARDFAILENDPSF" ))
		{
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.toast_updata_theme_error );
			resetToNoPrintState();
		}
		else if (txt.contains( "BEGPSFOPEN_FILE_FAILENDPSF" ))
		{
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.toast_print_open_file_fail );
			resetToNoPrintState();
		}
		else if (txt.contains( "BEGPSFPRINTINGENDPSF" ))
		{
			mClient.resetTimeCount( 15 );
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		}
		else if (txt.contains( "BEGHOT" )
				&& txt.contains( "ENDHOT" ))
		{
			// A heat report arrives wrapped in BEGHOT and ENDHOT, and it is checked after the
			// error markers so those are matched first.
			startGetHeatProgress( txt );
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		}
		else if (txt.contains( "BEGHOMHOMINGENDHOM" ))
		{
			// Homing starts the levelling progress on the helper and allows 90 for the next reply.
			mUpdateProgress.levingProgress();
			// 设置底部的TextView的显示
			tvPrint.setText( UiUtils.getString( R.string.print_state_caling ) );
			mClient.resetTimeCount( 90 );
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		}
		else if (txt.contains( "BEGHOMHOMEDENDHOM" ))
		{
			mClient.resetTimeCount( 60 );
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		}
		else if (txt.contains( "BEGLEVLEVELINGENDLEV" ))
		{
			tvPrint.setText( UiUtils.getString( R.string.print_state_caling ) );
			mClient.resetTimeCount( 60 );
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		}
		else if (txt.contains( "BEGPTRPRINTINGENDPTR" ))
		{
			tvPrint.setText( UiUtils.getString( R.string.print_state_caling ) );
			//现在要开始打印
			setBtnsEnabled( false, true, false, true, true );
			mClient.mIsPrepareing = false;
			mClient.mIsPauseing = false;
			mUpdateProgress.setIsContinueLeving( false );
			// Before polling starts, the helper's levelling run stops and its progress goes back
			// to zero.
			mUpdateProgress.backToZero();
			startGetPrintProTask();
		}
	}

	/**
	 * Example: "BEGHOT25.5/210ENDHOT" becomes "25.5/210", and heatingProgress gets 25 and 210,
	 * each truncated from a float. A reply without two parts, or with non-numbers, is ignored.
	 */
	private void startGetHeatProgress(String txt)
	{
		mClient.resetTimeCount( 15 );
		// 去掉BEGHOT和ENDHOT，得到以"/"分隔的加热信息
		String heat = txt.replace( "BEGHOT", "" ).replace(
				"ENDHOT", "" );
		try
		{
			String[] split = heat.split( "/" );
			mUpdateProgress.heatingProgress( (int)Float.parseFloat( split[0] ),
					(int)Float.parseFloat( split[1] ) );

		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * 发送M35命令并在底部进度条显示信息 当收到BEGPRG{Xd}/{Yp}ENDPRG返回；{n}为n%；
	 */
	protected void setThePrintProgress()
	{
		// Runs on the Timer thread, so view changes are posted to the UI thread. The steps text is
		// swapped for the progress text.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				llStepsTv.setVisibility( View.INVISIBLE );
				tvPrint.setVisibility( View.VISIBLE );
			}
		} );

		// Reply example: "BEGPRG120/480ENDPRG" with a printtime of "3600". That gives a ratio of
		// 0.25, 900 passed on as the elapsed time and 2700 as the remaining time, and the text
		// "[Name][..min..sec]25%[..min..sec]".
		CommandInfo commandInfo = new CommandInfo(
				"BEGPRG",
				"ENDPRG", "M35", true,
				false );
		mClient.setCommandInfo( commandInfo );
		mClient.sendCommandInfo( TimeOut.PRINT_SEND_M35, new ISocketResponse()
		{
			@Override
			public void onSocketResponse(final String txt)
			{
				System.out.println( "接收进度=" + txt );
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// 查询打印的进度，并处理按钮的显示问题; the not-printing marker goes to
						// its own branch
						if (txt.startsWith( "BEGPRG" )
								&& txt.endsWith( "ENDPRG" )
								&& !txt.contains( "BEGPRGSD_NOT_PRINTINGENDPRG" ))
						{
							// Strips the markers, leaving "current/total".
							String val = txt.replace(
									"BEGPRG", "" )
									.replace( "ENDPRG", "" );
							int useLeftTime = 0;
							System.out.println();
							try
							{
								String[] split = val.split( "/" );
								System.out.println( "split0=" + split[0]
										+ "split1=" + split[1] );
								// 显示进度
								mPrintPrintTime = mPrintPrintTime.replace( "\r",
										"" ).replace( "\n", "" );
								// A "null" time skips the parse, so no time is computed and each
								// time slot shows "null".
								if (!mPrintPrintTime.equals( "null" ))
								{

									// 未打印时使用第一次进入时得到的时间
									if (!mClient.mIsPrinting
											&& !mClient.mIsPauseing
											&& !mClient.mIsPrepareing)
									{
										// With no job active, the time comes from the entry model,
										// after removing the line breaks left from the file.
										mFirstInPrintTime = mFirstInPrintTime
												.replace( "\r", "" ).replace(
														"\n", "" );
										useLeftTime = Integer
												.parseInt( mFirstInPrintTime );
									}
									else
									{
										useLeftTime = Integer
												.parseInt( mPrintPrintTime );
									}

								}
								// Both values are parsed as longs. Any parse failure or missing
								// part throws, and the reply is dropped through the catch below.
								long cur = Long.parseLong( split[0] );
								long total = Long.parseLong( split[1] );
								// A total of 0 makes the ratio infinite, or NaN when the current
								// value is also 0. Such a ratio fails the temp < 1 test, so the
								// job is treated as finished.
								float temp = cur * 1.0f / total;
								StringBuffer sb = new StringBuffer();
								sb.append( "[" );
								// The name is chosen by the same idle test as the time: entry
								// model when idle, device job otherwise.
								if (!mClient.mIsPrinting
										&& !mClient.mIsPauseing
										&& !mClient.mIsPrepareing)
								{
									sb.append( mFirstInFullName );
								}
								else
								{
									sb.append( mPrintFullName );
								}
								sb.append( "]" );

								sb.append( "[" );
								if (mPrintPrintTime.equals( "null" ))
								{
									sb.append( "null" );
								}
								else
								{
									// UiUtils splits time × ratio into minute and second parts for
									// the elapsed slot, and the remaining slot uses 1 − ratio.
									String useTime_min = UiUtils
											.getPrintTimeMinPart( useLeftTime
													* temp );
									sb.append( useTime_min );
									sb.append( "min" );
									String useTime_sec = UiUtils
											.getPrintTimeSecPart( useLeftTime
													* temp );
									sb.append( useTime_sec );
									sb.append( "sec" );
								}
								sb.append( "]" );

								DecimalFormat fmt = new DecimalFormat(
										"###,###,###.##" );
								// The pattern keeps at most two decimals and no trailing zeros.
								// For example, 25.0 gives "25" and 33.333 gives "33.33".
								String perFloat = fmt.format( temp * 100 );
								sb.append( perFloat );
								sb.append( "%" );

								sb.append( "[" );
								if (mPrintPrintTime.equals( "null" ))
								{
									sb.append( "null" );
								}
								else
								{
									String leftTime_min = UiUtils
											.getPrintTimeMinPart( useLeftTime
													* (1.0f - temp) );
									sb.append( leftTime_min );
									sb.append( "min" );
									String leftTime_sec = UiUtils
											.getPrintTimeSecPart( useLeftTime
													* (1.0f - temp) );
									sb.append( leftTime_sec );
									sb.append( "sec" );
								}
								sb.append( "]" );

								tvPrint.setText( sb.toString() );

								// 更新ProgressBar
								mUpdateProgress.printingProgress( cur, total );

								// 如果结果小于100%，说明没有结束，继续M35命令轮询
								if (temp < 1)
								{
									// Below 100%, the client's timeout is restarted with 15 so the
									// next poll is awaited.
									mClient.resetTimeCount( 15 );
								}
								else
								{
									// 发送停止获取进度和其他轮询的命令
									stopGetPrintProTask();
									// At 100% or more, polling stops, the page goes back to idle
									// and a done toast appears.
									resetToNoPrintState();

									UiUtils.showToast( R.drawable.icon_toast_ok,
											R.string.toast_print_done );
								}

							} catch (Exception e)
							{
								// A malformed progress reply is ignored, and the next tick polls
								// again.
								return;
							}
						}
						else if (txt
								.contains( "BEGPRGSD_NOT_PRINTINGENDPRG" ))
						{
							// The device says nothing is printing, so the page goes back to idle.
							UiUtils.showToast( R.drawable.icon_toast_ok,
									R.string.toast_updata_theme_error );
							resetToNoPrintState();
						}
						else if (txt.contains( "TIMEOUT" ))
						{
							// On timeout only polling stops; the page keeps its current state.
							stopGetPrintProTask();
						}
					}
				} );
			}
		} );
	}

	/**
	 * 打开线程获取运行进度.
	 */
	private void startGetPrintProTask()
	{
		// Always clears the pause flag, even when a task already exists.
		isPauseTimer = false;
		// The null check keeps a single task scheduled, so repeated calls do not start parallel
		// polling.
		if (mPrintProTask == null)
		{
			mPrintProTask = new GetPrintProgressTask();
			if (mTimer == null)
			{
				mTimer = new Timer();
			}
			// First poll after 500 ms, then one every 2000 ms.
			mTimer.schedule( mPrintProTask, 500, 2000 );
		}
	}

	/**
	 * 关闭打印轮询线程.
	 */
	private void stopGetPrintProTask()
	{
		if (mPrintProTask != null && mTimer != null)
		{
			// The whole Timer is cancelled, and both references are dropped so the next start
			// builds a new pair.
			mTimer.cancel();
			mPrintProTask = null;
			mTimer = null;
		}
		// Set even if nothing was running, so a task still executing its last tick skips polling.
		isPauseTimer = true;
	}

	/**
	 * Stops polling, the client's timeout task, the receiver and the rocket when the page is
	 * destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopGetPrintProTask();
		mClient.destroyTimeoutCountTask();
		unregisterBatteryReceiver();
		stopRocketAnim();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Polling is only suspended here, not cancelled; onResume lets the same task continue.
		isPauseTimer = true;
		mClient.destroyTimeoutCountTask();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPauseTimer = false;
	}

	/**
	 * Builds the dot view on first use, then passes it the state value.
	 */
	private void setThreePointsColor(int state)
	{
		if (threePointsView == null)
		{
			threePointsView = new ThreePointsView( tvConnState, this );
		}
		threePointsView.setPrintConnState( state );
	}

	/**
	 * Redraws the dots from the client's current three-point state.
	 */
	private void initThreePointsView()
	{
		setThreePointsColor( mClient.mThreePointsState );
	}

	/**
	 * The state comes from a socket thread, so all handling is posted to the UI thread.
	 */
	@Override
	public void socketConnStateChanged(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Once the socket connects: if another device has control, the helper's handler gets
				// MSG_OTHER_LET_OUT_CONTROL. Otherwise the device connection is started
				// again.
				if (state == Client.STATE_CONNECT_SUCCESS) {
					LogUtil.v(TAG, "监听者：进入了STATE_CONNECT_SUCCESS");
					if (mClient.mThreePointsState == Client.STATE_OUT_CONTROL) {
						mInitiativeConnDevice.mHandler.sendEmptyMessage(InitiativeConnDevice.MSG_OTHER_LET_OUT_CONTROL);
						LogUtil.v(TAG, "监听者：进入了对方让自己进入备控");
					} else {
						LogUtil.v(TAG, "监听者：进入重新主动连接");
						mInitiativeConnDevice.initiativeConnectDevice();
					}
				} else {
					LogUtil.v(TAG, "监听者：进入了socket连接失败");
					// Any state other than connect success recolours the dots with that state.
					setThreePointsColor(state);
				}
			}
		});
	}

	@Override
	public void wifiConnStateChanged(boolean isMiniToy)
	{

	}

	/**
	 * Reads mClient.mSdCardState rather than the state argument. Removing the card stops the print
	 * through clickStop.
	 */
	@Override
	public void sdCardStateChagned( final int state)
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if (mClient.mSdCardState == Client.STATE_SD_OK)
				{
					UiUtils.showToast( R.drawable.icon_toast_ok,
							R.string.toast_sdcard_insert );
				}
				else if (mClient.mSdCardState == Client.STATE_SD_REMOVE)
				{
					UiUtils.showToast( R.drawable.icon_toast_bad,
							R.string.toast_sdcard_remove );
					clickStop();
				}
				else if (mClient.mSdCardState == Client.STATE_SD_INIT_FAIL)
				{
					UiUtils.showToast( R.drawable.icon_toast_bad,
							R.string.toast_updata_theme_error );
				}
			}
		} );
	}

	@Override
	public void socketErrorDismissAllDialog(int state)
	{
		// Acts only once per loss: it needs the helper to allow state messages, no handshake in
		// progress, and an off-line state. It then clears that permission so later off-line events
		// are skipped.
		if (mInitiativeConnDevice.isNeedShowSocketChange()
				&& !mInitiativeConnDevice.isConnDeviceing() && state == Client.STATE_OFF_LINE)
		{
			dismissBaseDialogs();
			dismissSelfPagerDialogs();
			UiUtils.showToast( R.drawable.icon_toast_bad,
					R.string.toast_disconn_need_reopreate );
			mInitiativeConnDevice.setNeedShowSocketChange( false );
		}
	}

	/**
	 * Closes every dialog this page may have open, stops polling and the load dialog's heat task,
	 * then goes back to idle.
	 */
	private void dismissSelfPagerDialogs()
	{
		stopGetPrintProTask();
		if (mLoadMaterialDialog != null)
		{
			mLoadMaterialDialog.stopLoadMaterialHeatTask();
			UiUtils.dimissSingalDialog( mLoadMaterialDialog.mLoadMaterialDialog );
		}

		UiUtils.dimissSingalDialog( mEndPrintDialog );
		UiUtils.dimissSingalDialog( mIsHavePlatformDialog );
		UiUtils.dimissSingalDialog( mIsHaveMaterialDialog );
		UiUtils.dimissSingalDialog( mShowModelInfoDialog );
		resetToNoPrintState();
	}

	/**
	 * Non-null only while a Timer has this task scheduled; startGetPrintProTask and
	 * stopGetPrintProTask keep the two fields in step.
	 */
	GetPrintProgressTask mPrintProTask;
	/** 改变底部进度条的线程 */
	class GetPrintProgressTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread. Each tick polls only when the client is in printing state
			// and the page has not paused polling; ticks in any other state do nothing.
			if (mClient.mPrintState == Client.STATE_PRINT_PRINTING
					&& !isPauseTimer)
			{
				setThePrintProgress();
			}
		}
	}
	/**
	 * 监听电量变化和连接成功的广播
	 */
	private class BatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A connection-success broadcast rebuilds the buttons and picture from the client's
			// current job state.
			if (intent.getAction().equals( "com.elnodex.conn.success" ))
			{
				initPrintingView();
			}
			if (intent.getAction().equals( Intent.ACTION_BATTERY_LOW ))
			{
				isBatteryLow = true;
			}
			if (intent.getAction()
					.equals( Intent.ACTION_BATTERY_CHANGED ))
			{
				// If the extras are missing, the level defaults to 0 and the scale to 100, which
				// gives 0% and counts as low.
				int level = intent.getIntExtra( "level", 0 );
				int scale = intent.getIntExtra( "scale", 100 );
				// Example: a level of 15 on a scale of 100 gives 15%, and a level of 50 on a scale
				// of 255 gives 19.6%; both are below 20 and set the flag.
				float percent = (float)(level * 100.0 / scale);
				// The flag is never cleared here, so a later higher reading leaves it set.
				if (percent < 20f)
				{
					isBatteryLow = true;
				}
			}
		}
	}
}
