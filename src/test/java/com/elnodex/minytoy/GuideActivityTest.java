/*
 * Robolectric tests of the welcome guide, needing no printer. Its start button and a swipe past
 * the last page both lead to the home screen. The page art follows the system language, and a red
 * dot tracks the current page. The location permission is asked again after each refusal until the
 * third refusal closes the guide.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnodex.minytoy.activities.GuideActivity;
import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

/** The welcome guide (JOBS row 1) and the way into the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void startOpensHomeWithBuiltInThemes() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        guide.findViewById(R.id.btn_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Home is built from the exact intent the guide sent; with no printer, the grid shows 15
        // themes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = main.findViewById(R.id.gv_main);
        assertEquals(15, grid.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "en")
    public void firstLaunchTakesTheSystemLanguageAndASwipePastTheLastPageOpensHome() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        // Under the en qualifier, the first launch stores isChinese as false; the default true
        // would show if nothing had been saved.
        assertFalse(SharfUtils.getBoolean(guide, "isChinese", true));
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout dots = guide.findViewById(R.id.ll_point_group);
        View red = guide.findViewById(R.id.point_red);
        // step is the spacing between neighbouring dots; the red dot's left margin must be page ×
        // step, that is 0, step and 2×step.
        int step = dots.getChildAt(1).getLeft() - dots.getChildAt(0).getLeft();
        assertTrue(step > 0);
        Set<Integer> art = new HashSet<>();
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            // Idling the main looper lets the page change and its listener run before views and
            // margins are read.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager keeps neighbouring pages as children, so the set collects each page's
            // background over the three positions.
            for (int i = 0; i < pager.getChildCount(); i++) {
                art.add(shadowOf(pager.getChildAt(i).getBackground()).getCreatedFromResId());
            }
            assertEquals(page * step, ((RelativeLayout.LayoutParams) red.getLayoutParams()).leftMargin);
        }
        Set<Integer> english = new HashSet<>();
        english.add(R.drawable.guide_1_en);
        english.add(R.drawable.guide_2_en);
        english.add(R.drawable.guide_3_en);
        assertEquals(english, art);
        // A drag from x 600 to 300 on the last page, with no up event, must start MainActivity and
        // finish the guide.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theLocationPermissionIsAskedAndThreeRefusalsCloseTheGuide() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        // The guide asks for coarse location as soon as it is created.
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        assertEquals(GuideActivity.REQUEST_PERMISSION_LOCATION, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // The guide stays open after the first and second refusals and is finishing after the
        // third.
        for (int i = 0; i < 3; i++) {
            assertFalse(guide.isFinishing());
            guide.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        }
        assertTrue(guide.isFinishing());
    }
}
