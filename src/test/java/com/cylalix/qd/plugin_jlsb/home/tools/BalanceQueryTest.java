/*
 * Checks the balance query on the Tools tab with two readers in turn. First a chip card goes on
 * reader 3, whose bank balance the test sets itself. Then a swipe goes on reader 6, whose balance
 * is read back from the server's bank. The @Before logs the manager in and opens the tab. The
 * @After sets the manager's reader back to 2, so later tests start from the same device whatever
 * this test left.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.host.AppTestBase;
import standin.host.ReaderCommands;

/** The balance query, first item of the Tools tab: the card's balance at the bank. */
public class BalanceQueryTest extends AppTestBase {

    private static final String MANAGER = "13800000001";

    @Before
    public void managerLogsIn() {
        // Clears reader state a previous test left, before the app starts and reads it.
        Readers.reset();
        host.start();
        login(MANAGER, "abc12345");
        host.click("工具");
        host.waitIdle();
    }

    @After
    public void seedDevice() {
        ReaderCommands.setDevice(server, MANAGER, "2", null);
    }

    @Test
    public void showsTheBalanceOfAChipCardOnTheItronReaderAndOfASwipeOnTheMe31() {
        ReaderCommands.setDevice(server, MANAGER, "3", null);
        ReaderCommands.card("ic 6217000000000004 666666");
        // The balance is in fen: 876543 is shown below as 8765.43元.
        server.state().bank().card("6217000000000004").setBalance(876543);
        host.click("余额查询");
        host.waitIdle();
        // Reader 3 asks in a popup how the card is read; pop_ic picks the chip.
        host.click("pop_ic");

        waitFor(BalanceResultActivity.class);
        assertEquals("8765.43元", text("card_money_text"));
        // The masked number keeps only the first four and last four digits.
        assertEquals("6217 **** **** 0004", text("card_num_text"));

        host.back();
        ReaderCommands.setDevice(server, MANAGER, "6", null);
        ReaderCommands.card("magnetic 6225880000000002 123456");
        // No popup is tapped for reader 6. The expected text is built from the stored fen the way
        // the screen shows it: 1205 gives 12.05元, and %02d pads 5 fen to 05.
        long balance = server.state().bank().card("6225880000000002").balance();
        host.click("余额查询");

        waitFor(BalanceResultActivity.class);
        assertEquals(String.format("%d.%02d元", balance / 100, balance % 100), text("card_money_text"));
        assertEquals("6225 **** **** 0002", text("card_num_text"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
