package com.elnodex.minytoy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnodex.minytoy.activities.GuideActivity;
import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.sockets.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import printer.PrinterStandIn;

/**
 * The start: Robolectric plays the phone (see PrinterTestBase: Wi-Fi joined to the printer's
 * network, permissions granted, `ip` at 127.0.0.1), launches GuideActivity, presses Start and keeps
 * the main looper going while MainActivity connects to the printer stand-in, which is switched on
 * once the app is up. Prints what the screen shows and saves target/screenshot.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PrinterTestBase {

    @Test
    public void start() throws Exception {
        int port = printer.getPort();
        printer.stop();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        printer = new PrinterStandIn(port, card);
        printer.setVerbose(true);
        printer.start();
        Client client = Client.getInstance(main);
        waitFor("the printer", 30000, () -> printer.received().contains("M851"));
        waitForToast(R.string.toast_conn_succ, 5000);
        for (Toast toast : shadowOf(main.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText());
        }
        GridView grid = main.findViewById(R.id.gv_main);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("theme: " + ((TextView) cell.findViewById(R.id.tv_grid_view)).getText());
        }
        System.out.println("connection: " + (client.mThreePointsState == 11 ? "in control" : "offline")
                + ", SSID " + ((TextView) main.findViewById(R.id.tv_ssid)).getText());
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
