package com.elnodex.minytoy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.PrintPagerActivity;
import com.elnodex.minytoy.activities.SubMenuActivity;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.bean.UserSubInfo;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.SharfUtils;
import com.elnodex.minytoy.utils.UiUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import printer.PrinterStandIn;

/**
 * The phone's side for tests against the printer stand-in: Wi-Fi joined to the printer's network,
 * location and storage granted, the ip/port settings pointed at a stand-in on this machine with a
 * copy of the sample card, and the app's singletons cleared between tests.
 */
public abstract class PrinterTestBase {

    protected PrinterStandIn printer;
    protected File card;

    @Before
    public void setUpPhoneAndPrinter() throws Exception {
        // The connection icon and dots animate endlessly; with frames on the clock idle() ends.
        ShadowChoreographer.setPaused(true);
        resetStatic(Client.class, "mClient");
        resetStatic(UiUtils.class, "mToast");
        resetStatic(UiUtils.class, "bitmapUtils");
        Application app = RuntimeEnvironment.getApplication();
        joinWifi(app, "\"MiniToy_3D\"");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card = Files.createTempDirectory("card").toFile();
        copyFolder(new File("stubs/printer/card").toPath(), card.toPath());
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        printer = new PrinterStandIn(port, card);
        printer.start();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", port)
                .putBoolean("isShowPdf", false).putBoolean("isShowGuide", false).commit();
    }

    @After
    public void stopPrinter() throws Exception {
        Field field = Client.class.getDeclaredField("mClient");
        field.setAccessible(true);
        Client client = (Client) field.get(null);
        if (client != null) {
            client.destoryCheckWifiStateTask();
            client.close();
        }
        printer.stop();
    }

    /**
     * Closes the dialogs still showing, so that a late callback of this test's screens (the
     * client's threads outlive the test) finds nothing to dismiss during the next test.
     */
    @After
    public void closeShownDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public static void joinWifi(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
    }

    /**
     * Runs the main looper, its clock moving with real time, with short real sleeps for the sockets,
     * until the condition holds.
     */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Starts the home screen and, as a user would, takes control with "Connect" in the connect
     * popup once the socket is open (on loopback the socket can open before the activity's
     * onStart registers for its news, which a phone's Wi-Fi is too slow for).
     */
    protected MainActivity startConnected() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Client client = Client.getInstance(main);
        waitFor("socket", 10000, () -> client.mSocketState == Client.STATE_CONNECT_SUCCESS);
        waitFor("control", 10000, () -> {
            if (!printer.received().contains("M37 S1 H" + main.mDeviceID)) {
                clickInPopup(main, R.id.btn_connect, R.id.btn_conn);
            }
            // The M851 reply is stored too, so it cannot reach the listener of the test's next command.
            return client.mThreePointsState == 11
                    && main.getSharedPreferences("config", Context.MODE_PRIVATE).contains("LEVE_SAVE");
        });
        return main;
    }

    /**
     * Taps a theme on the home grid and starts the sub-menu from the intent the tap sent.
     */
    public static SubMenuActivity openTheme(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gv_main);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SubMenuActivity.class, intent).setup().get();
    }

    /** Taps a shown model of a sub-menu once its name is in and starts the print page from that intent. */
    public static ActivityController<PrintPagerActivity> openModel(SubMenuActivity sub, int position) throws Exception {
        GridView grid = sub.findViewById(R.id.gv_sub_menu);
        waitFor("model name", 10000, () -> grid.getChildAt(position) != null
                && ((TextView) grid.getChildAt(position).findViewById(R.id.tv_grid_view)).length() > 0);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(sub).getNextStartedActivity();
        return Robolectric.buildActivity(PrintPagerActivity.class, intent).setup();
    }

    /** Saves a user theme of one model, as an earlier theme update would have. */
    public static void saveUserTheme(String realName, String title, String modelRealName, String modelName) {
        ArrayList<UserSubInfo> models = new ArrayList<>(List.of(new UserSubInfo(modelRealName, modelName, true)));
        SharfUtils.setUserTheme(new Gson().toJson(List.of(new IconItemInfo(realName, title, false, models))));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a toolbar popup with its button and clicks one of its items. */
    public static void clickInPopup(Activity activity, int toolbarButton, int item) {
        activity.findViewById(toolbarButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the app's latest custom toast. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    public static void waitForToast(int stringId, long millis) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor("toast " + text, millis, () -> latestToast().contains(text));
    }

    public void waitForCommand(String command, long millis) throws Exception {
        waitFor("command " + command, millis, () -> printer.received().contains(command));
    }

    /** The showing dialog that holds the view with this id, or null. */
    public static Dialog shownDialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Clicks the view with this id in the showing dialog that holds it. */
    public static void clickInDialog(int viewId) {
        Dialog dialog = shownDialogWith(viewId);
        if (dialog == null) {
            fail("no dialog showing with view " + viewId);
        }
        dialog.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void resetStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static void copyFolder(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
