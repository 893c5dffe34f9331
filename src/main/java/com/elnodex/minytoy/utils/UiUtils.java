/*
 * Static helpers over the application's resources and main-thread Handler, both taken from
 * BaseApplication. They cover resource lookup, main-thread checks, posting and cancelling
 * runnables, dp/px conversion, a lazily built shared BitmapUtils, and toasts built from
 * R.layout.toast_custom. Small string and time formatters round it out. postDelayed, post and
 * cancel all act on the same main Handler, so a runnable scheduled through one can be removed with
 * cancel.
 */
package com.elnodex.minytoy.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.activities.BaseApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiUtils {

    /**
     * Built on the first getBitmapUtils call and kept afterwards; ClearCache does nothing before
     * then.
     */
    private static BitmapUtils bitmapUtils;
    /**
     * One toast and its views are reused by showToast(int, int), so repeated calls update the same
     * toast instead of creating new ones.
     */
    private static Toast mToast;
    private static ImageView ivToast;
    private static TextView tvToast;
    private static View mView;

    public static String[] getStringArray(int id) {
        return getResources().getStringArray(id);
    }

    public static Resources getResources() {
        return BaseApplication.getApplication().getResources();
    }

    public static Context getContext() {

        return BaseApplication.getApplication();
    }

    /**
     * Runs the task inline when the current thread id matches BaseApplication.getMainTid;
     * otherwise it queues the task on the main Handler, so callers can't assume it ran before this
     * returns.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Process.myTid() == BaseApplication.getMainTid()) {
            // 如果当前线程是主线程，在主线程中执行任务
            runnable.run();

        } else {
            // 把任务传递给主线程，让主线程执行
            BaseApplication.getMainHandler().post(runnable);
        }
    }

    /**
     * 判断当前线程是否是主线程
     *
     * @return
     */
    public static boolean isRunOnMainThead() {
        if (Process.myTid() == BaseApplication.getMainTid()) {
            return true;
        }
        return false;
    }

    public static Drawable getDrawable(int id) {

        return getResources().getDrawable(id);
    }

    public static View inflate(int resource) {
        return View.inflate(getContext(), resource, null);
    }

    public static int getDimens(int id) {
        return (int) getResources().getDimension(id);
    }

    /**
     * The delay is in milliseconds, and the runnable runs on the main thread.
     */
    public static void postDelayed(Runnable runnable, long time) {
        BaseApplication.getMainHandler().postDelayed(runnable, time);

    }

    /**
     * removeCallbacks drops every pending post of this exact runnable instance; a run already in
     * progress is not stopped.
     */
    public static void cancel(Runnable runnable) {
        BaseApplication.getMainHandler().removeCallbacks(runnable);
    }

    /**
     * 将px值转换为dip或dp值，保证尺寸大小不变
     */
    public static int pix2Dip(int pixels) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number: 15 px
        // at density 2.0 gives 7.5 + 0.5, which becomes 8 dp.
        return (int) (pixels / scale + 0.5f);
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     */
    public static int dip2Pix(int dip) {
        float scale = getResources().getDisplayMetrics().density;
        // 3 dp at density 1.5 gives 4.5 + 0.5, which is cast to 5 px.
        return (int) (dip * scale + 0.5f);
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    public static void post(Runnable runnable) {

        BaseApplication.getMainHandler().post(runnable);
    }

    public static BitmapUtils getBitmapUtils() {

        // The loading and load-failed placeholders are both default_icon.
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(UiUtils.getContext());
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_icon);
            bitmapUtils.configDefaultLoadingImage(R.drawable.default_icon);
        }
        return bitmapUtils;
    }

    // 清除图片缓存
    public static void ClearCache() {

        if (bitmapUtils != null) {
            bitmapUtils.clearMemoryCache();
            bitmapUtils.clearDiskCache();
        }
    }

    // 吐司
    public static void showToast(Activity activity, int drawId, int textId) {

        // Builds a new toast on the activity's UI thread, so this overload can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(activity);
                View view = UiUtils.inflate(R.layout.toast_custom);
                ImageView ivToast = (ImageView) view.findViewById(R.id.iv_toast);
                TextView tvToast = (TextView) view.findViewById(R.id.tv_toast);
                ivToast.setImageResource(drawId);
                tvToast.setText(getString(textId));
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Reuses the static toast; the first call inflates its view with the application context.
     */
    public static void showToast(int drawId, int textId) {
        if (mToast == null) {
            mToast = new Toast(BaseApplication.getApplication());
            mView = UiUtils.inflate(R.layout.toast_custom);
            ivToast = (ImageView) mView.findViewById(R.id.iv_toast);
            tvToast = (TextView) mView.findViewById(R.id.tv_toast);
        }

        ivToast.setImageResource(drawId);
        tvToast.setText(getString(textId));
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setView(mView);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Returns the new toast so the caller can cancel it early.
     */
    public static Toast showToast(int drawId, String text){
        Toast toast = new Toast(BaseApplication.getApplication());
        View view = UiUtils.inflate(R.layout.toast_custom);
        ImageView ivToast = (ImageView) view.findViewById(R.id.iv_toast);
        TextView tvToast = (TextView) view.findViewById(R.id.tv_toast);
        ivToast.setImageResource(drawId);
        tvToast.setText(text);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        return toast;

    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    /**
     * 小写字母转大写
     *
     * @param str
     * @return
     */
    public static String exChangeLow2Upper(String str) {
        StringBuffer sb = new StringBuffer();
        // A null input yields an empty string, not null.
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isLowerCase(c)) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 大写字母转小写
     *
     * @param str
     * @return
     */
    public static String exChangeUpper2Low(String str) {
        StringBuffer sb = new StringBuffer();
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取时间的分钟部分
     */
    public static String getPrintTimeMinPart(float data) {
        // data is in minutes, and the fraction is dropped: 2.5 gives "2".
        return String.valueOf((int) data);
    }

    /**
     * 获取时间的秒部分
     */
    public static String getPrintTimeSecPart(float data) {
        // The fractional part times 60 is truncated to whole seconds, with no zero padding: 2.5
        // gives "30" and 2.125 gives 7.5, shown as "7".
        float temp = data - ((int) data);
        return String.valueOf((int) (temp * 60));
    }

    /**
     * 消失Dialog
     */
    public static void dimissSingalDialog(Dialog dialog) {
        // Does nothing for a null dialog or one that is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 去空格
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // \s* also matches empty spans, which are replaced with nothing, so every whitespace
            // run is removed: "a b\tc" becomes "abc". A null input gives an empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

}
