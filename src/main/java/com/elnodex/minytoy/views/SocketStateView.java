/*
 * Shows three status dots in a system overlay window near the top right corner, shared through one
 * lazily created instance. Callers set the screen width and toolbar height, then call
 * showStatePoints to inflate the layout and add the window. After that, setSocketState recolors
 * the dots, and removeStatePoints takes the window down. The dot views are assigned only in
 * showStatePoints, so setSocketState must follow it.
 */
package com.elnodex.minytoy.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.activities.BaseApplication;
import com.elnodex.minytoy.utils.ConvertUtils;
import com.elnodex.minytoy.utils.UiUtils;

public class SocketStateView {

    /**
     * Static and assigned in the constructor, always from the application context rather than an
     * activity.
     */
    private static WindowManager windowManager;
    private LinearLayout ll3Points;
    private View mPoint1;
    private View mPoint2;
    private View mPoint3;
    private static SocketStateView instance;
    private int mScreenWidth;
    private int mToolbarHeight;
    private Context mContext = BaseApplication.getApplication();
    private View view;
    private WindowManager.LayoutParams mParams;


    private SocketStateView() {
        windowManager = (WindowManager) BaseApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Created on the first call and returned on every later one.
     */
    public static SocketStateView getInstance() {
        if (null == instance) {
            instance = new SocketStateView();
        }
        return instance;
    }

    /**
     * Read only when showStatePoints builds the window, so a later change does not move a window
     * already shown.
     */
    public void setScreenWidth(int width) {
        this.mScreenWidth = width;
    }

    public void setToolBarHeight(int height) {
        this.mToolbarHeight = height;
    }

    /**
     * These values differ from ThreePointsView's constants. Any value other than these three
     * leaves the dots unchanged.
     */
    public static final int STATE_ON_LINE = 1;
    public static final int STATE_OFF_LINE = 2;
    public static final int STATE_OUT_CONTROL = 3;

    public void setSocketState(int flags) {
        // Each state lights exactly one dot: the third is green online, the first red offline, the
        // second yellow out of control. The other two dots turn white.
        switch (flags) {
            case STATE_ON_LINE:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_green));
                break;
            case STATE_OFF_LINE:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_red));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                break;
            case STATE_OUT_CONTROL:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_yellow));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                break;
        }
    }

    public void showStatePoints() {
        view = View.inflate(mContext, R.layout.socket_state_window, null);
        ll3Points = (LinearLayout) view.findViewById(R.id.ll_three_points);
        mPoint1 = view.findViewById(R.id.point1);
        mPoint2 = view.findViewById(R.id.point2);
        mPoint3 = view.findViewById(R.id.point3);

        // Overlay window placed at the right end, just below the toolbar
        mParams = new WindowManager.LayoutParams();
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.gravity = Gravity.START | Gravity.TOP;
        // With a 1080 px wide screen and 48 dp converting to 144 px, x is 936, so the window's
        // left edge sits 48 dp from the right side.
        mParams.x = mScreenWidth - ConvertUtils.dip2Pix(mContext, 48);
        mParams.y = mToolbarHeight + ConvertUtils.dip2Pix(mContext, 2);
        // Touches and focus pass through to the app below, and the screen stays on while the
        // window is shown.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        windowManager.addView(view, mParams);

    }

    /**
     * Clearing view makes a second call do nothing until the window is shown again.
     */
    public void removeStatePoints() {
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
    }
}
