/*
 * Robolectric tests of the load-filament flow started from the settings popup: cancelling the
 * warm-up, a full heat, feed and finish run, and a heater whose reading never changes.
 * setTimeScale sets the printer's speed for each phase, and progress is read from the dialog's
 * temperature text, which takes the form reading/210.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoadFilamentTest extends PrinterTestBase {

    /**
     * Captures the current reading from text such as 153/210, where 210 matches the value sent
     * with M113 S210.
     */
    private static final Pattern TEMPERATURE = Pattern.compile("(\\d+)/210");

    @Test
    public void loadFilamentHeatsFeedsAndFinishes() throws Exception {
        MainActivity main = startConnected();

        // Warm-up cancel: M108, the dialog closes. (Slow heating: no reading is in flight then.)
        printer.setTimeScale(0.25);
        clickInPopup(main, R.id.btn_setting, R.id.tv_02);
        waitForCommand("M113 S210", 5000);
        Dialog warmUp = shownDialogWith(R.id.tv_temp_progress);
        TextView temperature = warmUp.findViewById(R.id.tv_temp_progress);
        waitFor("a temperature", 5000, () -> TEMPERATURE.matcher(temperature.getText()).find());
        clickInDialog(R.id.ib_warm_up_cancel);
        waitFor("warm-up cancelled", 5000, () -> !warmUp.isShowing());
        // The cancel button must send M108 to the printer.
        assertTrue(printer.received().contains("M108"));

        // The whole load: heat with rising temperatures, M596, M598 feeding, Done, Yes, M599.
        printer.setTimeScale(2);
        clickInPopup(main, R.id.btn_setting, R.id.tv_02);
        Dialog dialog = shownDialogWith(R.id.tv_temp_progress);
        TextView shown = dialog.findViewById(R.id.tv_temp_progress);
        View buttons = dialog.findViewById(R.id.ll_btns);
        View proceed = dialog.findViewById(R.id.btn_load_continue);
        List<Integer> temperatures = new ArrayList<>();
        waitFor("heated", 20000, () -> {
            Matcher m = TEMPERATURE.matcher(shown.getText());
            // A reading is recorded only when it differs from the last one, so the list holds
            // distinct values; the wait ends when the button row appears.
            if (m.find() && (temperatures.isEmpty() || temperatures.get(temperatures.size() - 1) != Integer.parseInt(m.group(1)))) {
                temperatures.add(Integer.parseInt(m.group(1)));
            }
            return buttons.getVisibility() == View.VISIBLE;
        });
        // At least two distinct readings, with the last above the first, show the dialog followed
        // the heating rather than jumping to its end.
        assertTrue("temperatures " + temperatures, temperatures.size() >= 2
                && temperatures.get(temperatures.size() - 1) > temperatures.get(0));
        // Proceed is disabled while feeding after M598, and M596 must have been sent earlier.
        waitFor("feeding", 10000, () -> printer.received().contains("M598") && !proceed.isEnabled());
        assertTrue(printer.received().indexOf("M596") < printer.received().indexOf("M598"));
        // Proceed is enabled again once feeding times out, within 20 s.
        waitFor("feeding timed out", 20000, proceed::isEnabled);

        clickInDialog(R.id.btn_load_done);
        // Done only shows a confirm panel; Yes then sends M599 and closes the dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_confirm).getVisibility());
        clickInDialog(R.id.btn_load_confirm_yes);
        waitFor("loading done", 10000, () -> !dialog.isShowing());
        assertTrue(printer.received().contains("M599"));
    }

    @Test
    public void stalledHeatingShowsTheWarmUpErrorAndCloses() throws Exception {
        MainActivity main = startConnected();
        printer.stallHeater();
        clickInPopup(main, R.id.btn_setting, R.id.tv_02);
        Dialog warmUp = shownDialogWith(R.id.tv_temp_progress);
        // The heat check compares readings 10 s apart (real time); the same reading twice is a fault.
        waitFor("warm-up error", 40000, () -> !warmUp.isShowing());
        assertEquals(main.getString(R.string.toast_load_material_warm_up_error), latestToast());
        // The error path closes the dialog before the feeding step, so M596 is never sent.
        assertFalse(printer.received().contains("M596"));
    }
}
