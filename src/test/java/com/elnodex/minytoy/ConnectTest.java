/*
 * Robolectric tests that drive the home screen against a PrinterStandIn on a loopback socket. They
 * check connecting, taking and releasing control, and how the app reacts to messages the printer
 * sends unprompted. Each test reads the printer's received command list and its holder, the Client
 * singleton's state fields, and the toasts and dialogs shown. The printer, the card folder and the
 * waiting helpers come from PrinterTestBase. A second raw socket plays another phone, and the
 * after-hook closes it so its connection does not carry into the next test.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import printer.PrinterStandIn;

/** Connect (JOBS row 3), disconnect (row 4) and what the printer tells on its own (row 5). */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends PrinterTestBase {

    /**
     * Set only by tests that call otherPhone; otherwise it stays null and the after-hook skips it.
     */
    private Socket otherPhone;

    @After
    public void closeOtherPhone() throws Exception {
        if (otherPhone != null) {
            otherPhone.close();
        }
    }

    @Test
    public void connectTakesControlAndReadsThePrinter() throws Exception {
        // The printer comes up some seconds after the home screen, so the app's own retry loop,
        // pausing 5 s between tries, connects.
        int port = printer.getPort();
        // The port is kept before stopping, so the app's first attempts fail and the printer later
        // returns on the same port.
        printer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits 8 s of wall time with no printer, so the app's early tries hit the stopped port.
        long later = System.currentTimeMillis() + 8000;
        waitFor("the first tries", 10000, () -> System.currentTimeMillis() > later);
        // The new printer reuses the port and card folder; the inherited printer field now refers
        // to it, so the later checks read the new one.
        printer = new PrinterStandIn(port, card);
        printer.start();
        Client client = Client.getInstance(main);
        waitFor("M851", 40000, () -> printer.received().contains("M851") && client.mThreePointsState == 11);
        // Exact list equality fixes the handshake: this phone claims control with its device id,
        // then M118, M68, M43 and M851 follow, and nothing else is sent.
        assertEquals(Arrays.asList("M37 S1 H" + main.mDeviceID, "M118", "M68", "M43", "M851"), printer.received());
        assertEquals(main.mDeviceID, printer.holder());
        // The firmware version the printer reports is stored in preferences under M118_FV.
        assertEquals("1.0.0-standin", SharfUtils.getString(main, "M118_FV", "null"));
        // Polled rather than asserted, because LEVE_SAVE may be written after M851 arrives.
        waitFor("LEVE_SAVE", 5000, () -> SharfUtils.getFloat("LEVE_SAVE", -1f) == 0f);
        assertEquals(15, ((GridView) main.findViewById(R.id.gv_main)).getAdapter().getCount());
        waitForToast(R.string.toast_conn_succ, 5000);
        assertIcon(main, R.drawable.anim_had_conn);
        assertTrue(((AnimationDrawable) main.findViewById(R.id.iv_conn_phone).getBackground()).isRunning());
    }

    @Test
    public void anotherPhoneInControlIsReleasedOnConfirm() throws Exception {
        // Another socket claims control first, so this phone's handshake meets a printer that is
        // already held.
        otherPhone("M37 S1 Hother-phone");
        waitFor("other phone in control", 5000, () -> "other-phone".equals(printer.holder()));
        new File(card, "default/a20_00.gcode").delete(); // 518 built-in files: the built-in themes go
        MainActivity main = startAskingControl();
        // Waits for the dialog holding the log-out title, since a different dialog may be the
        // latest one earlier.
        waitFor("log-out dialog", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_log_out_title) != null);
        Dialog logout = ShadowDialog.getLatestDialog();
        TextView title = logout.findViewById(R.id.tv_log_out_title);
        // The title begins with the current holder's name.
        assertTrue(title.getText().toString().startsWith("other-phone "));
        // Confirming makes the app release the other holder with M37 S0 before claiming control
        // itself.
        logout.findViewById(R.id.btn_log_out).performClick();
        waitFor("control", 20000, () -> printer.received().contains("M851")
                && Client.getInstance(main).mThreePointsState == 11);
        assertTrue(printer.received().contains("M37 S0 Hother-phone"));
        assertEquals(main.mDeviceID, printer.holder());
        // With the default gcode file deleted, the card lacks the built-in themes, so a toast
        // appears and the grid stays empty.
        waitForToast(R.string.toast_sd_no_default, 5000);
        assertEquals(0, ((GridView) main.findViewById(R.id.gv_main)).getAdapter().getCount());
    }

    @Test
    public void aJobHeatingRefusesControlWithAToast() throws Exception {
        printer.setTimeScale(0.02); // the other phone's job stays heating for the whole test
        // The other phone holds control and starts a job before this phone asks for control.
        otherPhone("M37 S1 Hother-phone", "M62 /default/a20_01.gcode");
        waitForCommand("M62 /default/a20_01.gcode", 5000);
        MainActivity main = startAskingControl();
        String printing = main.getString(R.string.toast_conn_printing);
        // The toast is the holder's name, a space and the printing message; control is refused and
        // the printer keeps its holder.
        waitFor("printing toast", 20000, () -> latestToast().equals("other-phone " + printing));
        assertEquals(Client.STATE_OFF_LINE, Client.getInstance(main).mThreePointsState);
        assertEquals("other-phone", printer.holder());
    }

    @Test
    public void withoutPrinterWifiTheDialogOpensThePickerAndTheReturnConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting on a network that is not the printer's makes the home screen open its
        // need-connection dialog at once.
        joinWifi(app, "\"HomeNet\"");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog needConn = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_conn_device_title),
                ((TextView) needConn.findViewById(R.id.tv_log_out_title)).getText().toString());
        // The dialog's confirm button reuses the log-out id and launches the system Wi-Fi picker
        // for a result.
        needConn.findViewById(R.id.btn_log_out).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
        // The printer network is joined before the picker's result is delivered, so handling that
        // result leads to a full connect.
        joinWifi(app, "\"MiniToy_3D\"");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        waitFor("control", 20000, () -> printer.received().contains("M851")
                && Client.getInstance(main).mThreePointsState == 11);
    }

    @Test
    public void anUnansweredFirmwareQueryEndsTheConnectingProgress() throws Exception {
        assertUnansweredStepEndsTheProgress("M118", "M68");
    }

    @Test
    public void anUnansweredStateQueryEndsTheConnectingProgress() throws Exception {
        assertUnansweredStepEndsTheProgress("M68", "M43");
    }

    /** The printer leaves one handshake step unanswered: timeout toast, progress closed, no next step. */
    private void assertUnansweredStepEndsTheProgress(String step, String next) throws Exception {
        // The printer never answers this command, so the app's connect timer runs out.
        printer.leaveUnanswered(step);
        startAskingControl();
        waitForToast(R.string.toast_connect_timeout, 20000);
        assertNull(shownDialogWith(R.id.tv_progress_title));
        // Once the timeout fires, the next handshake step must never be sent.
        assertFalse(printer.received().contains(next));
    }

    @Test
    public void aPrinterThatNeverAnswersGivesTheTimeoutToast() throws Exception {
        // Costs about 30 s: the app's connect timeout is 30 one-second ticks of a real Timer.
        try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The port key in the config preferences is overwritten before the home screen starts,
            // so the app connects to the mute socket.
            RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putInt("port", mute.getLocalPort()).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            waitForToast(R.string.toast_connect_timeout, 40000);
        }
    }

    @Test
    public void disconnectReleasesControlAndClosesTheSocket() throws Exception {
        MainActivity main = startConnected();
        Client client = Client.getInstance(main);
        // Uses the disconnect item of the Connect popup.
        clickInPopup(main, R.id.btn_connect, R.id.btn_disconn);
        waitForToast(R.string.toast_disconn_succ, 20000);
        assertTrue(printer.received().contains("M37 S0 H" + main.mDeviceID));
        assertNull(printer.holder());
        assertTrue(client.isNeedConn());
        assertIcon(main, R.drawable.line_0);
        // A second disconnect while offline only gives the not-connected toast; the frequency
        // check proves no second release was sent.
        clickInPopup(main, R.id.btn_connect, R.id.btn_disconn);
        waitForToast(R.string.toast_device_not_conn, 5000);
        assertEquals(1, Collections.frequency(printer.received(), "M37 S0 H" + main.mDeviceID));
    }

    @Test
    public void anotherPhoneTakingControlPutsThisOneOfflineAndClosesItsDialogs() throws Exception {
        MainActivity main = startConnected();
        clickInPopup(main, R.id.btn_setting, R.id.tv_01); // the update-themes question stays open
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // The other socket releases this phone's claim and takes control, as a second phone would.
        otherPhone("M37 S0 H" + main.mDeviceID, "M37 S1 Hother-phone");
        waitForToast(R.string.toast_disconn_need_reopreate, 15000);
        assertEquals(Client.STATE_OFF_LINE, Client.getInstance(main).mThreePointsState);
        // Going offline must also close the dialog that was left open.
        assertFalse(question.isShowing());
        waitFor("other phone in control", 5000, () -> "other-phone".equals(printer.holder()));
    }

    @Test
    public void cardEventsShowTheirToastsAndAnInsertedCardIsCheckedAgain() throws Exception {
        MainActivity main = startConnected();
        // Paused and resumed without being stopped, as under a permission prompt: still told.
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        // The printer pushes card removed, card failed and card inserted events, and each has its
        // own toast.
        printer.removeCard();
        waitForToast(R.string.toast_sdcard_remove, 10000);
        printer.failCard();
        waitForToast(R.string.toast_updata_theme_error, 10000);
        printer.insertCard();
        waitForToast(R.string.toast_sdcard_insert, 10000);
        // The first M43 comes from the handshake; an inserted card triggers the second.
        waitFor("M43 again", 10000, () -> Collections.frequency(printer.received(), "M43") == 2);
        assertEquals(15, ((GridView) main.findViewById(R.id.gv_main)).getAdapter().getCount());
    }

    /**
     * Checks which drawable resource the phone icon's background was created from.
     */
    private static void assertIcon(MainActivity main, int drawable) {
        assertEquals(drawable, shadowOf(main.findViewById(R.id.iv_conn_phone).getBackground()).getCreatedFromResId());
    }

    /** Home screen started; asks for control through the Connect popup if the start missed it. */
    private MainActivity startAskingControl() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String m37 = "M37 S1 H" + main.mDeviceID;
        // A one-element array lets the lambda update the time of the last ask.
        long[] asked = {System.currentTimeMillis()};
        waitFor(m37, 15000, () -> {
            if (printer.received().contains(m37)) {
                return true;
            }
            // Clicks connect again only once the socket is up and at most every 1.5 s, so the
            // repeated polling does not flood the popup.
            if (Client.getInstance(main).mSocketState == Client.STATE_CONNECT_SUCCESS
                    && System.currentTimeMillis() - asked[0] > 1500) {
                clickInPopup(main, R.id.btn_connect, R.id.btn_conn);
                asked[0] = System.currentTimeMillis();
            }
            return false;
        });
        return main;
    }

    /** A second phone on the printer's Wi-Fi: a plain socket that sends the given commands. */
    private void otherPhone(String... commands) throws Exception {
        otherPhone = new Socket(InetAddress.getLoopbackAddress(), printer.getPort());
        OutputStream out = otherPhone.getOutputStream();
        // Each command is sent as a newline-terminated UTF-8 line in one write.
        out.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
