/*
 * Robolectric tests of the theme submenu. Each test starts MainActivity connected to the
 * PrinterStandIn printer and opens a theme from the home grid. It then checks the submenu's title,
 * its control-state dots and its model grid, and opens one model's print page to check that page's
 * title. The second test first saves a user theme so that it fills home cell 0. Tapping that cell
 * while connected raises an update prompt, which the test cancels before opening the theme.
 */
package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.activities.PrintPagerActivity;
import com.elnodex.minytoy.activities.SubMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubMenuTest extends PrinterTestBase {

    @Test
    public void themeShowsItsModelsAndOpensThePrintPage() throws Exception {
        MainActivity main = startConnected();

        // Home cell 12 is expected to be titled Art. The test reads a pulsing point3 and a still
        // point1 as the sign that the app holds control.
        SubMenuActivity art = openTheme(main, 12);
        assertEquals("Art", text(art, R.id.tv_title_sub_menu));
        assertNotNull(art.findViewById(R.id.point3).getAnimation()); // the green dot pulses: in control
        assertNull(art.findViewById(R.id.point1).getAnimation());
        GridView artGrid = art.findViewById(R.id.gv_sub_menu);
        // There are 23 cells but the numbers run to 24. Positions 0 to 19 show Art 01 to Art 20,
        // and position 20 jumps to Art 22, so position 22 is Art 24.
        assertEquals(23, artGrid.getAdapter().getCount());
        assertEquals("Art 20", modelName(artGrid, 19));
        assertEquals("Art 22", modelName(artGrid, 20)); // number 21 is skipped
        assertEquals("Art 24", modelName(artGrid, 22));

        SubMenuActivity animal = openTheme(main, 0);
        GridView grid = animal.findViewById(R.id.gv_sub_menu);
        assertEquals(35, grid.getAdapter().getCount());
        assertEquals("Animal 35", modelName(grid, 34));

        // With no gap in the numbers, each model name is one above its position, so position 1
        // opens Animal 02.
        PrintPagerActivity page = openModel(animal, 1).get();
        assertEquals("Animal 02", text(page, R.id.tv_title_print_pager));
    }

    @Test
    public void filesWithoutPictureShowTheDefaultIconAndTheirNames() throws Exception {
        // The assertions below expect this theme to open as one cell named Cube with no picture of
        // its own.
        saveUserTheme("WSTK", "WSTK", "Cube", "Cube");
        MainActivity main = startConnected();
        GridView home = main.findViewById(R.id.gv_main);
        home.performItemClick(null, 0, 0);
        clickInDialog(R.id.btn_Log_cancle); // the update prompt comes first

        SubMenuActivity sub = openTheme(main, 0);
        assertEquals("WSTK", text(sub, R.id.tv_title_sub_menu));
        GridView grid = sub.findViewById(R.id.gv_sub_menu);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Cube", ((TextView) cell.findViewById(R.id.tv_grid_view)).getText().toString());
        // Robolectric's drawable shadow reports the resource id the drawable was built from. That
        // proves the cell fell back to default_icon rather than showing a loaded bitmap.
        assertEquals(R.drawable.default_icon,
                shadowOf(((ImageView) cell.findViewById(R.id.iv_grid_view)).getDrawable()).getCreatedFromResId());

        PrintPagerActivity page = openModel(sub, 0).get();
        assertEquals("Cube", text(page, R.id.tv_title_print_pager));
    }

    /** The name a model's grid cell shows once its .txt is read. */
    private static String modelName(GridView grid, int position) throws Exception {
        // A null convertView makes the adapter build a fresh cell. Its label starts empty and is
        // polled for up to 10 s until text appears.
        TextView label = grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_grid_view);
        waitFor("name of model " + position, 10000, () -> label.length() > 0);
        return label.getText().toString();
    }
}
