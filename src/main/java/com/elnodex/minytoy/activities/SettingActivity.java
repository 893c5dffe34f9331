/*
 * Settings screen for a device reached through the socket client in mClient. Two tabs switch
 * between a debug panel and an advanced panel. From these the user jogs the X, Y, Z and E axes,
 * homes, saves the IP address kept by SharfUtils, and runs a nozzle-height calibration. Every
 * device action builds a CommandInfo holding begin and end markers plus the command text, passes
 * it to mClient with setCommandInfo, then calls sendCommandInfo with a timeout key and a callback
 * that reads the marked reply. Calibration runs as a chain: a confirm dialog, an M36 temperature
 * read, then a dialog that sends M5, polls M854 after each 0.05 step, and ends with M6 (save, then
 * M851) or M9 (cancel). Callbacks that change views switch to the UI thread with runOnUiThread.
 */
package com.elnodex.minytoy.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elnodex.minytoy.R;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.UiUtils;
import com.elnodex.minytoy.views.ThreePointsView;

public class SettingActivity extends BaseActivity implements OnClickListener {

    /**
     * Base of every displayed level: a device number r is shown as LEV_STEP - r + 0.5, so a
     * reading of 2.3 shows as 6.2.
     */
    private static final int LEV_STEP = 8;
    @ViewInject(R.id.tv_title_setting)
    private TextView tvTitle;
    @ViewInject(R.id.btn_debug)
    private TextView btnDebug;
    @ViewInject(R.id.fl_setting)
    private FrameLayout flContent;
    @ViewInject(R.id.view_line)
    private View vLine;
    @ViewInject(R.id.btn_advance)
    private TextView btnAdavance;
    @ViewInject(R.id.ll_debug)
    private LinearLayout llDebug;
    @ViewInject(R.id.ll_advance)
    private LinearLayout llAdvance;
    @ViewInject(R.id.btnXPos)
    private Button btnXPos;
    @ViewInject(R.id.btnXNeg)
    private Button btnXNeg;
    @ViewInject(R.id.btnYPos)
    private Button btnYPos;
    @ViewInject(R.id.btnYNeg)
    private Button btnYNeg;
    @ViewInject(R.id.btnZPos)
    private Button btnZPos;
    @ViewInject(R.id.btnZNeg)
    private Button btnZNeg;
    @ViewInject(R.id.btnEPos)
    private Button btnEPos;
    @ViewInject(R.id.btnENeg)
    private Button btnENeg;
    @ViewInject(R.id.btnHome)
    private Button btnHome;
    @ViewInject(R.id.rb_1)
    private RadioButton rbStep1;
    @ViewInject(R.id.rb_5)
    private RadioButton rbStep5;
    @ViewInject(R.id.rb_10)
    private RadioButton rbStep10;
    @ViewInject(R.id.rg_steps)
    private RadioGroup rgSteps;
    @ViewInject(R.id.et_set_ip_1)
    private EditText etSetIP1;
    @ViewInject(R.id.et_set_ip_2)
    private EditText etSetIP2;
    @ViewInject(R.id.et_set_ip_3)
    private EditText etSetIP3;
    @ViewInject(R.id.et_set_ip_4)
    private EditText etSetIP4;
    @ViewInject(R.id.tv_current_ip)
    private TextView tvCurrentIP;
    @ViewInject(R.id.btn_save_ip)
    private Button btnSaveIP;
    @ViewInject(R.id.btn_cal)
    private Button btnCalDev;
    @ViewInject(R.id.tv_firmware_version)
    private TextView tvFirmwareVersion;
    /**
     * Guards the one-time button sizing, because the global layout listener fires on every layout
     * pass.
     */
    boolean isLayoutDone = false;
    /**
     * Jog distance text that goes straight into the G1 command; it is one of "1", "5" or "10", set
     * by the step radio group.
     */
    private String minStep = "1";
    private Toolbar toolbar;
    /**
     * True between a "HOMING" and a "HOMED" reply to G27; while it is true, Home shows a toast
     * instead of sending again.
     */
    private boolean isHoming = false;
    private Dialog mCalDeviceDialog;
    private Dialog mCalDeviceWarming;
    private TextView mBaseLine;
    private TextView mLine;
    private TextView mHistoryValue;
    private TextView tvCurrentValue;
    private TextView tvPreparingWarm;
    private LinearLayout llCalDev;
    /**
     * Set when the calibration dialog is freshly built, so the first M854 reply places the moving
     * line against the saved value. Up and Down clear it, and after that only moveTheLine shifts
     * the line.
     */
    private boolean flagInitLines = false;
    /**
     * Last M854 reading after the LEV_STEP transform and rounding to two decimals, not the raw
     * device number.
     */
    private float mCurrentValue;
    /**
     * Lets socketErrorDismissAllDialog act on only the first off-line report, until initData sets
     * it back to true.
     */
    private boolean isNeedShowSocketChange = true;
    private Dialog mTempOverWarming;
    private TextView tvTitile;
    TextView mTVCalDeviceWarmtTitle;
    ThreePointsView threePointsView;
    @Override
    protected void initView() {
        initStatusBar();
        setContentView(R.layout.activity_setting);
        ViewUtils.inject(this);

        // Button sizes depend on the frame's measured height, which is only known after layout, so
        // they are set from a layout listener rather than directly here.
        flContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if(!isLayoutDone){
                    int flHeight = flContent.getHeight();
                    // Each jog button is 70% of a fifth of the frame height; a 1000 px frame gives
                    // 140 px squares.
                    int singleheight = (int)(flHeight/5f * 0.7);
                    setBtnSize(btnXPos, singleheight, 0);
                    // Negative buttons get a left margin of 0.4 of the size (56 px for 140), which
                    // spaces them from the positive button beside them.
                    setBtnSize(btnXNeg, singleheight, singleheight);
                    setBtnSize(btnYPos, singleheight, 0);
                    setBtnSize(btnYNeg, singleheight, singleheight);
                    setBtnSize(btnZPos, singleheight, 0);
                    setBtnSize(btnZNeg, singleheight, singleheight);
                    setBtnSize(btnEPos, singleheight, 0);
                    setBtnSize(btnENeg, singleheight, singleheight);
                    setBtnSize(btnHome, singleheight, 0);

                    // Once this is set, later layout passes skip the block, including the passes
                    // that setBtnSize itself triggers.
                    isLayoutDone = true;
                }
            }
        });

        initToolBar();

        initButtons();

        initAnimLine();
        rbStep1.setChecked(true);

        tvCurrentIP.setText(SharfUtils.getIp(this));
        tvFirmwareVersion.setText(SharfUtils.getString(this, "M118_FV", "null"));
    }


    /**
     * Makes the button a square of size by size, with a top margin of 30% of size and a left
     * margin of 40% of leftMargin. The cast requires the button's parent to be a LinearLayout.
     */
    private void setBtnSize(Button btn, int size, int leftMargin){
        LinearLayout.LayoutParams layoutParams =(android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();

        layoutParams.width = size;
        layoutParams.height = size;
        layoutParams.setMargins((int)(leftMargin * 0.4), (int)(size * 0.3), 0, 0);

        btn.setLayoutParams(layoutParams);
    }

    /**
     * Refreshes the connection dots from the client each time the screen becomes visible, not only
     * when it is created.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initThreePointsView();
    }

    /**
     * Tints the status and navigation bars; these setters exist only from API 21, so older devices
     * keep the default bars.
     */
    @SuppressLint("NewApi")
    private  void initStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xf05ac1f3);
            window.setNavigationBarColor(0xf05ac1f3);
        }
    }

    /**
     * The toolbar's own title is blanked and the text goes into tvTitle instead; the up arrow
     * closes the activity.
     */
    private void initToolBar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvTitle.setText(getResources().getString(R.string.setting_title));
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sizes the tab underline to half the screen width so it covers exactly one of the two tabs.
     */
    private void initAnimLine(){
        FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) vLine.getLayoutParams();
        layoutParams.width = getWindowManager().getDefaultDisplay().getWidth() / 2;
        vLine.setLayoutParams(layoutParams);
    }

    /**
     * Slides the underline over 200 ms from wherever it is now to half the screen width, which
     * puts it under the second tab. Starting from the current translation keeps a tap during a
     * running animation smooth.
     */
    private void Line2Right(){
        float curTranslationX = vLine.getTranslationX();
        ObjectAnimator animator = ObjectAnimator.ofFloat(vLine, "translationX", curTranslationX, getWindowManager().getDefaultDisplay().getWidth() / 2);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Slides the underline back to translation 0, under the first tab.
     */
    private void Line2Left(){
        float curTranslationX = vLine.getTranslationX();
        ObjectAnimator animator = ObjectAnimator.ofFloat(vLine, "translationX", curTranslationX, 0);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * The debug tab starts selected. The step listener maps each radio id to its jog distance and
     * falls back to "1" for any other id.
     */
    private void initButtons(){
        btnDebug.setOnClickListener(this);
        btnAdavance.setOnClickListener(this);
        btnDebug.setSelected(true);
        btnXNeg.setOnClickListener(this);
        btnXPos.setOnClickListener(this);
        btnYNeg.setOnClickListener(this);
        btnYPos.setOnClickListener(this);
        btnZNeg.setOnClickListener(this);
        btnZPos.setOnClickListener(this);
        btnENeg.setOnClickListener(this);
        btnEPos.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnSaveIP.setOnClickListener(this);
        btnCalDev.setOnClickListener(this);

        rgSteps.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_1:
                        minStep = "1";
                        break;
                    case R.id.rb_5:
                        minStep = "5";
                        break;
                    case R.id.rb_10:
                        minStep = "10";
                        break;
                    default:
                        minStep = "1";
                        break;
                }
            }
        });
    }

    /**
     * Tab buttons swap which panel is visible and move the underline. Jog buttons pass the axis
     * letter, with an optional "-", to sendTheStep. Note that btnZPos sends "Z-" and btnZNeg sends
     * "Z", the reverse of the X, Y and E buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_debug:
                btnDebug.setSelected(true);
                btnAdavance.setSelected(false);
                Line2Left();
                llDebug.setVisibility(View.VISIBLE);
                llAdvance.setVisibility(View.GONE);
                break;
            case R.id.btn_advance:
                btnDebug.setSelected(false);
                btnAdavance.setSelected(true);
                Line2Right();
                llDebug.setVisibility(View.GONE);
                llAdvance.setVisibility(View.VISIBLE);
                break;
            case R.id.btnXPos:
                sendTheStep("X");
                break;
            case R.id.btnXNeg:
                sendTheStep("X-");
                break;
            case R.id.btnYPos:
                sendTheStep("Y");
                break;
            case R.id.btnYNeg:
                sendTheStep("Y-");
                break;
            case R.id.btnZPos:
                sendTheStep("Z-");
                break;
            case R.id.btnZNeg:
                sendTheStep("Z");
                break;
            case R.id.btnEPos:
                sendTheStep("E");
                break;
            case R.id.btnENeg:
                sendTheStep("E-");
                break;
            case R.id.btnHome:
                clickHomeing();
                break;
            case R.id.btn_save_ip:
                clickSaveIp();
                break;
            case R.id.btn_cal:
                clickCalDevice();
                break;

            default:
                break;
        }
    }

    /**
     * Calibration opens only the confirmation dialog here; nothing is sent to the device until the
     * user answers yes.
     */
    private void clickCalDevice() {
        if(!cannotDoNextStep()){
            showCalDeviceWarmimg();
        }
    }

    /**
     * Each of the four boxes is trimmed and checked on its own. The address is built from the text
     * as typed, so "010" stays "010" in the saved address. The boxes are cleared only after a
     * successful save, so a rejected entry stays editable.
     */
    private void clickSaveIp() {
        String st1 = etSetIP1.getText().toString().trim();
        String st2 = etSetIP2.getText().toString().trim();
        String st3 = etSetIP3.getText().toString().trim();
        String st4 = etSetIP4.getText().toString().trim();

        if(judgeIpDoman(st1) && judgeIpDoman(st2) && judgeIpDoman(st3) && judgeIpDoman(st4)){
            String newIp = st1+"."+st2+"."+st3+"."+st4;
            tvCurrentIP.setText(newIp);
            SharfUtils.setIp(this, newIp);
            UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_new_ip_succ);
            etSetIP1.setText("");
            etSetIP2.setText("");
            etSetIP3.setText("");
            etSetIP4.setText("");
        }else{
            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_input_vaild_ip);
        }
    }

    /**
     * Accepts a decimal integer from 0 to 255. Empty, null, non-numeric or out-of-range text gives
     * false; for example "256" and "-1" fail the range check and "1a" fails parsing.
     */
    private boolean judgeIpDoman(String st) {
        boolean valid = false;
        if(st == null || st.equals("")){
            return false;
        }
        try {
            int res = Integer.parseInt(st);
            if(res >= 0 && res <= 255){
                valid = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Builds a relative move: G91 switches to relative positioning, G1 moves by the step, and G90
     * restores absolute positioning. With type "X-" and minStep "5" the text is "G91\r\nG1 X-5
     * F2000\r\nG90". E moves use feed rate 100, Z moves 1000, and X and Y 2000.
     */
    private void sendTheStep(String type){
        if(!cannotDoNextStep()){
            CommandInfo commandInfo = null;
            if(type.contains("E")){
                commandInfo	= new CommandInfo("", "", "G91\r\nG1 "+type+minStep+" F100\r\nG90", true, false);
            }else if(type.contains("Z")){
                commandInfo	= new CommandInfo("", "", "G91\r\nG1 "+type+minStep+" F1000\r\nG90", true, false);
            }else{
                commandInfo	= new CommandInfo("", "", "G91\r\nG1 "+type+minStep+" F2000\r\nG90", true, false);
            }
            // The command must be set on the client before sendCommandInfo, which sends whichever
            // command the client currently holds.
            mClient.setCommandInfo(commandInfo);
            // The reply is not used; recProcessDone is called right after sending, without waiting
            // for it.
            mClient.sendCommandInfo(TimeOut.SETTING_SEND_G91, new ISocketResponse() {

                @Override
                public void onSocketResponse(String txt) {
                }
            });
            mClient.recProcessDone();
        }
    }

    /**
     * While a homing reply has marked the device as busy, a tap only shows the homing toast. The
     * callback only flips isHoming from the HOMING or HOMED markers and touches no views, so it
     * runs without switching threads.
     */
    private void clickHomeing() {
        if(!cannotDoNextStep()){
            if(isHoming){
                UiUtils.showToast(R.drawable.icon_toast_ok, R.string.progress_debug_homeing);
            }else{
                CommandInfo commandInfo = new CommandInfo("BEGHOM", "ENDHOM", "G27", true, false);
                mClient.setCommandInfo(commandInfo );
                mClient.sendCommandInfo(TimeOut.SETTING_SEND_G27, new ISocketResponse() {

                    @Override
                    public void onSocketResponse(String txt) {
                        // Matching needs the whole marked reply, with the begin marker, status and
                        // end marker joined together, as in "BEGHOMHOMINGENDHOM".
                        if(txt.contains("BEGHOMHOMINGENDHOM")){
                            isHoming = true;
                        }else if(txt.contains("BEGHOMHOMEDENDHOM")){
                            isHoming = false;
                        }
                    }
                });
            }
        }
    }
    /**
     * Builds the calibration dialog on first use and reuses it while the field holds it. The reply
     * handlers null the field on dismiss, so the next session rebuilds the dialog and sets
     * flagInitLines again. Back and outside touches cannot close it; only its buttons or a reply
     * can. Each show resets it to the preparing text with the buttons hidden, then sends M5.
     */
    private void showCalDeviceDialog(){
        if(mCalDeviceDialog == null){
            flagInitLines = true;
            View layout = View.inflate(this, R.layout.dialog_cal_device, null);
            Button btnCancel = (Button) layout.findViewById(R.id.btn_cal_cancel);
            Button btnSave = (Button) layout.findViewById(R.id.btn_save_change);
            Button btnUp = (Button) layout.findViewById(R.id.btn_cal_up);
            Button btnDown = (Button) layout.findViewById(R.id.btn_cal_down);
            mLine = (TextView) layout.findViewById(R.id.tv_current_long_line);
            mHistoryValue = (TextView) layout.findViewById(R.id.tv_history_number);
            // The saved offset is shown with the same transform as live readings: a stored 2.3
            // shows as 6.2, and with nothing stored (default 0) it shows 8.5.
            mHistoryValue.setText(String.valueOf(LEV_STEP-SharfUtils.getFloat("LEVE_SAVE", 0)+0.5f));
            tvCurrentValue = (TextView) layout.findViewById(R.id.tv_current_number);
            tvCurrentValue.setText(String.valueOf(LEV_STEP-mCurrentValue+0.5f));
            tvPreparingWarm = (TextView) layout.findViewById(R.id.tv_preparing);
            llCalDev = (LinearLayout) layout.findViewById(R.id.ll_have_btns);
            mBaseLine = (TextView) layout.findViewById(R.id.tv_history_long_line);

            mCalDeviceDialog = new Dialog(this, R.style.Custom_Dialog_Theme);
            mCalDeviceDialog.setCanceledOnTouchOutside(false);
            mCalDeviceDialog.setCancelable(false);

            mCalDeviceDialog.setContentView(layout);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The isShowing check ignores taps that arrive after the dialog has already
                    // been dismissed.
                    if(mCalDeviceDialog != null && mCalDeviceDialog.isShowing()){
                        clickCancel();
                    }
                }
            });

            btnSave.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mCalDeviceDialog != null && mCalDeviceDialog.isShowing()){
                        clickSaveCalDevice();
                    }
                }
            });


            btnUp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickCalUp();
                }
            });
            btnDown.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickCalDown();
                }
            });
            Window win = mCalDeviceDialog.getWindow();
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            // The window becomes a square as wide as the screen, and removing the decor padding
            // lets the content fill it.
            lp.width = mScreenWidth;
            lp.height = lp.width;
            win.setAttributes(lp);
        }
        // The buttons stay hidden until M5 reports that warm-up has ended.
        mCalDeviceDialog.show();
        tvPreparingWarm.setVisibility(View.VISIBLE);
        tvPreparingWarm.setText(UiUtils.getString(R.string.cal_device_preparing));
        llCalDev.setVisibility(View.INVISIBLE);
        sendM5ToPreparingCal();
    }

    /**
     * Lowers the on-screen line by 2 px and sends a relative Z+0.05 move, then re-reads the level
     * so the shown number follows the move. Clearing flagInitLines stops the M854 reply from
     * resetting the position the user has just moved the line to.
     */
    protected void clickCalDown() {
        flagInitLines = false;

        moveTheLine(-1);
        CommandInfo commandInfo = new CommandInfo("", "", "G91\r\nG1 "+"Z0.05"+" F1000\r\nG90", true, false);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G90_DOWN, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
            }
        });
        try {
            // Blocks the calling thread for 10 ms between the move and the level query.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendM854GetCurrentLev();

    }

    /**
     * Mirror of clickCalDown: raises the line by 2 px and sends a relative Z-0.05 move before
     * re-reading the level.
     */
    private void clickCalUp() {
        flagInitLines = false;
        moveTheLine(1);

        CommandInfo commandInfo = new CommandInfo("", "", "G91\r\nG1 "+"Z-0.05"+" F1000\r\nG90", true, false);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G90_UP, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
            }
        });
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendM854GetCurrentLev();

    }

    /**
     * Queries the current level with M854 and reads the number between the BEGZSO and ENDZSO
     * markers. A reading of 1.7655 gives 8 - 1.7655 + 0.5 = 6.7345, which rounds to 6.73. A
     * "TIMEOUT" reply shows an error toast, and any other unmarked reply is ignored.
     */
    private void sendM854GetCurrentLev() {

        CommandInfo commandInfo = new CommandInfo("BEGZSO", "ENDZSO", "M854", true, true);
        mClient.setCommandInfo(commandInfo);

        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M854, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {

                // The reply arrives off the UI thread, and text views may only be changed on it.
                SettingActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(txt.startsWith("BEGZSO") && txt.endsWith("ENDZSO")){
                            try {
                                // Markers are stripped by text replacement, so "BEGZSO1.5ENDZSO"
                                // parses as 1.5. A parse failure lands in the empty catch and
                                // leaves the previous value on screen.
                                float val = LEV_STEP - Float.parseFloat(txt.replace("BEGZSO", "").replace("ENDZSO", ""))+0.5f;
                                // Math.round of the value times 100 rounds to two decimals, half
                                // up.
                                float rounded = Math.round(val*100) / 100f;
                                mCurrentValue = rounded;
                                tvCurrentValue.setText(String.valueOf(rounded));
                                if(flagInitLines){
                                    initTwoLines();
                                }
                            } catch (Exception e) {
                            }

                        }else if(txt.equals("TIMEOUT")){
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Positions the moving line from the gap between the saved and current values at 40 px per
     * unit. A 0.05 step therefore equals 2 px, the same distance moveTheLine uses per tap. The int
     * cast truncates toward zero, so any gap under 0.025 leaves the margin at 0.
     */
    private void initTwoLines() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLine.getLayoutParams();

        // The history value carries the same +0.5 shift as mCurrentValue, as it is shown.
        float historyvalue = LEV_STEP-SharfUtils.getFloat("LEVE_SAVE", 0)+0.5f;
        int tempValue = (int) ((historyvalue - mCurrentValue) * 40);
        // A current value above the history value raises the line, as Up does: 0.25 above
        // gives +10, 0.25 below gives -10.
        layoutParams.bottomMargin = -tempValue;
        mLine.setLayoutParams(layoutParams);
    }

    /**
     * Saves the calibration with M6. A PRINTING reply shows a toast and leaves the dialog up. An
     * STSTOR reply calls resetTimeCount with the same key and keeps the dialog open. ENSTOR closes
     * the dialog, asks M851 for the new offset and reports success. Any other reply closes the
     * dialog with an error toast.
     */
    private void clickSaveCalDevice() {
        // The buttons are hidden at once so no second command can be sent while M6 is pending.
        llCalDev.setVisibility(View.INVISIBLE);
        tvPreparingWarm.setVisibility(View.VISIBLE);
        tvPreparingWarm.setText(UiUtils.getString(R.string.cal_device_cacel_succ));

        CommandInfo commandInfo = new CommandInfo("BEGLEV", "ENDLEV", "M6", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M6, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
                SettingActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(txt.contains("BEGLEVPRINTINGENDLEV")){
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_device_state_printing);
                        }else if(txt.contains("BEGLEVSTSTORENDLEV")){
                            mClient.resetTimeCount(TimeOut.SETTING_SEND_M6);
                        }else if(txt.contains("BEGLEVENSTORENDLEV")){
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                // Nulling the field makes the next showCalDeviceDialog build a
                                // fresh dialog and set flagInitLines again.
                                mCalDeviceDialog = null;
                            }
                            sendM851QueryLeve();
                            UiUtils.showToast(R.drawable.icon_toast_ok, R.string.cal_device_save_succ);
                        }else{
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                mCalDeviceDialog = null;
                            }
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                    }
                });


            }
        });
    }

    /**
     * Reads the offset with M851 and stores it under "LEVE_SAVE", the value later shown as the
     * history number. A reply without both markers leaves the stored value unchanged. The callback
     * writes preferences without switching to the UI thread.
     */
    private void sendM851QueryLeve() {
        CommandInfo commandInfo = new CommandInfo("BEGZPO", "ENDZPO", "M851", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M851, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
                if(txt.startsWith("BEGZPO") && txt.endsWith("ENDZPO")){
                    float offset = Float.parseFloat(txt.replace("BEGZPO", "").replace("ENDZPO", ""));
                    SharfUtils.setFloat("LEVE_SAVE", offset);
                }
            }
        });
    }

    /**
     * Cancels calibration with M9. Replies are handled as in clickSaveCalDevice, except that
     * success only closes the dialog and shows the cancel toast, with no M851 query.
     */
    private void clickCancel() {
        llCalDev.setVisibility(View.INVISIBLE);
        tvPreparingWarm.setVisibility(View.VISIBLE);
        tvPreparingWarm.setText(UiUtils.getString(R.string.cal_device_cacel_succ));
        CommandInfo commandInfo = new CommandInfo("BEGLEV", "ENDLEV", "M9", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M9, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
                SettingActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(txt.contains("BEGLEVPRINTINGENDLEV")){
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_device_state_printing);
                        }else if(txt.contains("BEGLEVSTSTORENDLEV")){
                            mClient.resetTimeCount(TimeOut.SETTING_SEND_M9);
                        }else if(txt.contains("BEGLEVENSTORENDLEV")){
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                mCalDeviceDialog = null;
                            }
                            UiUtils.showToast(R.drawable.icon_toast_ok, R.string.cal_device_cancel_succ);
                        }else{
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                mCalDeviceDialog = null;
                            }
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts calibration with M5 and waits for warm-up. A PRINTING reply closes the dialog with a
     * toast. WARMUPB calls resetTimeCount and keeps the buttons hidden. WARMUPE shows the Up,
     * Down, Save and Cancel buttons and fetches the first M854 reading, which places the line
     * because flagInitLines is still true. Any other reply closes the dialog with an error toast.
     */
    private void sendM5ToPreparingCal() {

        CommandInfo commandInfo = new CommandInfo("BEGLEV", "ENDLEV", "M5", true, true);
        mClient.setCommandInfo(commandInfo );
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M5, new ISocketResponse() {

            @Override
            public void onSocketResponse(String txt) {
                SettingActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(txt.contains("BEGLEVPRINTINGENDLEV")){
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                mCalDeviceDialog = null;
                            }
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_device_state_printing);
                        }else if(txt.contains("BEGLEVWARMUPBENDLEV")){
                            mClient.resetTimeCount(TimeOut.SETTING_SEND_M5);
                            llCalDev.setVisibility(View.INVISIBLE);
                            tvPreparingWarm.setVisibility(View.VISIBLE);
                        }else if(txt.contains("BEGLEVWARMUPEENDLEV")){
                            llCalDev.setVisibility(View.VISIBLE);
                            tvPreparingWarm.setVisibility(View.INVISIBLE);
                            sendM854GetCurrentLev();
                        }else{
                            if(mCalDeviceDialog != null){
                                mCalDeviceDialog.dismiss();
                                mCalDeviceDialog = null;
                            }
                            UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                        }
                    }
                });

            }
        });
    }

    /**
     * Shifts the moving line by 2 px per tap, up for a positive move and down otherwise. The
     * margin is kept between the base line's top margin and minus the history text's bottom
     * padding. With topMax 20 and a current margin of 19, Up gives 21, which is clamped to 20.
     */
    private void moveTheLine(int move) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLine.getLayoutParams();
        RelativeLayout.LayoutParams baseLineParams = (RelativeLayout.LayoutParams) mBaseLine.getLayoutParams();
        int topMax = baseLineParams.topMargin;
        int bottomMax = mHistoryValue.getPaddingBottom();
        int bottomMargin = layoutParams.bottomMargin;
        if(move > 0){
            bottomMargin+=2;
        }else{
            bottomMargin-=2;
        }

        if(bottomMargin > topMax){
            bottomMargin = topMax;
        }else if(bottomMargin < -bottomMax){
            bottomMargin = -bottomMax;
        }
        layoutParams.bottomMargin = bottomMargin;
        mLine.setLayoutParams(layoutParams);
    }

    /**
     * Confirmation dialog, built once on the shared yes/no layout and reused, with its title set
     * again on every show. Yes dismisses it before calling confirmCalDevice.
     */
    private void showCalDeviceWarmimg() {
        if(mCalDeviceWarming == null){
            View layout = View.inflate(this, R.layout.dialog_log_out, null);
            Button btnCancel = (Button) layout.findViewById(R.id.btn_Log_cancle);
            Button btnLogout = (Button) layout.findViewById(R.id.btn_log_out);
            mTVCalDeviceWarmtTitle = (TextView) layout.findViewById(R.id.tv_log_out_title);
            mTVCalDeviceWarmtTitle.setText(UiUtils.getString(R.string.cal_device_warming));
            btnCancel.setText(UiUtils.getString(R.string.dialog_no));
            btnLogout.setText(UiUtils.getString(R.string.dialog_yes));

            mCalDeviceWarming = new Dialog(this, R.style.Custom_Dialog_Theme);
            mCalDeviceWarming.setCanceledOnTouchOutside(false);
            mCalDeviceWarming.setContentView(layout);
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mCalDeviceWarming != null && mCalDeviceWarming.isShowing()){
                        mCalDeviceWarming.dismiss();
                    }
                }
            });

            btnLogout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mCalDeviceWarming != null && mCalDeviceWarming.isShowing()){
                        mCalDeviceWarming.dismiss();
                    }
                    confirmCalDevice();
                }
            });
        }
        mTVCalDeviceWarmtTitle.setText(UiUtils.getString(R.string.cal_device_warming));
        mCalDeviceWarming.show();
    }

    /**
     * Reads the temperature with M36 and, on the UI thread, opens the over-temperature warning
     * when it is above 75 and the calibration dialog otherwise. Exactly 75 proceeds to
     * calibration.
     */
    protected void confirmCalDevice() {
        if(!cannotDoNextStep()){
            CommandInfo commandInfo = new CommandInfo("BEGTMP", "ENDTMP", "M36", true, false);
            mClient.setCommandInfo(commandInfo);
            mClient.sendCommandInfo(TimeOut.SETTING_SEND_M36, new ISocketResponse() {

                @Override
                public void onSocketResponse(final String txt) {
                    SettingActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Only the part before "/" is read, e.g. "BEGTMP80.5/200ENDTMP"
                                // gives 80.5. If parsing fails, as on a timeout, neither dialog
                                // appears and an error toast shows.
                                float temp = Float.parseFloat(txt.replace("BEGTMP", "").replace("ENDTMP", "").split("/")[0]);
                                if(temp > 75){
                                    showTempOverWarming(temp);
                                }else{
                                    showCalDeviceDialog();
                                }
                            } catch (Exception e) {
                                UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_print_error);
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * One-button warning, built once and reused. Its title is rebuilt on each show with the
     * current temperature: the warning text followed by, for example, "80.5℃".
     */
    private void showTempOverWarming(float temp) {
        if(mTempOverWarming == null){
            View layout = View.inflate(this, R.layout.dialog_need_conn, null);
            Button btn = (Button) layout.findViewById(R.id.btn_got_it);
            btn.setText(UiUtils.getString(R.string.dialog_cancel));
            tvTitile = (TextView) layout.findViewById(R.id.tv_conn_title);

            mTempOverWarming = new Dialog(this, R.style.Custom_Dialog_Theme);
            mTempOverWarming.setCanceledOnTouchOutside(false);
            mTempOverWarming.setContentView(layout);

            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mTempOverWarming != null && mTempOverWarming.isShowing()){
                        mTempOverWarming.dismiss();
                    }
                }
            });
        }
        tvTitile.setText(UiUtils.getString(R.string.cal_device_over_temp_warm)+temp+"℃");
        mTempOverWarming.show();
    }


    /**
     * Binds the three dot views on the first call, once the layout exists, and reuses the same
     * wrapper on later calls.
     */
    private void setThreePointsColor(int state){
        if(threePointsView == null){
            threePointsView = new ThreePointsView(findViewById(R.id.point1),findViewById(R.id.point2),findViewById(R.id.point3));
        }
            threePointsView.setSocketState(state);
    }

    private void initThreePointsView(){
        setThreePointsColor(mClient.mThreePointsState);
    }

    /**
     * Reads the connection state from mClient rather than from the state argument; the dots first
     * take the client's three-point state.
     */
    @Override
    public void socketConnStateChanged(int state) {
        SettingActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setThreePointsColor(mClient.mThreePointsState);
                // A socket that is not connected overrides the dots with the off-line state.
                if(mClient.mSocketState != Client.STATE_CONNECT_SUCCESS){
                    setThreePointsColor(ThreePointsView.STATE_OFF_LINE);
                }
            }
        });
    }

    /**
     * Maps the client's SD card state to a matching toast; any other state shows nothing.
     */
    @Override
    public void sdCardStateChagned(int state) {
        SettingActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mClient.mSdCardState == Client.STATE_SD_OK) {
                        UiUtils.showToast(R.drawable.icon_toast_ok, R.string.toast_sdcard_insert);
                }else if (mClient.mSdCardState == Client.STATE_SD_REMOVE) {
                    UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_sdcard_remove);
                }else if(mClient.mSdCardState == Client.STATE_SD_INIT_FAIL){
                        UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_updata_theme_error);
                }
            }
        });
    }

    /**
     * Wi-Fi changes have no effect on this screen.
     */
    @Override
    public void wifiConnStateChanged(boolean isMiniToy) {
    }

    /**
     * Re-arms the one-time off-line handling in socketErrorDismissAllDialog.
     */
    @Override
    protected void initData() {
        isNeedShowSocketChange = true;
    }



    /**
     * Acts only on STATE_OFF_LINE, and only once until initData resets the flag: it closes the
     * base and screen dialogs and asks the user to repeat the operation.
     */
    @Override
    public void socketErrorDismissAllDialog(int state) {
        if(isNeedShowSocketChange){
            if(state == Client.STATE_OFF_LINE){
                dismissBaseDialogs();
                dismissSelfPagerDialogs();
                UiUtils.showToast(R.drawable.icon_toast_bad, R.string.toast_disconn_need_reopreate);
                isNeedShowSocketChange = false;
            }
        }
    }

    /**
     * Dismisses the three dialogs of this screen but keeps their fields set, so a later show
     * reuses the same instances rather than building new ones.
     */
    private void dismissSelfPagerDialogs() {
        UiUtils.dimissSingalDialog(mCalDeviceDialog);
        UiUtils.dimissSingalDialog(mCalDeviceWarming);
        UiUtils.dimissSingalDialog(mTempOverWarming);
    }
}
