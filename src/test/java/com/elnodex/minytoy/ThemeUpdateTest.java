/*
 * Robolectric tests of the theme update, which is started from the settings popup (btn_setting,
 * then tv_01) and confirmed with btn_log_out in a dialog. The app asks the printer for its file
 * list with M45 and fetches each picture and text with M33/<name>. It copies those files into
 * FileUtils.getCacheDir() and records the themes in SharfUtils.getUserTheme(), which the home grid
 * then shows ahead of its 15 other cells. The tests check the outcome through the printer's
 * received() log, the toasts, the cached bytes and the grid adapter. They also cover the error
 * toasts, a status frame that arrives before a file, clearing the cache, and the prompt shown on
 * tapping a user theme.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.SubMenuActivity;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeUpdateTest extends PrinterTestBase {

    @Test
    public void updateThemesDownloadsTheCardsThemesAndShowsThemFirst() throws Exception {
        // A picture bigger than one 8 KB frame comes in three frames.
        byte[] big = new byte[20000];
        // The byte cast wraps, so the file repeats a 0 to 255 pattern, and a lost or misplaced
        // frame changes the bytes compared below. At 8192 bytes per frame, 20000 bytes split as
        // 8192 + 8192 + 3616.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        Files.write(new File(card, "A35_01.png").toPath(), big);
        MainActivity main = startConnected();
        Application app = RuntimeEnvironment.getApplication();
        // Storage is denied first so that tapping update has to request it. Robolectric only
        // records that request, so the test plays the user by granting the permissions and calling
        // onRequestPermissionsResult itself.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        // The user grants the storage request.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_PERMISSION_STORAGE, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        clickInDialog(R.id.btn_log_out);

        waitForToast(R.string.toast_updata_theme_succ, 30000);
        // containsAll only proves that each command was sent at least once. It says nothing about
        // their order or about repeats.
        assertTrue(printer.received().containsAll(Arrays.asList("M45", "M33/A35_00.png", "M33/A35_01.png",
                "M33/A35_02.png", "M33/A35_00.txt", "M33/A35_01.txt", "M33/A35_02.txt")));
        for (String name : new String[] {"A35_00.png", "A35_01.png", "A35_01.txt"}) {
            // Each cached copy must match the card file byte for byte, including A35_01.png, the
            // three-frame file.
            assertArrayEquals(name, Files.readAllBytes(new File(card, name).toPath()),
                    Files.readAllBytes(new File(FileUtils.getCacheDir(), name).toPath()));
        }
        GridView grid = main.findViewById(R.id.gv_main);
        ListAdapter themes = grid.getAdapter();
        // The 2 stands for the themes the update adds, WSTK and then Dinosaurs, and they sit at
        // the front of the grid.
        assertEquals(2 + 15, themes.getCount());
        assertEquals("WSTK", ((IconItemInfo) themes.getItem(0)).getmTitle());
        assertEquals("Dinosaurs", ((IconItemInfo) themes.getItem(1)).getmTitle());
        // The stored value is a string, so the test only checks that the quoted title appears in
        // it.
        assertTrue(SharfUtils.getUserTheme().contains("\"Dinosaurs\""));

        // Opening the theme shows its models with the names from their .txt files.
        grid.performItemClick(null, 1, 1);
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds SubMenuActivity from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SubMenuActivity sub = Robolectric.buildActivity(SubMenuActivity.class, intent).setup().get();
        GridView models = sub.findViewById(R.id.gv_sub_menu);
        assertEquals(Arrays.asList("T-Rex", "Stegosaurus"), cellTitles(models));
    }

    @Test
    public void aListAndSmallFilesEachInOneFrameAreTakenWhole() throws Exception {
        // In this mode the printer sends the list in one frame, and any file of up to 8 KB whole
        // with both markers. The cached bytes must still equal the card files.
        printer.setOneFrameReplies(true);
        MainActivity main = startConnected();
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        clickInDialog(R.id.btn_log_out);
        waitForToast(R.string.toast_updata_theme_succ, 30000);
        for (String name : new String[] {"A35_00.png", "A35_02.txt"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(card, name).toPath()),
                    Files.readAllBytes(new File(FileUtils.getCacheDir(), name).toPath()));
        }
        assertTrue(SharfUtils.getUserTheme().contains("\"Stegosaurus\""));
    }

    @Test
    public void aMissingPictureOrAnUnreadableTextEndsTheUpdateWithTheErrorToast() throws Exception {
        File picture = new File(card, "A35_02.png");
        // Moving the picture out of the card folder makes its M33 fail to open. Keeping it beside
        // the folder lets the test rename it back later.
        File kept = new File(card.getParentFile(), card.getName() + "-A35_02.png");
        assertTrue(picture.renameTo(kept));
        MainActivity main = startConnected();
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        clickInDialog(R.id.btn_log_out);
        waitForToast(R.string.toast_updata_theme_error, 20000);

        assertTrue(kept.renameTo(picture));
        // This second round has every file present but a text without a title. The test waits
        // until the last file, A35_02.txt, is requested and then a further 2 s. After that the
        // latest toast must be the error and no user theme may be saved.
        Files.write(new File(card, "A35_01.txt").toPath(), "no title here".getBytes());
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        clickInDialog(R.id.btn_log_out);
        waitFor("M33/A35_02.txt", 20000, () -> printer.received().contains("M33/A35_02.txt"));
        // A deadline 2 s ahead turns waitFor into a fixed pause, capped at 5 s.
        long settled = System.currentTimeMillis() + 2000;
        waitFor("the update's end", 5000, () -> System.currentTimeMillis() > settled);
        assertEquals(main.getString(R.string.toast_updata_theme_error), latestToast());
        assertEquals("", SharfUtils.getUserTheme());
    }

    @Test
    public void aStatusReplyBeforeAFileIsPassedOver() throws Exception {
        MainActivity main = startConnected();
        Client client = Client.getInstance(main);
        // The stalled nozzle never reaches the job's target, so the M62 print stays in its heating
        // phase. The printer keeps sending temperature frames on this connection while the picture
        // is requested.
        printer.stallHeater(); // a print that stays heating sends its temperature every second
        client.setCommandInfo(new CommandInfo("BEGPNG", "ENDPNG", "M33/A35_00.png", false, "A35_00.png"));
        client.requestCommand("M62 /default/a20_01.gcode");
        long heated = System.currentTimeMillis() + 2500;
        waitFor("temperatures", 5000, () -> System.currentTimeMillis() > heated);
        // A one-element array lets the callback lambda store the reply.
        String[] reply = {""};
        // The callback must end with M33SUCCESS even though temperature frames came before the
        // picture. The cached file then proves the picture bytes were kept.
        client.sendCommandInfo(10, txt -> reply[0] = txt);
        waitFor("the picture", 15000, () -> reply[0].equals("M33SUCCESS"));
        assertTrue(new File(FileUtils.getCacheDir(), "A35_00.png").exists());
    }

    @Test
    public void anEmptyCardOrNoCardGivesItsToast() throws Exception {
        // With every .gcode removed the M45 list is empty, which gives the no-model toast.
        for (File f : card.listFiles((dir, name) -> name.endsWith(".gcode"))) {
            assertTrue(f.delete());
        }
        MainActivity main = startConnected();
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        clickInDialog(R.id.btn_log_out);
        waitForToast(R.string.toast_updata_theme_no_mode, 10000);

        // Once the card is out, the printer answers the list request with a card failure, so the
        // update ends with the error toast and saves nothing.
        printer.removeCard();
        waitForToast(R.string.toast_sdcard_remove, 5000);
        clickInPopup(main, R.id.btn_setting, R.id.tv_01);
        clickInDialog(R.id.btn_log_out);
        waitForToast(R.string.toast_updata_theme_error, 10000);
        assertEquals("", SharfUtils.getUserTheme());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndDropsTheUserThemes() throws Exception {
        File cached = new File(FileUtils.getCacheDir(), "A35_00.png");
        Files.copy(new File(card, "A35_00.png").toPath(), cached.toPath());
        // The cached picture and the saved user theme give the grid one extra cell. Clear cache
        // (tv_07) must empty the directory, drop that cell and reset the user themes to an empty
        // string.
        saveUserTheme("A35_00", "Dinosaurs", "A35_01", "T-Rex");
        MainActivity main = startConnected();
        GridView grid = main.findViewById(R.id.gv_main);
        assertEquals(1 + 15, grid.getAdapter().getCount());

        clickInPopup(main, R.id.btn_setting, R.id.tv_07);
        assertEquals(main.getString(R.string.toast_clear_cache_succ), latestToast());
        assertEquals(0, FileUtils.getCacheDir().list().length);
        assertEquals(15, grid.getAdapter().getCount());
        assertFalse(((IconItemInfo) grid.getAdapter().getItem(0)).getmTitle().equals("Dinosaurs"));
        assertEquals("", SharfUtils.getUserTheme());
    }

    @Test
    public void tappingAUserThemeWhileConnectedOffersTheUpdateFirst() throws Exception {
        saveUserTheme("A35_00", "Dinosaurs", "A35_01", "T-Rex");
        MainActivity main = startConnected();
        GridView grid = main.findViewById(R.id.gv_main);

        // Cancel closes the prompt and opens nothing.
        grid.performItemClick(null, 0, 0);
        // Cancel must close the prompt without starting any activity.
        assertNotNull(shownDialogWith(R.id.btn_log_out));
        clickInDialog(R.id.btn_Log_cancle);
        assertNull(shownDialogWith(R.id.btn_log_out));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A card put in asks again; "update" runs the update.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("LEVE_SAVE").commit();
        printer.insertCard();
        waitFor("card checked", 10000, () -> main.getSharedPreferences("config", Context.MODE_PRIVATE).contains("LEVE_SAVE"));
        grid.performItemClick(null, 0, 0);
        clickInDialog(R.id.btn_log_out);
        waitForToast(R.string.toast_updata_theme_succ, 30000);
        assertTrue(printer.received().contains("M45"));
        // After the update, WSTK is first and no activity is started, so the update replaces
        // opening the tapped theme.
        assertEquals("WSTK", ((IconItemInfo) grid.getAdapter().getItem(0)).getmTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static List<String> cellTitles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Titles are read at once without waiting, so they must already be set when the
            // adapter builds each cell.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_grid_view);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
