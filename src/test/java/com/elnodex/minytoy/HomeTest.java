/*
 * Robolectric tests of home-screen features that work without a printer: the rotating banner and
 * Wi-Fi label, the manual and guide shown on first start, the manual's PDF and video buttons, the
 * guide overlay, the language switch, the phone-icon help and the vendor link. A before-hook joins
 * another network so home starts away from the printer's network. start() rebuilds the activity
 * into the main field whenever a test needs a fresh launch. Dialogs and popups are reached through
 * PrinterTestBase helpers.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.ShowPdfActivity;
import com.elnodex.minytoy.activities.VideoActivity;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/** The home screen's own jobs (JOBS rows 2, 11, 12, 13, 15); none needs the printer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PrinterTestBase {

    private MainActivity main;

    @Before
    public void startHomeOffThePrinterWifi() {
        // The quotes are part of the SSID as Android reports it; the label shows the name without
        // them.
        joinWifi(RuntimeEnvironment.getApplication(), "\"HomeNet\"");
    }

    private MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    @Test
    public void bannerTurnsEveryThreeSecondsAndTheLabelShowsTheWifiName() {
        start();
        ViewPager banner = main.findViewById(R.id.vp_show);
        assertEquals(0, banner.getCurrentItem());
        // Each 3 s of looper time turns the banner one page, and the second turn wraps it back to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, banner.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, banner.getCurrentItem());
        assertEquals("HomeNet", ((TextView) main.findViewById(R.id.tv_ssid)).getText().toString());
    }

    @Test
    public void manualAndGuideShowOnFirstStartUntilTheirDontShowToggles() {
        // Removing both flags recreates a first start, when the manual dialog and the guide
        // overlay appear.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .remove("isShowPdf").remove("isShowGuide").commit();
        start();
        Dialog manual = shownDialogWith(R.id.rl_pdf_btns);
        assertTrue(manual.isShowing());
        // Both don't-show toggles are clicked, on the manual dialog and on the guide overlay, so
        // the second start shows neither.
        manual.findViewById(R.id.btn_select_show_or_not).performClick();
        main.findViewById(R.id.ll_is_need_show_guide).performClick();
        manual.dismiss();
        start();
        // The second start replaced main; a null lookup shows the overlay was never added.
        assertNull(main.findViewById(R.id.ll_is_need_show_guide));
        assertNull(shownDialogWith(R.id.rl_pdf_btns));
    }

    @Test
    public void manualButtonOpensTheManualAndEachVideoButtonPlaysItsVideo() {
        start();
        // tv_04 in the settings popup opens the manual dialog.
        clickInPopup(main, R.id.btn_setting, R.id.tv_04);
        Dialog manual = shownDialogWith(R.id.rl_pdf_btns);
        manual.findViewById(R.id.ib_start_show_pdf).performClick();
        assertEquals(ShowPdfActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] buttons = {R.id.ib_start_show_video1, R.id.ib_start_show_video2};
        int[] videos = {R.raw.video_operate, R.raw.video_unpack};
        for (int i = 0; i < 2; i++) {
            manual.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
            // Building VideoActivity from the sent intent checks the whole path: extra name, raw
            // id, resource URI and started playback.
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            ViewGroup content = video.findViewById(android.R.id.content);
            ShadowVideoView player = shadowOf((VideoView) content.getChildAt(0));
            // The URI ends with the raw resource's numeric id, not its name.
            assertEquals("android.resource://com.elnodex.minytoy/" + videos[i], player.getVideoURIString());
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        }
    }

    @Test
    public void guideOverlayStepsOnTapsAndItsDoneButtonRemovesIt() {
        start();
        clickInPopup(main, R.id.btn_setting, R.id.tv_05);
        // On each step, only the current circle is visible and the done button shows only on the
        // last; each tap on the overlay moves one step.
        int[] circles = {R.id.rl_left_top, R.id.rl_right_top, R.id.rl_center};
        View overlay = (View) main.findViewById(R.id.rl_center).getParent();
        for (int step = 0; step < 3; step++) {
            for (int i = 0; i < 3; i++) {
                assertEquals(i == step ? View.VISIBLE : View.INVISIBLE, main.findViewById(circles[i]).getVisibility());
            }
            assertEquals(step == 2 ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.btn_done_learn).getVisibility());
            tap(overlay);
        }
        // Clicking the toggle stores isShowGuide as true; done then removes the overlay from the
        // layout.
        main.findViewById(R.id.ll_is_need_show_guide).performClick();
        assertTrue(SharfUtils.getBoolean(main, "isShowGuide", false));
        main.findViewById(R.id.btn_done_learn).performClick();
        assertNull(main.findViewById(R.id.rl_center));
    }

    @Test
    public void choosingEnglishSavesItAndRestartsHomeInEnglish() {
        start();
        // The default resources give the Chinese button text before the switch.
        assertEquals("连接", ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
        clickInPopup(main, R.id.btn_setting, R.id.tv_06);
        shownDialogWith(R.id.btn_language_en).findViewById(R.id.btn_language_en).performClick();
        assertFalse(SharfUtils.getBoolean(main, "isChinese", true));
        // Choosing a language finishes home and starts a new MainActivity, which reads the saved
        // choice on creation.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Connect", ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
    }

    @Test
    public void phoneIconShowsItsHelpAndTappingTheBannerOffersTheVendorPage() {
        start();
        main.findViewById(R.id.iv_conn_phone).performClick();
        assertNotNull(shownDialogWith(R.id.iv_conn_icon_info_top));
        // Tapping the banner asks first; the confirm button reuses the log-out id and opens the
        // vendor page with ACTION_VIEW.
        tap(main.findViewById(R.id.vp_show));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out).performClick();
        Intent visit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(Uri.parse("http://www.vendor-home.example/"), visit.getData());
    }

    /**
     * A down and an up at the same point count as a tap; View posts the click, so idling the
     * looper runs it.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
