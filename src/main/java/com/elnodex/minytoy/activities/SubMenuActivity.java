/*
 * Shows a titled grid of entries taken from the IconItemInfo passed under "listInfo" in the
 * starting intent. Tapping an entry starts PrintPagerActivity with the matching item as
 * "printInfo". The screen relies on BaseActivity's onCreate order: initData reads the extra before
 * initView uses it for the toolbar title and the grid adapter. It reflects Client connection state
 * on three point views each time it starts and whenever the socket state changes, and it shows a
 * toast for SD card changes.
 */
package com.elnodex.minytoy.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.adapters.SubMenuGridViewAdapter;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.ThreePointsView;

public class SubMenuActivity extends BaseActivity {
    /**
     * Filled in initToolBar, which runs only after ViewUtils.inject.
     */
    @ViewInject(R.id.tv_title_sub_menu)
    private TextView tvTitile;
    private GridView gvSubMenu;
    private Toolbar toolbar;
    private IconItemInfo mData;
    ThreePointsView threePointsView;

    @Override
    protected void initData() {
        // The starting intent must carry an IconItemInfo under "listInfo"; initToolBar and the
        // grid adapter both use mData.
        mData = (IconItemInfo) getIntent().getSerializableExtra("listInfo");

    }

    @Override
    protected void initView() {

        // Colours the system bars before the content view is set.
        initStatusBar();
        setContentView(R.layout.activity_sub_menu);
        // 注入控件
        ViewUtils.inject(this);
        initToolBar();
        initGridView();
    }

    protected void onStart(){
        super.onStart();
        // The point views exist because initView ran in onCreate, and calling super first
        // registers the observer before the current Client state is drawn.
        initThreePointsView();
    }
    @SuppressLint("NewApi")
    private void initStatusBar() {
        // 设置全屏 5.0以下不需要
        if (Build
                .VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xF05AC1F3);
            window.setNavigationBarColor(0xF05AC1F3);
        }
    }

    private void initToolBar()
    {
        //关联toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose click listener below just finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvTitile.setText(mData.getmTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGridView(){
        //找到gridView布局
        gvSubMenu = (GridView) findViewById(R.id.gv_sub_menu);
        //设置adapter，相当于填充数据
        gvSubMenu.setAdapter(new SubMenuGridViewAdapter(mData,this));
        //为GridView设置条目点击事件
        gvSubMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position is used as the index into mData.getmUserInfo() to pick the item passed on.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转到打印页面
                Intent intent = new Intent(SubMenuActivity.this,PrintPagerActivity.class);
                //传入点击行对应的信息
                intent.putExtra("printInfo", mData.getmUserInfo().get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * 设置三个小圆点的颜色
     * @param state
     */
    private void setThreePointsColor(int state){

        // Built once from the three point views in the layout and reused by every later call.
        if(threePointsView == null){
            //只有在为空的情况下才创建
            threePointsView = new ThreePointsView(findViewById(R.id.point1),findViewById(R.id.point2),findViewById(R.id.point3));
        }
        threePointsView.setSocketState(state);

    }

    /**
     * 初始化小圆点颜色
     */
    private void initThreePointsView(){
        // Draws the state the Client already holds, so the points are correct before any new
        // callback arrives.
        setThreePointsColor(mClient.mThreePointsState);
    }

    @Override
    public void socketConnStateChanged(final int state) {

        // Views change only on the UI thread. The state argument is not used; the Client's fields
        // are read instead.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setThreePointsColor(mClient.mThreePointsState);
                if(mClient.mSocketState != Client.STATE_CONNECT_SUCCESS){
                    // A socket that is not connected overrides the points state with off-line.
                    setThreePointsColor(ThreePointsView.STATE_OFF_LINE);

                }

            }
        });
    }

    @Override
    public void sdCardStateChagned(int state) {

        // Reads mClient.mSdCardState rather than the argument; any state other than the three
        // below shows no toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //sd卡状态也会触发
                if(mClient.mSdCardState == Client.STATE_SD_OK){
                    UiUtils.showToast(R.drawable.icon_toast_ok,R.string.toast_sdcard_insert);
                }else if(mClient.mSdCardState == Client.STATE_SD_REMOVE){
                    UiUtils.showToast(R.drawable.icon_toast_bad,R.string.toast_sdcard_remove);
                }else if(mClient.mSdCardState == Client.STATE_SD_INIT_FAIL){
                    UiUtils.showToast(R.drawable.icon_toast_bad,R.string.toast_updata_theme_error);
                }
            }
        });
    }

    /**
     * Wi-Fi changes cause no visible change on this screen.
     */
    @Override
    public void wifiConnStateChanged(boolean isMiniToy) {

    }

    /**
     * Socket errors close no dialogs here.
     */
    @Override
    public void socketErrorDismissAllDialog(int state) {

    }


}
