package com.elnodex.minytoy.views;

import android.app.Activity;
import android.app.Dialog;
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
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.UiUtils;

/**
 * Drives the filament-load flow. A progress indicator is shown first, and the dialog itself only
 * appears once the M615 reply reports extrusion. The dialog is built once and reused on later
 * calls.
 */
public class PrintingLoadMaterialDialog {
    private Activity mActivity;
    private RelativeLayout rlWarmUpView;
    private RelativeLayout rlLoadFinishView;
    private Client mClient;
    private Dialog mPrintingLoadMaterialDialog;
    private Button btnLoadContinue;
    private CustomProgress mProgress;
    private RelativeLayout rlConfirmView;
    private LinearLayout llConfirmView;
    private LinearLayout llBtnsView;
    private TextView mLoadMaTempProgress;
    private String TAG;
    private int mScreenWidth;

    public PrintingLoadMaterialDialog(Activity activity, Client client) {
        this.TAG = "LOAD_MATERIAL_DIALOG";
        this.mActivity = activity;
        this.mClient = client;
        // The width is read once here, so the dialog size follows the screen width at construction
        // time.
        this.initScreenSizeData();
        this.mProgress = new CustomProgress(activity);
    }

    private void initScreenSizeData() {
        Display display = this.mActivity.getWindowManager().getDefaultDisplay();
        this.mScreenWidth = display.getWidth();
    }

    public void showLoadMaterialDialog() {
        Button btnLoadConfirmNo;
        Button btnLoadConfirmYes;
        Button btnLoadCancel;
        Button btnLoadDone;
        // The progress indicator is reused across calls and recreated only if missing.
        if(this.mProgress == null) {
            this.mProgress = new CustomProgress(this.mActivity);
        }

        this.mProgress.showCustomProgress(UiUtils.getString(R.string.progress_printing_load_filament_waiting));
        // Views and listeners are set up only on the first call. Every field used by the callbacks
        // below is assigned here, so the other methods rely on this having run.
        if(this.mPrintingLoadMaterialDialog == null) {
            View layout = this.mActivity.getLayoutInflater().inflate(R.layout.dialog_printing_load_material, null);
            this.rlWarmUpView = RelativeLayout.class.cast(layout.findViewById(R.id.rl_warm_up));
            this.rlLoadFinishView = RelativeLayout.class.cast(layout.findViewById(R.id.rl_load_finish));
            this.llConfirmView = LinearLayout.class.cast(layout.findViewById(R.id.ll_confirm_view));
            this.rlConfirmView = RelativeLayout.class.cast(layout.findViewById(R.id.rl_confirm));
            this.llBtnsView = LinearLayout.class.cast(layout.findViewById(R.id.ll_btns));
            this.mLoadMaTempProgress = TextView.class.cast(layout.findViewById(R.id.tv_temp_progress));
            ImageButton btnWarmCancel = ImageButton.class.cast(layout.findViewById(R.id.ib_warm_up_cancel));
            btnLoadDone = Button.class.cast(layout.findViewById(R.id.btn_load_done));
            btnLoadCancel = Button.class.cast(layout.findViewById(R.id.btn_load_cancel));
            this.btnLoadContinue = Button.class.cast(layout.findViewById(R.id.btn_load_continue));
            btnLoadConfirmYes = Button.class.cast(layout.findViewById(R.id.btn_load_confirm_yes));
            btnLoadConfirmNo = Button.class.cast(layout.findViewById(R.id.btn_load_confirm_no));
            // The dialog cannot be closed by the back key or an outside touch. It closes only
            // through dismissLoadMaterialDialog, driven by device replies.
            this.mPrintingLoadMaterialDialog = new Dialog(this.mActivity, R.style.Load_Material_Dialog_Theme);
            this.mPrintingLoadMaterialDialog.setCanceledOnTouchOutside(false);
            this.mPrintingLoadMaterialDialog.setCancelable(false);
            this.mPrintingLoadMaterialDialog.setContentView(layout);
            btnWarmCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            btnLoadCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PrintingLoadMaterialDialog.this.clickLoadMaterialCancel();
                }
            });
            btnLoadDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // 0 is View.VISIBLE. The overlay is made clickable so it consumes touches
                    // aimed at the buttons behind it.
                    PrintingLoadMaterialDialog.this.rlConfirmView.setVisibility(0);
                    PrintingLoadMaterialDialog.this.rlConfirmView.setClickable(true);
                    // Type 1 is Animation.RELATIVE_TO_SELF. The panel slides from one own height
                    // below its place up into position over 800 ms.
                    TranslateAnimation ta = new TranslateAnimation(1, 0f, 1, 0f, 1, 1f, 1, 0f);
                    ta.setDuration(800);
                    PrintingLoadMaterialDialog.this.llConfirmView.startAnimation(ta);
                }
            });
            btnLoadConfirmYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PrintingLoadMaterialDialog.this.clickLoadMaterialConfirmYes();
                }
            });
            btnLoadConfirmNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PrintingLoadMaterialDialog.this.clickLoadMaterialConfirmNo();
                }
            });
            this.btnLoadContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PrintingLoadMaterialDialog.this.clickContinueLoadMaterial();
                }
            });
            Window win = this.mPrintingLoadMaterialDialog.getWindow();
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            // Example: a 1080 px wide screen gives an 864 px wide, 1036 px tall window (864 * 1.2
            // = 1036.8, truncated).
            lp.width = (int)(this.mScreenWidth * 0.8F);
            lp.height = (int)(lp.width * 1.2F);
            win.setAttributes(lp);
            // Each button is half the window width, e.g. 432 px for an 864 px window.
            this.setBtnSize(btnLoadDone, (int)(lp.width * 0.5));
            this.setBtnSize(btnLoadCancel, (int)(lp.width * 0.5));
            this.setBtnSize(this.btnLoadContinue, (int)(lp.width * 0.5));
        }

        // Text and panel visibility are reset on every call, because the reused dialog may still
        // hold the state of a previous run.
        this.mLoadMaTempProgress.setText(UiUtils.getString(R.string.load_material_warm_progress));
        this.setLoadMaterialViewVis(false, true, false, false);
        this.sendM615StartLoadFilament();
    }

    /**
     * Height is 30% of the width and the top margin is 10% of that height. Example: 432 gives 129
     * px tall (129.6 truncated) and a 12 px margin. The button must sit in a LinearLayout, or the
     * cast fails.
     */
    private void setBtnSize(Button btn, int size) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = (int)(0.3 * size);
        layoutParams.setMargins(0, (int)(0.1 * layoutParams.height), 0, 0);
        btn.setLayoutParams(layoutParams);
    }

    private void clickContinueLoadMaterial() {
        this.sendM612ContinueLoadFilament();
    }

    /**
     * Confirming goes through the same path as the cancel button.
     */
    private void clickLoadMaterialConfirmYes() {
        this.clickLoadMaterialCancel();
    }

    private void clickLoadMaterialConfirmNo() {
        // This is the reverse of the slide-in: from its place down by one own height.
        TranslateAnimation ta = new TranslateAnimation(1, 0f, 1, 0f, 1, 0f, 1, 1f);
        ta.setDuration(800);
        this.llConfirmView.startAnimation(((Animation)ta));
        // The listener is attached after the start, which works because the animation only begins
        // running on a later frame.
        ta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Only after the slide-out finishes is the overlay hidden and the button row restored.
            public void onAnimationEnd(Animation animation) {
                PrintingLoadMaterialDialog.this.rlConfirmView.setClickable(false);
                PrintingLoadMaterialDialog.this.setLoadMaterialViewVis(false, true , false, false);
            }
        });
    }

    /**
     * Does nothing if the dialog was never built or is not showing.
     */
    private void dismissLoadMaterialDialog() {
        if(this.mPrintingLoadMaterialDialog != null) {
            if(!this.mPrintingLoadMaterialDialog.isShowing()) {
                return;
            }

            this.mPrintingLoadMaterialDialog.dismiss();
        }
    }

    /**
     * The finishing panel is shown at once, but the dialog stays open until the M613 reply
     * arrives.
     */
    private void clickLoadMaterialCancel() {
        this.setLoadMaterialViewVis(false, false, false, true);
        this.sendM613CancelLoadFilament();
    }

    private void sendM613CancelLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M613", true, true);
        // The command is set on the client before sending, since sendCommandInfo takes no command
        // of its own.
        this.mClient.setCommandInfo(commandInfo);
        this.mClient.sendCommandInfo(5, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                // View updates are posted to the UI thread so the reply handler may be called from
                // any thread. Replies matching no branch are ignored.
                PrintingLoadMaterialDialog.this.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(txt.contains("BEGPASERESUMENDPAS")) {
                            PrintingLoadMaterialDialog.this.dismissLoadMaterialDialog();
                        }
                        else if(txt.contains("TIMEOUT")) {
                            PrintingLoadMaterialDialog.this.dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            PrintingLoadMaterialDialog.this.dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                        }
                    }
                });
            }
        });
    }

    private void sendM612ContinueLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M612", true, true);
        this.mClient.setCommandInfo(commandInfo);
        this.mClient.sendCommandInfo(10, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                PrintingLoadMaterialDialog.this.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Once the device is ready the continue button is disabled. It is enabled
                        // again on a TIMEOVER or TIMEOUT reply.
                        if(txt.contains("BEGPASEREADYENDPAS")) {
                            PrintingLoadMaterialDialog.this.mClient.resetTimeCount(10);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(false);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-7829368);
                        }
                        else if(txt.contains("BEGPASTIMEOVERENDPAS")) {
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(true);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-1);
                        }
                        else if(txt.contains("TIMEOUT")) {
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(true);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-1);
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            PrintingLoadMaterialDialog.this.dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                        }
                    }
                });

            }
        });
    }

    private void sendM615StartLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGPAS", "ENDPAS", "M615", true, true);
        this.mClient.setCommandInfo(commandInfo);
        // The progress indicator is dismissed on TIMEOUT, EXTRUD and PASERR. On TIMEOUT the dialog
        // is never shown.
        this.mClient.sendCommandInfo(50, new ISocketResponse() {
            public void onSocketResponse(final String txt) {
                System.out.println("加载收到 =" + txt);
                PrintingLoadMaterialDialog.this.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(txt.contains("BEGPASEREADYENDPAS")) {
                            PrintingLoadMaterialDialog.this.mClient.resetTimeCount(10);
                        }
                        else if(txt.contains("BEGPASTIMEOVERENDPAS")) {
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(true);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-1);
                        }
                        else if(txt.contains("TIMEOUT")) {
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(true);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-1);
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                            PrintingLoadMaterialDialog.this.mProgress.dismiss();
                        }
                        else if(txt.contains("BEGPASEXTRUDENDPAS")) {
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setEnabled(false);
                            PrintingLoadMaterialDialog.this.btnLoadContinue.setTextColor(-7829368);
                            System.out.println("LOADFI:1");
                            if(PrintingLoadMaterialDialog.this.mPrintingLoadMaterialDialog != null) {
                                PrintingLoadMaterialDialog.this.mPrintingLoadMaterialDialog.show();
                                System.out.println("LOADFI:2");
                            }

                            PrintingLoadMaterialDialog.this.mProgress.dismiss();
                        }
                        else if(txt.contains("BEGPASPASERRENDPAS")) {
                            PrintingLoadMaterialDialog.this.dismissLoadMaterialDialog();
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_printing_load_filament_error);
                            PrintingLoadMaterialDialog.this.mProgress.dismiss();
                        }
                    }
                });

            }
        });
    }

    /**
     * Each flag maps true to VISIBLE (0) and false to INVISIBLE (4). Hidden panels keep their
     * layout space, so the dialog size does not change between steps.
     */
    private void setLoadMaterialViewVis(boolean warmUP, boolean btnsView, boolean confirm, boolean loadFinish) {
        if(warmUP) {
            this.rlWarmUpView.setVisibility(0);
        }
        else {
            this.rlWarmUpView.setVisibility(4);
        }

        if(btnsView) {
            this.llBtnsView.setVisibility(0);
        }
        else {
            this.llBtnsView.setVisibility(4);
        }

        if(confirm) {
            this.rlConfirmView.setVisibility(0);
        }
        else {
            this.rlConfirmView.setVisibility(4);
        }

        if(loadFinish) {
            this.rlLoadFinishView.setVisibility(0);
            return;
        }

        this.rlLoadFinishView.setVisibility(4);
    }
}
