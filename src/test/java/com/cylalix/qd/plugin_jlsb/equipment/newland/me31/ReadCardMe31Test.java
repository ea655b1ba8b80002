/*
 * Logs in a manager whose reader is device type 6, keys in an amount on the swipe tab and pays. It
 * then checks the server's action order, the paid order, the details page, the reader's printout,
 * and the way back to WaybillActivity.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland.me31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.home.WaybillActivity;
import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.host.AppTestBase;
import standin.host.ReaderCommands;
import standin.server.Order;

/**
 * Paying with the Newland ME31 (device 6, Bluetooth) on the swipe tab: a reader fresh from the
 * factory gets its main key (REFRESH_KEY) when its first check-in keys do not load; the receipt
 * is printed on the reader's own printer.
 */
public class ReadCardMe31Test extends AppTestBase {

    private static final String MANAGER = "13800000001";

    @Before
    public void managerWithAnMe31LogsIn() {
        Readers.reset();
        ReaderCommands.setDevice(server, MANAGER, "6", null);
        host.start();
        login(MANAGER, "abc12345");
        // Clears the requests recorded so far, after the login.
        server.clearRequests();
    }

    @After
    public void seedDevice() {
        // Puts device 2 back on the manager after the test.
        ReaderCommands.setDevice(server, MANAGER, "2", null);
    }

    @Test
    public void aNewReaderGetsItsMainKeyPaysAndPrintsOnItsPrinter() {
        // The amount is keyed in cents, so 1234 shows as RMB 12.34.
        keyIn("1234");
        host.click("start_swipecard_button");

        waitFor(DetailsActivity.class);
        host.waitIdle();
        // The second XDL_CHECKIN comes after REFRESH_KEY.
        assertEquals(Arrays.asList("XDL_CHECKIN", "REFRESH_KEY", "XDL_CHECKIN", "VERIFY_CANCEL",
                "XDL_COMBINE_TRANS_ONLINE"), server.actions().subList(2, 7));
        Order order = server.state().orders().last();
        assertEquals(Order.Status.PAID, order.status());
        assertEquals("RMB 12.34", ((TextView) host.find("details_amount")).getText().toString());
        assertEquals("31000001", ((TextView) host.find("sn_id")).getText().toString());

        host.click("print_mode_btn");
        host.waitIdle();
        // The reader's printout has to hold both the amount and the order id.
        assertTrue(Readers.newlandPrinted.toString().contains("RMB 12.34"));
        assertTrue(Readers.newlandPrinted.toString().contains(order.orderId()));

        // Leaving the details page asks for confirmation, then returns to WaybillActivity.
        host.click("app_title_right_ok");
        host.click("dialog_button_confirm");
        assertTrue(host.current() instanceof WaybillActivity);
    }
}
