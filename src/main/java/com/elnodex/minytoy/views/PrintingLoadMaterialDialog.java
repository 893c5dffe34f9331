/*
 * Drives a filament-loading exchange with the printer over a shared socket client and shows its
 * steps in a dialog. showLoadMaterialDialog shows a waiting spinner, builds the dialog once and
 * then reuses it, resets its panels, and sends M615. The dialog itself only appears when the M615
 * reply reports extrusion. From the dialog, Continue sends M612, and Cancel or the confirmation's
 * Yes switches to the finish panel and sends M613. Done slides up a confirmation panel whose No
 * slides it back. Every reply is handled on the UI thread by substring matching, and an error
 * reply or the M613 resume marker closes the dialog.
 */
package com.elnodex.minytoy.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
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
import com.elnodex.minytoy.utils.UiUtils;

public class PrintingLoadMaterialDialog {
    private Activity mActivity;
    private RelativeLayout rlWarmUpView;
    private RelativeLayout rlLoadFinishView;
    private Client mClient;
    /**
     * Built on first show and kept for later shows, so the view fields here stay null until
     * showLoadMaterialDialog has run once.
     */
    private Dialog mPrintingLoadMaterialDialog;
    private Button btnLoadContinue;
    /**
     * Spinner shown while waiting for the printer after M615. Only the timeout, extrusion and
     * error replies dismiss it; the ready and time-over replies leave it up.
     */
    private CustomProgress mProgress;
    private RelativeLayout rlConfirmView;
    private LinearLayout llConfirmView;
    private LinearLayout llBtnsView;
    private TextView mLoadMaTempProgress;
    private String TAG = "LOAD_MATERIAL_DIALOG";
    /**
     * Screen width in pixels, read once at construction. The dialog's window size is derived from
     * it.
     */
    private int mScreenWidth;

    public PrintingLoadMaterialDialog(Activity activity, Client client) {
        this.mActivity = activity;
        this.mClient = client;
        // Must run before the dialog is first built, because the window width and height are
        // computed from mScreenWidth.
        initScreenSizeData();
        mProgress = new CustomProgress(activity);
    }

    private void initScreenSizeData() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
    }

    /**
     * Starts a load. The spinner appears now, while the dialog stays hidden until the M615 reply
     * reports extrusion. Repeated calls reuse the built dialog and only reset its text and panels.
     */
    public void showLoadMaterialDialog() {
        if(mProgress == null) {
            mProgress = new CustomProgress(mActivity);
        }

        mProgress.showCustomProgress(UiUtils.getString(R.string.progress_printing_load_filament_waiting));
        // Layout lookup, listeners and window sizing happen once. Later calls skip this block and
        // keep the same views.
        if(mPrintingLoadMaterialDialog == null) {
            View layout = mActivity.getLayoutInflater().inflate(R.layout.dialog_printing_load_material, null);
            rlWarmUpView = (RelativeLayout) layout.findViewById(R.id.rl_warm_up);
            rlLoadFinishView = (RelativeLayout) layout.findViewById(R.id.rl_load_finish);
            llConfirmView = (LinearLayout) layout.findViewById(R.id.ll_confirm_view);
            rlConfirmView = (RelativeLayout) layout.findViewById(R.id.rl_confirm);
            llBtnsView = (LinearLayout) layout.findViewById(R.id.ll_btns);
            mLoadMaTempProgress = (TextView) layout.findViewById(R.id.tv_temp_progress);
            ImageButton btnWarmCancel = (ImageButton) layout.findViewById(R.id.ib_warm_up_cancel);
            Button btnLoadDone = (Button) layout.findViewById(R.id.btn_load_done);
            Button btnLoadCancel = (Button) layout.findViewById(R.id.btn_load_cancel);
            btnLoadContinue = (Button) layout.findViewById(R.id.btn_load_continue);
            Button btnLoadConfirmYes = (Button) layout.findViewById(R.id.btn_load_confirm_yes);
            Button btnLoadConfirmNo = (Button) layout.findViewById(R.id.btn_load_confirm_no);
            mPrintingLoadMaterialDialog = new Dialog(mActivity, R.style.Load_Material_Dialog_Theme);
            // With touch-outside and back cancelling both off, the dialog only closes through
            // dismissLoadMaterialDialog after a printer reply.
            mPrintingLoadMaterialDialog.setCanceledOnTouchOutside(false);
            mPrintingLoadMaterialDialog.setCancelable(false);
            mPrintingLoadMaterialDialog.setContentView(layout);
            btnWarmCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            btnLoadCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickLoadMaterialCancel();
                }
            });
            btnLoadDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The overlay is made clickable so it consumes touches aimed at the buttons
                    // behind it.
                    rlConfirmView.setVisibility(View.VISIBLE);
                    rlConfirmView.setClickable(true);
                    // The panel slides from one own height below its place up into position over
                    // 800 ms.
                    TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                    ta.setDuration(800);
                    llConfirmView.startAnimation(ta);
                }
            });
            // Yes on the confirmation panel ends loading the same way as Cancel.
            btnLoadConfirmYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickLoadMaterialConfirmYes();
                }
            });
            btnLoadConfirmNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickLoadMaterialConfirmNo();
                }
            });
            btnLoadContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickContinueLoadMaterial();
                }
            });
            Window win = mPrintingLoadMaterialDialog.getWindow();
            // Removing the decor padding lets the layout fill exactly the size set below.
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            // The width is 80% of the screen and the height is 1.2 times that. For a 1080 px
            // screen this gives 864 by 1036 after truncation.
            lp.width = (int)(mScreenWidth * 0.8F);
            lp.height = (int)(lp.width * 1.2F);
            win.setAttributes(lp);
            // Each main button is half the dialog width, for example 432 for an 864 wide dialog.
            // setBtnSize derives height and margin from that.
            setBtnSize(btnLoadDone, (int)(lp.width * 0.5));
            setBtnSize(btnLoadCancel, (int)(lp.width * 0.5));
            setBtnSize(btnLoadContinue, (int)(lp.width * 0.5));
        }

        // Reset on every show so a reused dialog does not keep an earlier step's state.
        mLoadMaTempProgress.setText(UiUtils.getString(R.string.load_material_warm_progress));
        // At first only the button row is visible. The warm-up, confirmation and finish panels are
        // hidden.
        setLoadMaterialViewVis(false, true, false, false);
        sendM615StartLoadFilament();
    }

    /**
     * Casts to LinearLayout params, so the button must sit in a LinearLayout. Height is 30% of the
     * width and the top margin is 10% of that height. For a size of 432 this gives a height of 129
     * and a margin of 12 after truncation.
     */
    private void setBtnSize(Button btn, int size) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = (int)(0.3 * size);
        layoutParams.setMargins(0, (int)(0.1 * layoutParams.height), 0, 0);
        btn.setLayoutParams(layoutParams);
    }

    private void clickContinueLoadMaterial() {
        sendM612ContinueLoadFilament();
    }

    private void clickLoadMaterialConfirmYes() {
        clickLoadMaterialCancel();
    }

    /**
     * Reverses the Done slide: the panel moves down by its own height over 800 ms. Only when that
     * ends is the overlay made non-clickable and hidden, so it keeps blocking the buttons during
     * the slide. The listener can be attached after startAnimation because the animation only
     * advances on later frames.
     */
    private void clickLoadMaterialConfirmNo() {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        ta.setDuration(800);
        llConfirmView.startAnimation(ta);
        ta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rlConfirmView.setClickable(false);
                setLoadMaterialViewVis(false, true , false, false);
            }
        });
    }

    /**
     * Does nothing when the dialog was never built or is not showing.
     */
    private void dismissLoadMaterialDialog() {
        if(mPrintingLoadMaterialDialog != null) {
            if(!mPrintingLoadMaterialDialog.isShowing()) {
                return;
            }

            mPrintingLoadMaterialDialog.dismiss();
        }
    }

    /**
     * Shows only the finish panel right away, before the printer replies. The dialog closes on the
     * resume marker, a timeout or an error reply to M613.
     */
    private void clickLoadMaterialCancel() {
        setLoadMaterialViewVis(false, false, false, true);
        sendM613CancelLoadFilament();
    }

    private void sendM613CancelLoadFilament() {
        // The client holds the command to send, so it is set right before each send. Each send
        // here keeps this set-then-send order.
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M613", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.PRINTING_LOAD_SEND_M613, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                // The reply callback may arrive off the UI thread, so the view changes are posted
                // to it.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checks run in order and the first matching marker wins. Any other reply
                        // leaves the dialog as it is.
                        if(txt.contains("BEGPASERESUMENDPAS")) {
                            dismissLoadMaterialDialog();
                        }
                        else if(txt.contains("TIMEOUT")) {
                            dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the printer to continue loading. A ready reply restarts the client's timeout count and
     * greys out Continue. A time-over or timeout reply enables Continue again, and an error reply
     * closes the dialog.
     */
    private void sendM612ContinueLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M612", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.PRINTING_LOAD_SEND_M612, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(txt.contains("BEGPASEREADYENDPAS")) {
                            mClient.resetTimeCount(TimeOut.PRINTING_LOAD_SEND_M612);
                            btnLoadContinue.setEnabled(false);
                            btnLoadContinue.setTextColor(Color.GRAY);
                        }
                        else if(txt.contains("BEGPASTIMEOVERENDPAS")) {
                            btnLoadContinue.setEnabled(true);
                            btnLoadContinue.setTextColor(Color.WHITE);
                        }
                        else if(txt.contains("TIMEOUT")) {
                            btnLoadContinue.setEnabled(true);
                            btnLoadContinue.setTextColor(Color.WHITE);
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts the load. Unlike the other senders, it also updates the spinner and is the only place
     * that shows the dialog.
     */
    private void sendM615StartLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M615", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.PRINTING_LOAD_SEND_M615, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                System.out.println("加载收到 =" + txt);
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The ready marker only resets the client's timeout count, so the spinner
                        // keeps showing.
                        if(txt.contains("BEGPASEREADYENDPAS")) {
                            mClient.resetTimeCount(10);
                        }
                        else if(txt.contains("BEGPASTIMEOVERENDPAS")) {
                            btnLoadContinue.setEnabled(true);
                            btnLoadContinue.setTextColor(Color.WHITE);
                        }
                        else if(txt.contains("TIMEOUT")) {
                            btnLoadContinue.setEnabled(true);
                            btnLoadContinue.setTextColor(Color.WHITE);
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                            mProgress.dismiss();
                        }
                        else if(txt.contains("BEGPASEXTRUDENDPAS")) {
                            btnLoadContinue.setEnabled(false);
                            btnLoadContinue.setTextColor(Color.GRAY);
                            System.out.println("LOADFI:1");
                            if(mPrintingLoadMaterialDialog != null) {
                                mPrintingLoadMaterialDialog.show();
                                System.out.println("LOADFI:2");
                            }

                            mProgress.dismiss();
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                            mProgress.dismiss();
                        }
                    }
                });

            }
        });
    }

    /**
     * Each flag maps true to VISIBLE and false to INVISIBLE. Hidden panels keep their
     * layout space, so the dialog size does not change between steps.
     */
    private void setLoadMaterialViewVis(boolean warmUP, boolean btnsView, boolean confirm, boolean loadFinish) {
        if(warmUP) {
            rlWarmUpView.setVisibility(View.VISIBLE);
        }
        else {
            rlWarmUpView.setVisibility(View.INVISIBLE);
        }

        if(btnsView) {
            llBtnsView.setVisibility(View.VISIBLE);
        }
        else {
            llBtnsView.setVisibility(View.INVISIBLE);
        }

        if(confirm) {
            rlConfirmView.setVisibility(View.VISIBLE);
        }
        else {
            rlConfirmView.setVisibility(View.INVISIBLE);
        }

        if(loadFinish) {
            rlLoadFinishView.setVisibility(View.VISIBLE);
            return;
        }

        rlLoadFinishView.setVisibility(View.INVISIBLE);
    }
}
