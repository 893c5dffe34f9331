/*
 * Serves as the abstract base for the app's socket-aware screens. onCreate keeps the screen on,
 * adds the activity to a shared static list and applies the saved language. It then records screen
 * size and a device ID and obtains the Client. After that it runs the subclass hooks initData and
 * initView, then startConnectSocket. The activity registers itself as a Client observer in onStart
 * and onResume, unregisters in onPause, onStop and onDestroy, and forwards each socket callback to
 * an abstract method. It also offers lazily built dialogs that are reused on later calls, a
 * readiness check against Client state flags, and a method that hides them all.
 */
package com.elnodex.minytoy.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.SysytemInfo;
import com.elnodex.minytoy.utils.UiUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity implements Client.SocketObserver {
    /**
     * Used only as the log tag for the device ID line in initDeviceID.
     */
    private String TAG = "LBH";
    /**
     * 整个手机的屏幕高度
     */
    public int mScreenHeight;
    /**
     * 整个手机的屏幕宽度
     */
    public int mScreenWidth;

    /**
     * 设备标识：厂商名 + "-" + 设备MD5的前5位
     */
    public  String mDeviceID = "elnodex";
    /**
     * 手机厂商
     */
    public String mPhoeName ;


    /**
     * 管理所有Activity
     */
    static List<BaseActivity> mActivities = new LinkedList<BaseActivity>();

    /**
     * Set in initSocket during onCreate, before onStart first runs; every observer
     * register/unregister, cannotDoNextStep and dismissBaseDialogs dereference it.
     */
    public Client mClient;
    /**
     * 简单Dialog
     */
    public Dialog mProgress;
    /**
     * 简单Dialog -- 不能点击外部取消
     */
    public Dialog mProgressNotCancel;
    /**
     * 换主题的Dialog
     */
    public Dialog mUpdataThemeDialog;
    /**
     * Cached title view of mProgressNotCancel, so later calls only change its text.
     */
    TextView mTitleNotCancel;
    /**
     * Cached title view of mProgress; showUpdataThemeDialog declares its own local title, so it
     * never touches this field.
     */
    TextView title;

    public View mPoint1;
    public View mPoint2;
    public View mPoint3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        //未动作不熄屏
        // mActivities is static, so every subclass instance shares it; all access locks on the
        // list itself, as onDestroy and killAll do.
        synchronized (mActivities) {
            mActivities.add(this);
        }
        // Must run before initDeviceID, which prefixes the ID with this manufacturer name.
        mPhoeName = Build.MANUFACTURER;
        // Runs before initData and initView so that strings and layouts loaded by subclasses
        // already use the chosen locale.
        initLanguage();
        initScreenSizeData();
        initDeviceID();
        // The Client must exist before onStart, which follows onCreate and registers this activity
        // as an observer.
        initSocket();
        // initData runs before initView, so subclasses can prepare data that their views read;
        // SubMenuActivity relies on this for its title.
        initData();
        initView();
        // do something when the activity is starting.
        startConnectSocket();

    }

    protected  void onStart(){
        super.onStart();
        // The observer is registered in onStart and onResume and removed in onPause, onStop and
        // onDestroy.
        registerSocketStateObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen paused without being stopped, under a dialog or a permission prompt, gets
        // its socket callbacks back here.
        registerSocketStateObserver();
    }

    /**
     * 切换语言
     */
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
    // preferences so the next start reads the same setting.
    if (language.equals("en")) {
        config.locale = Locale.ENGLISH;
        SharfUtils.setBoolean(this,"isChinese",false);
    } else {
        config.locale = Locale.SIMPLIFIED_CHINESE;
        SharfUtils.setBoolean(this,"isChinese",true);
    }
    // Changes this Resources instance in place, so later getString and inflate calls return text
    // in the new locale.
    resources.updateConfiguration(config, dm);
}





    private void unRegisterSocketStateObserver() {
        mClient.unregisterObserver(this);
    }

    private void initScreenSizeData() {
        @SuppressWarnings("deprecation")
        Display display = getWindowManager().getDefaultDisplay();
        // Uses the deprecated Display size getters, which the annotation above silences, and reads
        // the default display in pixels.
        mScreenHeight = display.getHeight();
        mScreenWidth = display.getWidth();
    }

    /**
     * Runs last in onCreate after the Client exists; the base version does nothing, and subclasses
     * may override it.
     */
    public void startConnectSocket() {
        // do something.
    }

    private void initDeviceID() {
        try {
            // Example: manufacturer "Xiaomi" and an MD5 starting "3f2a9" give "Xiaomi-3f2a9". If
            // the call throws, including an MD5 shorter than 5 chars, mDeviceID keeps "elnodex".
            mDeviceID = mPhoeName+"-"+ SysytemInfo.getSelfDeviceMD5().substring(0, 5);
            LogUtil.v(TAG, "MD5:"+ mDeviceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSocket() {
        mClient = Client.getInstance(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        unRegisterSocketStateObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterSocketStateObserver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (mActivities) {
            // Removing the finished activity keeps killAll from finishing it again.
            mActivities.remove(this);
        }

        unRegisterSocketStateObserver();

    }

    protected void killAll() {
        // finish the activities from a copy, in case mActivities is modified
        List<BaseActivity> copy;
        synchronized (mActivities) {
            copy = new LinkedList<BaseActivity>(mActivities);
        }
        // Each finished activity later removes itself from mActivities in onDestroy; the snapshot
        // is not affected, so the loop cannot hit a concurrent modification.
        for (BaseActivity activity : copy) {
            activity.finish();
        }
    }

    /**
     * 重写该方法进行View初始化
     */
    protected void initView() {

    }

    /**
     * 重写该方法进行数据初始化
     */
    protected void initData() {

    }

    private void registerSocketStateObserver() {
        mClient.registerObserver(this);
    }

    @Override
    public void onSocketConnStateChanged(final int state) {
        // socketConnStateChanged runs on whichever thread delivers the callback, while the dialog
        // handler is posted to the UI thread through runOnUiThread.
        socketConnStateChanged(state);
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketErrorDismissAllDialog(state);
            }// run()
        });

    }

    @Override
    public void onSdCardStateChagned(int state) {
        sdCardStateChagned(state);
    }

    /**
     * Received results are ignored here; subclasses that need them must override this method.
     */
    @Override
    public void onRecProcessDone(CommandInfo info) {

    }

    @Override
    public void onWifiConnStateChanged(boolean isMiniToy) {
        wifiConnStateChanged(isMiniToy);
    }

    /**
     * Subclasses must implement all four abstract hooks below, even as empty bodies.
     */
    public abstract void socketConnStateChanged(int state);

    public abstract void socketErrorDismissAllDialog(int state);

    public abstract void sdCardStateChagned(int state);

    public abstract void wifiConnStateChanged(boolean isMiniToy);

    /**************************************
     * dailog 公用方法
     *
     *******************************************************/
    /**
     * 显示进度Dialog
     *
     * @param text
     */
    public void showCustomProgress(Context ctx,String text) {

        // The first call inflates the layout, keeps the title view and builds the dialog with the
        // given ctx; later calls only swap the text and show it again, so a later ctx argument is
        // not used.
        if (mProgress == null) {

            View view = getLayoutInflater().inflate(
                    R.layout.window_progressbar, null);
            title = (TextView) view.findViewById(R.id.tv_progress_title);
            title.setText(text);

            mProgress = new Dialog(ctx, R.style.Custom_Progress_Theme);
            // The dialog cannot be closed by a touch outside it, but it stays cancelable with the
            // back key.
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setContentView(view);

        } else {
            title.setText(text);
        }
        mProgress.show();
    }

    /**
     * 显示不可取消的进度Dialog
     */
    public void showCustomProgressNotCancel(Context ctx,String text) {

        if (mProgressNotCancel == null) {

            View view = getLayoutInflater().inflate(
                    R.layout.window_progressbar, null);
            mTitleNotCancel = (TextView) view.findViewById(R.id.tv_progress_title);
            mTitleNotCancel.setText(text);

            mProgressNotCancel = new Dialog(ctx, R.style.Custom_Progress_Theme);
            mProgressNotCancel.setCanceledOnTouchOutside(false);
            // Back-key cancel is also off, so only code such as dismissBaseDialogs can close this
            // dialog.
            mProgressNotCancel.setCancelable(false);
            mProgressNotCancel.setContentView(view);

        } else {
            mTitleNotCancel.setText(text);
        }

        mProgressNotCancel.show();
    }

    /**
     * 主题更新对话框
     *
     */
    public void showUpdataThemeDialog(final Context ctx) {

        // The view and both click listeners are built once; each listener checks the field before
        // dismissing it.
        if (mUpdataThemeDialog == null) {

            View view = getLayoutInflater().inflate(
                    R.layout.dialog_log_out, null);
            Button btnCancel = (Button)view.findViewById(R.id.btn_Log_cancle);
            Button btnLogout = (Button)view.findViewById(R.id.btn_log_out);
            // This local title shadows the field, so the progress dialog's cached title is left
            // alone.
            TextView title = (TextView) view.findViewById(R.id.tv_log_out_title);
            title.setText(UiUtils.getString(R.string.dialog_updata_theme_title));
            btnCancel.setText(UiUtils.getString(R.string.dialog_no));
            btnLogout.setText(UiUtils.getString(R.string.dialog_yes));

            mUpdataThemeDialog = new Dialog(ctx, R.style.Custom_Dialog_Theme);
            mUpdataThemeDialog.setCanceledOnTouchOutside(false);
            mUpdataThemeDialog.setContentView(view);

           // 取消按钮
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mUpdataThemeDialog != null ){
                        if(mUpdataThemeDialog.isShowing()){
                            mUpdataThemeDialog.dismiss();
                        }
                    }
                }
            });
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mUpdataThemeDialog != null ){
                        if(mUpdataThemeDialog.isShowing()){
                            mUpdataThemeDialog.dismiss();
                        }
                    }
                    // Runs after the dialog is hidden; the base updataThemeAction does nothing, so
                    // the Yes button only closes the dialog unless a subclass overrides it.
                    updataThemeAction();

                }
            });
        }

        mUpdataThemeDialog.show();
    }

    public void updataThemeAction(){
        // 看具体情况 谁继承了BaseActivity就重写这个方法
        return;
    }

    /**
     * 判断打印机是否处于可工作的状态
     * @return
     */
    public boolean  cannotDoNextStep(){
        // Checks run in order, and the first failing one shows its toast and returns true. For
        // example, connected, online and not pausing but printing shows the printing toast and
        // returns true; false comes only when all four pass.
        if(!mClient.mIsConnMiniToy){
            UiUtils.showToast(R.drawable.icon_toast_bad,R.string.dialog_conn_device_title);
            return true;
        }else if(mClient.mThreePointsState != Client.STATE_ON_LINE){
            UiUtils.showToast(R.drawable.icon_toast_bad,R.string.dialog_conn_device_title);
            return true;
        }else if(mClient.mIsPauseing){
            UiUtils.showToast(R.drawable.icon_toast_bad,R.string.toast_device_state_pauseing);
            return true;
        }else if(mClient.mIsPrinting){
            UiUtils.showToast(R.drawable.icon_toast_bad,R.string.toast_device_state_printing);
            return true;
        }
        return false;
    }
    public void dismissBaseDialogs(){
        //销毁超时计数器
        mClient.destroyTimeoutCountTask();
        mClient.resplistener = null;

        if (mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }

        if (mProgressNotCancel!= null && mProgressNotCancel.isShowing()){
            mProgressNotCancel.dismiss();
        }

        if (mUpdataThemeDialog != null&& mUpdataThemeDialog.isShowing()){
            mUpdataThemeDialog.dismiss();
        }
        if(mUpdataThemeDialog != null && mUpdataThemeDialog.isShowing()){
            mUpdataThemeDialog.dismiss();

        }
    }

}
