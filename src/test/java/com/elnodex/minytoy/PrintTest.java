/*
 * Robolectric tests that drive the print page, the home screen's print panel and the load-filament
 * dialogs against the socket printer that PrinterTestBase starts on loopback. Each test connects
 * with startConnected, opens the first theme and a model through openTheme and openModel, then
 * taps views. It polls with waitFor, waitForCommand or waitForToast until the printer's received
 * commands, the Client singleton's fields or the latest toast show the expected step. printing
 * starts a print and returns once Pause is enabled. shown looks only inside showing dialogs, and
 * assertButtons checks the five print-page buttons in a fixed order.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.PrintPagerActivity;
import com.elnodex.minytoy.activities.SubMenuActivity;
import com.elnodex.minytoy.sockets.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends PrinterTestBase {

    @Test
    public void pictureTapShowsModelInfo() throws Exception {
        // Theme 0 holds the Animal models; position 1 is the model whose full name is "Animal 02".
        PrintPagerActivity page = openModel(openTheme(startConnected(), 0), 1).get();
        page.findViewById(R.id.iv_print_pic).performClick();
        // Each info label carries its key prefix; the print time for this model reads as the text
        // null.
        assertEquals("real_rootname:Animal", text(shown(R.id.tv_model_info_root_name)));
        assertEquals("real_fullname:Animal 02", text(shown(R.id.tv_model_info_full_name)));
        assertEquals("printtime:null", text(shown(R.id.tv_model_info_print_time)));
    }

    @Test
    public void printRunsThroughItsStepsToTheEnd() throws Exception {
        PrintPagerActivity page = openModel(openTheme(startConnected(), 0), 0).get();
        Client client = Client.getInstance(page);
        // A larger scale shortens the printer's timed steps (SettingTest's scale 0.2 makes homing
        // take 7.5 s), so heating and calibration fit in the 10 s waits below.
        printer.setTimeScale(2);
        page.findViewById(R.id.btn_start).performClick();
        assertNotNull(shown(R.id.btn_log_out)); // the platform check
        // The platform dialog is left untouched: within up to 15 s its countdown moves on by
        // itself to the material check, recognised by its btn_had_load view.
        waitFor("platform check countdown", 15000, () -> shown(R.id.btn_had_load) != null); // no tap: its 5 s run out
        shown(R.id.btn_had_load).performClick();
        // Yes on the material check makes the app send M62 with the model's path on the card.
        waitForCommand("M62 /default/a20_01.gcode", 5000);
        ProgressBar bar = page.findViewById(R.id.pb_print_progress);
        // Bar progress is measured against the screen width, so a 320 px width gives fifth = 64
        // and the heating check needs progress above 128.
        int fifth = page.mScreenWidth / 5;
        waitFor("heating", 10000, () -> client.mPrintState == 30 && bar.getProgress() > 2 * fifth);
        String calibrating = page.getString(R.string.print_state_caling);
        // Both the client state and the label must change, so a state switch that has not yet
        // reached the UI keeps the wait going.
        waitFor("homing, levelling", 10000, () -> client.mPrintState == 31 && text(page, R.id.tv_print_progress).equals(calibrating));
        printer.setTimeScale(5);
        // The label reads model name, null, a percentage and null, each in brackets, for example
        // [Animal 01][null]12.5%[null].
        waitFor("progress", 10000, () -> text(page, R.id.tv_print_progress).matches("\\[Animal 01]\\[null][0-9.]+%\\[null]"));
        // Order is start, pause, resume, stop, load: while printing, Start and Resume are off.
        assertButtons(page, false, true, false, true, true);
        waitForToast(R.string.toast_print_done, 20000);
        // After the done toast only Start is enabled again and the client no longer marks a print.
        assertButtons(page, true, false, false, false, false);
        assertFalse(client.mIsPrinting);
    }

    @Test
    public void missingFileGivesOpenFailToast() throws Exception {
        PrintPagerActivity page = openModel(openTheme(startConnected(), 0), 0).get();
        // card is a fresh temporary copy per test, so deleting the file here leaves other tests
        // their sample card.
        assertTrue(new File(card, "default/a20_01.gcode").delete());
        pressStart(page);
        waitForToast(R.string.toast_print_open_file_fail, 10000);
        assertButtons(page, true, false, false, false, false);
    }

    @Test
    public void pauseResumeAndStopOnThePrintPage() throws Exception {
        PrintPagerActivity page = printing(openModel(openTheme(startConnected(), 0), 0).get());
        page.findViewById(R.id.btn_pause).performClick();
        waitForCommand("M25", 5000);
        // Resume enabling is the UI's answer to the printer's reply to M25, not to the tap alone.
        waitFor("paused", 10000, () -> page.findViewById(R.id.btn_resume).isEnabled());
        assertButtons(page, false, false, true, true, false);
        page.findViewById(R.id.btn_resume).performClick();
        waitForCommand("M24", 5000);
        assertButtons(page, false, true, false, true, true);
        page.findViewById(R.id.btn_stop).performClick();
        // Without this confirmation tap no M0 is sent and the wait below times out.
        shown(R.id.btn_log_out).performClick(); // the confirm dialog's "end"
        waitForCommand("M0", 5000);
        waitForToast(R.string.toast_print_stop_succ, 15000);
        assertButtons(page, true, false, false, false, false);
    }

    @Test
    public void homeLongPressPanelPausesResumesAndStops() throws Exception {
        MainActivity main = startConnected();
        ActivityController<PrintPagerActivity> page = openModel(openTheme(main, 0), 0);
        printing(page.get());
        // Pausing, stopping and destroying the print page leaves MainActivity, still alive from
        // setup, as the visible screen.
        page.pause().stop().destroy(); // back to the home screen
        GridView grid = main.findViewById(R.id.gv_main);
        // The long-press listener is called directly for grid position 0, the theme of the
        // printing model, which opens the print panel dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The three buttons are fetched once and re-read later, so the checks follow the same
        // panel's state changes.
        View pause = shown(R.id.btn_main_print_pause), resume = shown(R.id.btn_main_print_resume), end = shown(R.id.btn_main_print_end);
        waitFor("progress on the panel", 15000, () -> text(shown(R.id.tv_print_progress)).contains("[Animal 01]"));
        assertTrue(pause.isEnabled() && !resume.isEnabled() && end.isEnabled());
        pause.performClick();
        waitFor("paused", 10000, () -> resume.isEnabled());
        assertTrue(printer.received().contains("M25") && !pause.isEnabled() && end.isEnabled());
        resume.performClick();
        waitForCommand("M24", 5000);
        assertTrue(pause.isEnabled() && !resume.isEnabled() && end.isEnabled());
        end.performClick();
        shown(R.id.btn_log_out).performClick();
        waitForToast(R.string.toast_print_stop_succ, 15000);
        // After the stop toast the panel is gone, so shown no longer finds its End button.
        assertTrue(printer.received().contains("M0") && shown(R.id.btn_main_print_end) == null);
    }

    @Test
    public void aPrintStoppedOnThePrinterEndsPauseAndProgressOnTheHomePanel() throws Exception {
        MainActivity main = startConnected();
        ActivityController<PrintPagerActivity> page = openModel(openTheme(main, 0), 0);
        printing(page.get());
        page.pause().stop().destroy();
        GridView grid = main.findViewById(R.id.gv_main);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View pause = shown(R.id.btn_main_print_pause), resume = shown(R.id.btn_main_print_resume);
        waitFor("progress on the panel", 15000, () -> text(shown(R.id.tv_print_progress)).contains("[Animal 01]"));
        // A second connection sends M0 as the printer's own buttons would, outside the app's
        // client; the wait confirms the printer took it before the app is tapped.
        try (Socket printerButtons = new Socket(InetAddress.getLoopbackAddress(), printer.getPort())) {
            printerButtons.getOutputStream().write("M0\n".getBytes(StandardCharsets.US_ASCII));
            waitForCommand("M0", 5000);
        }
        // Nothing left to pause: the refusal closes the progress and leaves Resume and End.
        pause.performClick();
        // The pause is answered when Resume enables and no dialog holding the progress title is
        // still showing.
        waitFor("pause answered", 10000, () -> resume.isEnabled() && shownDialogWith(R.id.tv_progress_title) == null);
        // Resumed, the progress query hears that nothing prints.
        resume.performClick();
        waitForToast(R.string.toast_print_stop_succ, 10000);
        // All three must be false: no print marked, and neither Pause nor Resume left enabled.
        assertFalse(Client.getInstance(main).mIsPrinting || pause.isEnabled() || resume.isEnabled());
    }

    @Test
    public void loadFilamentWhilePrintingThenPrintGoesOn() throws Exception {
        PrintPagerActivity page = printing(openModel(openTheme(startConnected(), 0), 0).get());
        page.findViewById(R.id.btn_printing_load_filament).performClick();
        // M615 starts loading while the print runs; scale 5 then shortens the feeding.
        waitForCommand("M615", 5000);
        printer.setTimeScale(5);
        waitFor("extruding dialog", 10000, () -> shown(R.id.btn_load_continue) != null);
        View more = shown(R.id.btn_load_continue);
        waitFor("feeding done", 10000, more::isEnabled);
        more.performClick();
        waitForCommand("M612", 5000);
        // Waiting for the button to turn off first keeps the next wait from passing at once on the
        // old enabled state.
        waitFor("fed again", 10000, () -> !more.isEnabled());
        waitFor("feeding done", 10000, more::isEnabled);
        shown(R.id.btn_load_done).performClick();
        shown(R.id.btn_load_confirm_yes).performClick();
        // M613 is sent only after Done and the Yes in the confirmation dialog.
        waitForCommand("M613", 5000);
        waitForToast(R.string.toast_printing_load_filament_continue_print, 10000);
        assertTrue(shown(R.id.btn_load_continue) == null);
        // The print resumes after loading and runs on to its done toast.
        waitForToast(R.string.toast_print_done, 20000);
    }

    @Test
    public void anotherModelShowsTheCheckPrintingFileButton() throws Exception {
        SubMenuActivity animal = openTheme(startConnected(), 0);
        ActivityController<PrintPagerActivity> page = openModel(animal, 0);
        printing(page.get());
        page.pause().stop().destroy(); // back to the sub-menu
        // Model 1 opens while model 0 prints, so the page offers the check-printing-file button
        // instead of its button row.
        PrintPagerActivity other = openModel(animal, 1).get();
        assertEquals("Animal 02", text(other, R.id.tv_title_print_pager));
        assertEquals(View.VISIBLE, other.findViewById(R.id.btn_check_print_file).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.ll_btns).getVisibility());
        // The tap switches the page to the printing model: title, buttons and the info dialog then
        // describe Animal 01.
        other.findViewById(R.id.btn_check_print_file).performClick();
        assertEquals("Animal 01", text(other, R.id.tv_title_print_pager));
        assertButtons(other, false, true, false, true, true);
        other.findViewById(R.id.iv_print_pic).performClick();
        assertEquals("real_fullname:Animal 01", text(shown(R.id.tv_model_info_full_name)));
    }

    @Test
    public void cardOutStopsThePrintOnThePrintPage() throws Exception {
        PrintPagerActivity page = printing(openModel(openTheme(startConnected(), 0), 0).get());
        // Removing the card makes the app show its card toast, then send M0 and report a
        // successful stop.
        printer.removeCard();
        waitForToast(R.string.toast_sdcard_remove, 10000);
        waitForCommand("M0", 5000);
        waitForToast(R.string.toast_print_stop_succ, 15000);
        assertButtons(page, true, false, false, false, false);
        assertFalse(Client.getInstance(page).mIsPrinting);
    }

    @Test
    public void lowBatteryDialogComesBeforeTheChecks() throws Exception {
        // The level is set both as a sticky battery broadcast and as the BatteryManager capacity,
        // so either way of reading it gives 15%.
        Application app = RuntimeEnvironment.getApplication(); // the phone at 15%
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        PrintPagerActivity page = openModel(openTheme(startConnected(), 0), 0).get();
        String lowBattery = page.getString(R.string.toast_low_battery_message);
        page.findViewById(R.id.btn_start).performClick();
        assertEquals(lowBattery, text(shown(R.id.tv_log_out_title)));
        // Cancel closes the warning without going on; a second Start shows it again.
        shown(R.id.btn_Log_cancle).performClick();
        assertNull(shown(R.id.tv_log_out_title));
        page.findViewById(R.id.btn_start).performClick();
        assertEquals(lowBattery, text(shown(R.id.tv_log_out_title)));
        // Continue leads to the platform check, and its Yes leads to the material check, whose Yes
        // sends M62.
        shown(R.id.btn_log_out).performClick(); // continue: the platform check, then the material check
        assertEquals(page.getString(R.string.print_progress_is_have_platform), text(shown(R.id.tv_log_out_title)));
        shown(R.id.btn_log_out).performClick();
        shown(R.id.btn_had_load).performClick();
        waitForCommand("M62 /default/a20_01.gcode", 5000);
    }

    @Test
    public void materialCheckNotLoadedEndsItAndGoLoadOpensLoadFilament() throws Exception {
        PrintPagerActivity page = openModel(openTheme(startConnected(), 0), 0).get();
        page.findViewById(R.id.btn_start).performClick();
        shown(R.id.btn_log_out).performClick();
        // Not loaded ends the start sequence: no material dialog, progress area hidden, only Start
        // enabled.
        shown(R.id.btn_not_load).performClick();
        assertNull(shown(R.id.btn_had_load));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.rl_print_progress).getVisibility());
        assertButtons(page, true, false, false, false, false);
        page.findViewById(R.id.btn_start).performClick(); // the first countdown, had it gone on, starts a print meanwhile
        waitFor("platform check countdown", 15000, () -> shown(R.id.btn_had_load) != null);
        // No M62 proves the first countdown, cut short by Not loaded, did not start a print on its
        // own.
        assertFalse(printer.received().toString().contains("M62"));
        shown(R.id.btn_go_get_material).performClick();
        assertNull(shown(R.id.btn_had_load));
        // Go load closes the check and starts warming with M113 S210, whose target 210 then shows
        // in the temperature text.
        waitForCommand("M113 S210", 5000);
        waitFor("a temperature", 10000, () -> text(shown(R.id.tv_temp_progress)).matches(".*\\d+/210.*"));
        assertFalse(printer.received().toString().contains("M62"));
    }

    /** Start, then Yes on the platform and the material checks. */
    private static void pressStart(PrintPagerActivity page) {
        // Each tap comes before the platform dialog's countdown can move on, so the sequence is
        // Start, platform Yes, material Yes.
        page.findViewById(R.id.btn_start).performClick();
        shown(R.id.btn_log_out).performClick();
        shown(R.id.btn_had_load).performClick();
    }

    /** Starts the page's model and returns once the printer prints it (Pause enabled). */
    private PrintPagerActivity printing(PrintPagerActivity page) throws Exception {
        // Scale 4 shortens heating and calibration, which can take up to the 40 s wait.
        printer.setTimeScale(4);
        pressStart(page);
        waitFor("printing", 40000, () -> page.findViewById(R.id.btn_pause).isEnabled());
        // Back at scale 1 the print runs slowly enough that the caller's taps land while it still
        // prints.
        printer.setTimeScale(1);
        return page;
    }

    /** A view of a dialog on screen, or null. */
    private static View shown(int id) {
        // The shown-dialogs list can keep dialogs already dismissed, so each one is checked for
        // showing before its views are searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            // isShown also needs every parent visible, so a view hidden inside a showing dialog
            // counts as absent.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        // Null means no showing dialog has the view visible, which tests use to assert that a
        // dialog closed.
        return null;
    }

    private static void assertButtons(PrintPagerActivity page, boolean start, boolean pause, boolean resume,
            boolean stop, boolean load) {
        int[] ids = {R.id.btn_start, R.id.btn_pause, R.id.btn_resume, R.id.btn_stop, R.id.btn_printing_load_filament};
        boolean[] want = {start, pause, resume, stop, load};
        for (int i = 0; i < ids.length; i++) {
            // The message's index follows ids, so "button 1" is Pause and "button 4" is Load.
            assertEquals("button " + i, want[i], page.findViewById(ids[i]).isEnabled());
        }
    }

    private static String text(View view) {
        // A null from shown makes this throw, which fails the test at that point.
        return ((TextView) view).getText().toString();
    }
}
