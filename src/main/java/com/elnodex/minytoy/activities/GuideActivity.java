/*
 * Shows the welcome screen, built on a plain Activity with no socket handling. onCreate first asks
 * for coarse location on newer systems, closing the screen after repeated denials. initData saves
 * a language from the system locale on the first launch, applies the saved language and builds one
 * full-page image per guide page in that language. initView makes the window draw under
 * transparent system bars, injects views and wires a ViewPager to those images. A row of gray dots
 * is added under a red dot that tracks the scroll. A left swipe on the last page, or
 * enterMainActivity, opens MainActivity and finishes this screen.
 */
package com.elnodex.minytoy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.utils.ConvertUtils;
import com.elnodex.minytoy.utils.SharfUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 欢迎界面
 */
public class GuideActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    //定位权限的请求码
    public static final int REQUEST_PERMISSION_LOCATION = 2020;
    /**
     * ViewInject fields stay null until ViewUtils.inject runs in initView.
     */
    @ViewInject(R.id.btn_start)
    Button btn_start;

    //中文
    private int[] pagerId = {R.drawable.guide_1_cn,R.drawable.guide_2_cn,
            R.drawable.guide_3_cn};
    //英文
    private int[] pagerIdEn = {R.drawable.guide_1_en,R.drawable.guide_2_en,
            R.drawable.guide_3_en};
    @ViewInject(R.id.ll_point_group)
    LinearLayout ll_point_group;
    @ViewInject(R.id.vp_guide)
    ViewPager vpGuide;
    @ViewInject(R.id.point_red)
    View mViewRedPoint;
    /**
     * Built in initPagers with one ImageView per page; the adapter adds and removes these same
     * instances rather than creating new ones.
     */
    private ArrayList<ImageView> mListImages;
    /**
     * 需要申请的权限
     */
    @SuppressLint("InlinedApi")
    String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * 剩余次数
     */
    int count = 3;


    /**
     * 两个原点之间的距离
     */
    private int mPointWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so setup continues at once and results arrive
        // through onRequestPermissionsResult.
        checkLocationPermission();
        // Must come before initView, whose adapter reads mListImages.
        initData();
        initView();

    }

    protected void initData() {
        //初始化界面数据
        //判断是否是第一次打开应用
        initFirstLaunch();
        //初始化语言
        initLanguage();
        //初始化viewpager数据
        initPagers();

    }

    /**
     * 检查该拿的权限
     */
    private void checkLocationPermission() {
        // The comparison is strictly greater than O, so a device running O itself is never asked
        // here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {

            //检查是否已经给了权限
            boolean hasPermission = EasyPermissions.hasPermissions(this, perms);
            if (!hasPermission) {
                //没有 则开始申请
                EasyPermissions.requestPermissions(this, getString(R.string.toast_location_no_permission),
                        REQUEST_PERMISSION_LOCATION, perms);

            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // count starts at 3 and is decremented before the test: the first denial leaves 2 and
        // retries, the second leaves 1 and retries, and the third reaches 0 and closes the screen.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if (--count < 1) {
                finish();
                return;
            }
            //循环要权限
            checkLocationPermission();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 第一次打开时根据系统语言保存语言设置
     */
    private void initFirstLaunch() {
        // Defaults to true, so only the very first run copies the system language; the flag is
        // then cleared and later runs keep whatever language is saved.
        boolean isFirstLaunch =  SharfUtils.getBoolean(this,"isFirstLaunch",true);
        if(isFirstLaunch){
            //是第一次打开
            //判断语言
            if(isZh()){
                SharfUtils.setBoolean(this,"isChinese",true);

            }else {
                SharfUtils.setBoolean(this,"isChinese",false);

            }
            SharfUtils.setBoolean(this,"isFirstLaunch",false);

        }
    }

    private void initLanguage(){
        //从本地获取语言设置
        boolean isChinese = SharfUtils.getBoolean(this, "isChinese", true);
        // With no saved value the default true selects Chinese.
        if(isChinese){
            //切换到中文
            switchLanguage("cn");
        }else{
            //切换到英文
            switchLanguage("en");
        }
    }

    /**
     * 切换语言
     */
    private void switchLanguage(String language) {
        //设置应用语言类型
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // Any value other than "en" selects simplified Chinese, and the choice is written back to
        // preferences.
        if (language.equals("en")) {
            config.locale = Locale.ENGLISH;
            SharfUtils.setBoolean(this,"isChinese",false);
        } else {
            config.locale = Locale.SIMPLIFIED_CHINESE;
            SharfUtils.setBoolean(this,"isChinese",true);
        }
        resources.updateConfiguration(config, dm);
    }
    /**
     * 判断当前系统语言是否是中文
     * @return
     */
    private boolean isZh() {
        //1、获取当前的Locale
        Locale locale = getResources().getConfiguration().locale;
        //2、获取语言
        String language = locale.getLanguage();
        // Tests the language code from Locale.getLanguage; for example, "zh" gives true and "en"
        // gives false.
        return language.endsWith("zh");
    }

    private void initPagers() {
        //初始化Image
        mListImages = new ArrayList<ImageView>();
        // The loop is bounded by pagerId.length, so pagerIdEn needs at least as many entries; both
        // arrays hold three.
        for (int i = 0; i < pagerId.length; i++) {
            ImageView iv = new ImageView(this);
            // Reads the preference that initLanguage just wrote, so the images match the applied
            // locale.
            if(SharfUtils.getBoolean(this,"isChinese",true)){
                iv.setBackgroundResource(pagerId[i]);
            }else {
                iv.setBackgroundResource(pagerIdEn[i]);

            }
            mListImages.add(iv);

        }

    }

    @SuppressLint("NewApi")
    protected void initView() {
        // 请求窗体特征
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏 5.0以下不需要
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout flags let content extend under the status and navigation bars, and both
            // bars are then made transparent.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            /* let the window draw the system bar backgrounds */
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            /* make the status bar transparent */
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_guide);
        // 注入控件
        ViewUtils.inject(this);

        //为ViewPager设置adapter,adapter相当于数组
        vpGuide.setAdapter(new PagerAdapter() {

            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough here.
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // 如果当前View与 instantiateItem()中返回的对象相同则确定
                // 此时调用 instantiateItem()中返回的即为对应的View
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return mListImages.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mListImages.get(position));
                return mListImages.get(position);
            }
        });

        //初始化引导页中的小圆点
        initPointGroup();
        //监听页面的改变
        vpGuide.setOnPageChangeListener(new MyPageChangeListener());

    }


    /**
     * 初始化原点
     */
    private void initPointGroup() {
        // 有多张图片，就添加多少个原点，并依次按顺序设置原点的处于状态。
        for (int i = 0; i < pagerId.length; i++) {

            // One gray dot per guide page; the red dot from the layout is moved over this row.
            View point = new View(this);
            point.setBackgroundResource(R.drawable.shape_point_gray);

            // 准备了Point所需要的大小
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ConvertUtils.dip2Pix(this, 6),
                    ConvertUtils.dip2Pix(this, 6));
            if (i == 0) {
                // 如果是首页，那么就不需要设置左边距。
                params.leftMargin = ConvertUtils.dip2Pix(this, 0);
            }
            if (i > 0) {
                params.leftMargin = ConvertUtils.dip2Pix(this, 10);
            } else {
                params.leftMargin = ConvertUtils.dip2Pix(this, 0);
            }
            point.setLayoutParams(params);
            ll_point_group.addView(point);
        }
        // The listener is never removed, so mPointWidth is recomputed on every layout pass. It is
        // the difference between the left edges of the first two dots, so the row needs at least
        // two of them.
        ll_point_group.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 对控件计算是需要时间的，当一个View的大小确定后才去计算原点之间的距离。
                // 当第一次布局进来后，要计算一个小圆点之间的距离，一会儿原点的移动过程就依赖这个距离。
                // 当视图树执行完毕后，就会在视图树上设置一个状态，可以监听到这个状态去计算相关的值。
                mPointWidth = ll_point_group.getChildAt(1).getLeft()
                        - ll_point_group.getChildAt(0).getLeft();
            }
        });
        }

    /**
     * 点击该按钮时跳转至MainActivity
     *
     *
     * @param v
     */
    public void enterMainActivity(View v) {
        //跳转
        startActivity(new Intent(GuideActivity.this,MainActivity.class));
        //当前页销毁
        finish();
    }


    /**
     * 监听ViewPager状态改变
     */
    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Raw X of the most recent ACTION_DOWN, shared with the last page's touch listener.
         */
        int startX = 0;
        /**
         * Lets the swipe on the last page start MainActivity only once, even as more move events
         * arrive.
         */
        boolean flag = true;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The offset within a page plus whole pages already passed. For example, position 1,
            // offset 0.5 and mPointWidth 32 give 16 + 32 = 48. The red dot's layout params must be
            // RelativeLayout params for the cast below to work.
            int leftMargin = (int)(mPointWidth*positionOffset);

            //小圆红圆点移动过程中 指定了圆点在屏幕左边的值
            leftMargin += position*mPointWidth;

            // 来到这个方法，layoutParams其实就是红色小圆点的，先获取它的布局参数，再修改布局参数。
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewRedPoint.getLayoutParams();
            // 修改布局参数
            layoutParams.leftMargin = leftMargin;
            // 重新设置布局参数
            mViewRedPoint.setLayoutParams(layoutParams);
        }

        @Override
        public void onPageSelected(int position) {
            // The listener is installed only once the last page is reached, and removed on any
            // other page.
            if(position != pagerId.length -1){
                // Leaving the last page drops the swipe detector, so earlier pages only page
                // normally.
                vpGuide.setOnTouchListener(null);
            }else{
                vpGuide.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        switch (arg1.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Records where the finger went down, which the move check
                                // measures against.
                                startX = (int)arg1.getRawX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // A move more than 200 raw pixels left of the down point opens
                                // MainActivity. For example, down at 900 and move at 650 gives
                                // 250, which opens it; down at 900 and move at 750 gives 150,
                                // which does not.
                                int endX = (int)arg1.getRawX();
                                //判定滑动的区域值
                                if((startX-endX) > 200 && flag){
                                    flag = false;
                                    startActivity(new Intent(GuideActivity.this,MainActivity.class));
                                    finish();
                                }
                                break;
                        }
                        // Returning false leaves the touch to the ViewPager, so paging still works
                        // while the swipe is watched.
                        return false;
                    }
                });
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
