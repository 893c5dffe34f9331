/*
 * Renders printer connection state on whichever widgets it was built with: three dot views, a
 * connection icon, or a status text tied to the shared client. Each constructor fills only the
 * fields for its own widget, and each public method uses only one of those sets. So setSocketState
 * needs the dot constructor, setSocketConnAnim the icon one, and setPrintConnState the text one.
 * All three methods take the same STATE_ constants and ignore other values.
 */
package com.elnodex.minytoy.views;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnodex.minytoy.R;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.UiUtils;

public class ThreePointsView {

    /**
     * These differ from SocketStateView's 1, 2 and 3, so flags are not interchangeable between the
     * two classes.
     */
    public static final int STATE_ON_LINE = 11;
    public static final int STATE_OFF_LINE = 22;
    public static final int STATE_OUT_CONTROL = 33;

    private View mPoint1;
    private View mPoint2;
    private View mPoint3;
    private ImageView mImageView;
    /**
     * Kept so stopConnSuccAnim can stop the frame animation that startConnSuccAnim started.
     */
    AnimationDrawable mHadConnAnim;
    private TextView mTextView;
    private String mControlName = "";
    private Client mClient;

    public ThreePointsView(View point1, View point2, View point3) {
        this.mPoint1 = point1;
        this.mPoint2 = point2;
        this.mPoint3 = point3;
    }

    public ThreePointsView(ImageView connImage) {
        this.mImageView = connImage;
    }

    public ThreePointsView(TextView textView, Activity activity) {
        this.mTextView = textView;
        // The client is used only to read the other device's name for the out-of-control text.
        this.mClient = Client.getInstance(activity);
    }

    public void setControlName(String name){
        mControlName = name;
    }

    /**
     * 显示连接的状态信息
     *
     * @param flags
     * 断开连接时显示未连接提示
     * 连接成功后滑出隐藏
     * 被其他终端控制时显示其设备名
     */
    public void setPrintConnState(int flags) {
        switch (flags) {
            case STATE_ON_LINE:
                /**
                 * 连接成功后隐藏
                 */
                if (mTextView.getVisibility() == View.VISIBLE) {
                    // Slides the text up by 1.1 of its own height over 400 ms and hides it when
                    // the slide ends. INVISIBLE rather than GONE keeps its layout space.
                    TranslateAnimation ta = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, -1.1f);
                    ta.setDuration(400);
                    mTextView.setAnimation(ta);
                    mTextView.startAnimation(ta);

                    ta.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mTextView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }else{
                    // Already hidden, so it is set invisible without animating.
                    mTextView.setVisibility(View.INVISIBLE);
                }
                break;
            case STATE_OFF_LINE:
                /**
                 * 连接失败立刻显示
                 */
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(UiUtils.getString(R.string.print_title_conn_state));
                break;
            case STATE_OUT_CONTROL:
                /**
                 * 连接我方为被远程
                 */
                mTextView.setVisibility(View.VISIBLE);
                // The text is the other device's name from the client followed by a fixed string.
                mTextView.setText(mClient.mOtherDevName + UiUtils.getString(R.string.dialog_log_out_title));
                break;
        }
    }

    /**
     * 连接成功转圈
     */
    public void setSocketConnAnim(int flags) {
        // Online starts the icon animation, while offline and out-of-control both stop it.
        switch (flags) {
            case STATE_ON_LINE:
                startConnSuccAnim();
                break;
            case STATE_OFF_LINE:
            case STATE_OUT_CONTROL:
                stopConnSuccAnim();
                break;
        }
    }

    private void startConnSuccAnim() {
        // Clearing to 0 first makes the view reload the drawable, since setBackgroundResource
        // skips a repeat of the current resource. Each start therefore gets a fresh animation from
        // its first frame.
        mImageView.setBackgroundResource(0);
        mImageView.setBackgroundResource(R.drawable.anim_had_conn);
        // The cast requires anim_had_conn to be an animation-list drawable.
        mHadConnAnim = (AnimationDrawable) mImageView.getBackground();
        mHadConnAnim.start();
    }

    private void stopConnSuccAnim() {
        // Null until the first start. The fallback background is set either way.
        if (mHadConnAnim != null) {
            mHadConnAnim.stop();
            mImageView.clearAnimation();
        }
        mImageView.setBackgroundResource(R.drawable.line_0);
    }


    /**
     * 显示三个点的状态及闪烁效果
     *
     * @param flags
     *        STATE_ON_LINE 第三个点变绿
     *        STATE_OFF_LINE 第一个点变红
     *        STATE_OUT_CONTROL 第二个点变黄
     */
    public void setSocketState(int flags) {
        // Besides the coloring, the lit dot pulses and the other two have their animations
        // cleared.
        switch (flags) {
            case STATE_ON_LINE:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_green));
                startAnim(mPoint3);
                stopAnim(mPoint2);
                stopAnim(mPoint1);
                break;
            case STATE_OFF_LINE:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_red));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                startAnim(mPoint1);
                stopAnim(mPoint2);
                stopAnim(mPoint3);
                break;
            case STATE_OUT_CONTROL:
                mPoint1.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                mPoint2.setBackground(UiUtils.getDrawable(R.drawable.shape_point_yellow));
                mPoint3.setBackground(UiUtils.getDrawable(R.drawable.shape_point_white));
                startAnim(mPoint2);
                stopAnim(mPoint1);
                stopAnim(mPoint3);
                break;
        }
    }

    /**
     * Scale shrinks from 1.2 to 0.8 about the center while alpha rises from 0.8 to 1.0, each over
     * 1000 ms and reversing forever. A full pulse out and back takes 2 s.
     */
    private void startAnim(View point) {
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation animation = new ScaleAnimation(1.2f, 0.8f, 1.2f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        AlphaAnimation aa = new AlphaAnimation(0.8f, 1.0f);
        aa.setDuration(1000);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setRepeatMode(Animation.REVERSE);

        animationSet.addAnimation(animation);
        animationSet.addAnimation(aa);

        // Starting a new set replaces any pulse already running on the dot, so it restarts at
        // once.
        point.setAnimation(animationSet);
        point.startAnimation(animationSet);
    }

    private void stopAnim(View point) {
        point.clearAnimation();
    }
}
