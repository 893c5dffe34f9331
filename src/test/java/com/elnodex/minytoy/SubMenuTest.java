package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.GridView;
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

        SubMenuActivity art = openTheme(main, 12);
        assertEquals("Art", text(art, R.id.tv_title_sub_menu));
        assertNotNull(art.findViewById(R.id.point3).getAnimation()); // the green dot pulses: in control
        assertNull(art.findViewById(R.id.point1).getAnimation());
        GridView artGrid = art.findViewById(R.id.gv_sub_menu);
        assertEquals(23, artGrid.getAdapter().getCount());
        assertEquals("Art 20", modelName(artGrid, 19));
        assertEquals("Art 22", modelName(artGrid, 20)); // number 21 is skipped
        assertEquals("Art 24", modelName(artGrid, 22));

        SubMenuActivity animal = openTheme(main, 0);
        GridView grid = animal.findViewById(R.id.gv_sub_menu);
        assertEquals(35, grid.getAdapter().getCount());
        assertEquals("Animal 35", modelName(grid, 34));

        PrintPagerActivity page = openModel(animal, 1).get();
        assertEquals("Animal 02", text(page, R.id.tv_title_print_pager));
    }

    /** The name a model's grid cell shows once its .txt is read. */
    private static String modelName(GridView grid, int position) throws Exception {
        TextView label = grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_grid_view);
        waitFor("name of model " + position, 10000, () -> label.length() > 0);
        return label.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
