package com.elnodex.minytoy;

import static org.junit.Assert.assertEquals;

import com.elnodex.minytoy.activities.MainActivity;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.utils.SharfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends PrinterTestBase {

    @Test
    public void connectTakesControlAndReadsThePrinter() throws Exception {
        MainActivity main = startConnected();
        assertEquals(11, Client.getInstance(main).mThreePointsState);
        assertEquals("1.0.0-standin", SharfUtils.getString(main, "M118_FV", "null"));
        waitForToast(R.string.toast_conn_succ, 1000);
    }
}
