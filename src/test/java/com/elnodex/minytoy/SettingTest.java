/*
 * Tests of SettingActivity's debug and advance tabs against the loopback printer. openSettings
 * connects the home screen and opens settings from the settings popup's third item. Each test then
 * taps buttons and checks the exact command strings the printer received, the preferences stored
 * through SharfUtils, and the latest toast. Calibration uses startCalibration to confirm and wait
 * for the adjustment buttons. A second raw socket heats the nozzle to reach the over-temperature
 * branch.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.SettingActivity;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends PrinterTestBase {

    /** Settings popup item 3 on the connected home screen, as a user opens it. */
    private SettingActivity openSettings() throws Exception {
        MainActivity main = startConnected();
        clickInPopup(main, R.id.btn_setting, R.id.tv_03);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is checked for its target before the activity is built from it.
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void debugTabJogsByTheChosenStepAndHomes() throws Exception {
        SettingActivity settings = openSettings();
        // The first jog uses the starting step of 1; each later step is the radio button tapped
        // just before it, so Y moves 5 and Z and E move 10.
        settings.findViewById(R.id.btnXPos).performClick();
        settings.findViewById(R.id.rb_5).performClick();
        settings.findViewById(R.id.btnYNeg).performClick();
        settings.findViewById(R.id.rb_10).performClick();
        settings.findViewById(R.id.btnZPos).performClick();
        settings.findViewById(R.id.btnEPos).performClick();
        // Waiting for the last jog ensures all four arrived; the last four received entries must
        // then match in order.
        waitForCommand("G91\r\nG1 E10 F100\r\nG90", 5000);
        // Each jog is wrapped in G91 and G90; the Z+ button yields Z-10 at F1000, and E uses F100.
        assertEquals(Arrays.asList("G91\r\nG1 X1 F2000\r\nG90", "G91\r\nG1 Y-5 F2000\r\nG90",
                "G91\r\nG1 Z-10 F1000\r\nG90", "G91\r\nG1 E10 F100\r\nG90"),
                printer.received().subList(printer.received().size() - 4, printer.received().size()));

        printer.setTimeScale(0.2); // homing takes 7.5 s
        settings.findViewById(R.id.btnHome).performClick();
        waitForCommand("G27", 5000);
        Field homing = SettingActivity.class.getDeclaredField("isHoming");
        homing.setAccessible(true);
        // isHoming is private, so it is read by reflection; true means the homing reply reached
        // the activity.
        waitFor("the homing reply", 5000, () -> homing.getBoolean(settings));
        settings.findViewById(R.id.btnHome).performClick();
        waitForToast(R.string.progress_debug_homeing, 2000);
        // The second Home tap, made while homing, only shows the homing toast, so G27 appears
        // once.
        assertEquals(1, Collections.frequency(printer.received(), "G27"));
    }

    @Test
    public void advanceTabSavesAValidAddressAndShowsTheFirmware() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_advance).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_advance).getVisibility());
        // The firmware label shows the version string the printer reports.
        assertEquals("1.0.0-standin", ((TextView) settings.findViewById(R.id.tv_firmware_version)).getText().toString());

        SharfUtils.setPort(settings, "8899");
        // getPort gives back the stored "8899" as the int 8899.
        assertEquals(8899, SharfUtils.getPort(settings));
        typeIp(settings, "192", "168", "4", "20");
        waitForToast(R.string.toast_new_ip_succ, 2000);
        assertEquals("192.168.4.20", SharfUtils.getIp(settings));
        assertEquals("192.168.4.20", ((TextView) settings.findViewById(R.id.tv_current_ip)).getText().toString());

        // The first set leaves the second octet empty, and the second has 256, over the 0 to 255
        // range; neither may change the saved address.
        for (String[] bad : new String[][] {{"10", "", "0", "1"}, {"10", "0", "0", "256"}}) {
            // Clearing toasts keeps the first pass's warning from satisfying the second pass's
            // wait.
            ShadowToast.reset();
            typeIp(settings, bad);
            waitForToast(R.string.toast_input_vaild_ip, 2000);
            assertEquals("192.168.4.20", SharfUtils.getIp(settings));
        }
    }

    @Test
    public void calibrateWarmsUpAdjustsAndSavesOrCancels() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_advance).performClick();
        printer.setTimeScale(4);

        // Cold nozzle: the calibration dialog, M5 warm-up, M854 value, Up Up Down, Save.
        Dialog cal = startCalibration(settings);
        TextView current = cal.findViewById(R.id.tv_current_number);
        // The printer reports 8.5; each up adds 0.05 and each down subtracts it: 8.55, 8.6, back
        // to 8.55.
        waitFor("M854 value", 5000, () -> current.getText().toString().equals("8.5"));
        clickInDialog(R.id.btn_cal_up);
        waitFor("value after up", 5000, () -> current.getText().toString().equals("8.55"));
        clickInDialog(R.id.btn_cal_up);
        waitFor("value after up, up", 5000, () -> current.getText().toString().equals("8.6"));
        clickInDialog(R.id.btn_cal_down);
        waitFor("value after down", 5000, () -> current.getText().toString().equals("8.55"));
        // Up sends Z-0.05 and down sends Z0.05, each wrapped in G91 and G90, after the M36 check
        // and M5 warm-up.
        assertTrue(printer.received().containsAll(Arrays.asList("M36", "M5",
                "G91\r\nG1 Z-0.05 F1000\r\nG90", "G91\r\nG1 Z0.05 F1000\r\nG90")));
        clickInDialog(R.id.btn_save_change);
        // Net one step up (8.5 to 8.55) is saved as -0.05, compared exactly as the float -0.05f.
        waitFor("saved offset", 10000, () -> !cal.isShowing() && SharfUtils.getFloat("LEVE_SAVE", 0) == -0.05f);
        // M6 must come before the last M851 the app sent.
        assertTrue(printer.received().indexOf("M6") < printer.received().lastIndexOf("M851"));

        // Again, then Cancel: M9 and the dialog closes.
        Dialog again = startCalibration(settings);
        clickInDialog(R.id.btn_cal_cancel);
        waitFor("cancelled", 10000, () -> !again.isShowing() && printer.received().contains("M9"));

        // Hot nozzle (another phone heats it): the over-temperature warning instead.
        try (Socket phone = new Socket("127.0.0.1", printer.getPort())) {
            // The timeout bounds each read to 20 s, so a printer that never says HEATED fails the
            // test instead of hanging it.
            phone.setSoTimeout(20000);
            phone.getOutputStream().write("M113 S210\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = phone.getInputStream();
            byte[] buffer = new byte[256];
            String heard = "";
            while (!heard.contains("HEATED")) {
                heard += new String(buffer, 0, in.read(buffer), StandardCharsets.US_ASCII);
            }
            // The tap happens inside the try, while the other connection is still open.
            settings.findViewById(R.id.btn_cal).performClick();
            clickInDialog(R.id.btn_log_out);
            waitFor("over-temperature warning", 5000, () -> shownDialogWith(R.id.tv_conn_title) != null);
        }
        String warning = ((TextView) shownDialogWith(R.id.tv_conn_title).findViewById(R.id.tv_conn_title)).getText().toString();
        assertTrue(warning, warning.startsWith(settings.getString(R.string.cal_device_over_temp_warm)));
        // Only the two runs that reached the warm-up sent M5; the hot run shows the warning
        // without one.
        assertEquals(2, Collections.frequency(printer.received(), "M5"));
    }

    /** Calibrate, confirm; waits for the dialog's buttons (after M36, M5 warm-up). */
    private static Dialog startCalibration(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.btn_cal).performClick();
        clickInDialog(R.id.btn_log_out);
        // The dialog shows before its buttons, so the wait needs ll_have_btns visible, which
        // follows M36 and the M5 warm-up.
        waitFor("calibration buttons", 15000, () -> shownDialogWith(R.id.ll_have_btns) != null
                && shownDialogWith(R.id.ll_have_btns).findViewById(R.id.ll_have_btns).getVisibility() == View.VISIBLE);
        return shownDialogWith(R.id.ll_have_btns);
    }

    private static void typeIp(SettingActivity settings, String... octets) {
        int[] ids = {R.id.et_set_ip_1, R.id.et_set_ip_2, R.id.et_set_ip_3, R.id.et_set_ip_4};
        // Exactly four octets are expected; fewer arguments throw an index error.
        for (int i = 0; i < 4; i++) {
            ((EditText) settings.findViewById(ids[i])).setText(octets[i]);
        }
        // Saving checks the four fields, then either stores the address or shows the
        // invalid-address toast.
        settings.findViewById(R.id.btn_save_ip).performClick();
    }
}
