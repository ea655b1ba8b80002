package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.ReaderCommands;
import standin.host.ToolsCommands;
import standin.server.Mall;
import standin.server.Order;
import standin.server.ServerStandIn;

/**
 * Paying another app's order (sweep 4): from the trade history's detail, and as the other app
 * starts the confirm screen itself; an expired and a closed order; leaving tells the server; a
 * countdown run out while the server still has the order payable; a chip card on the audio-jack
 * reader and on the Newland reader.
 */
public class PayConfirmActivityTest extends AppTestBase {

    /**
     * The card the first test expects the payment to debit.
     */
    private static final String CARD = "6225880000000001";

    private String manager;

    /**
     * Runs before each test, so every test pays as its own new operator.
     */
    @Before
    public void managerOnTheToolsTab() {
        manager = newStoreManager();
    }

    @Test
    public void paysAnUnpaidOrderOfTheTradeHistoryOnce() {
        // The order is 4980 fen with 30 minutes to pay. The history row 话费充值50元 is this order, and
        // its 4980 fen shows as 49.80元.
        Mall.AppOrder order = ToolsCommands.placeOrder(server.state(), manager, 4980, 30);
        long balance = server.state().bank().card(CARD).balance();
        ToolsTab.open(host, server, manager);
        host.click("交易记录");
        host.waitIdle();
        host.click("话费充值50元");
        host.click("submit_btn");
        host.waitIdle();
        assertEquals("湖北话费充值中心", ToolsTab.text(host, "merchantname_text"));
        assertEquals("49.80元", ToolsTab.text(host, "amount_text"));
        // Requests are cleared after the screen opened, so the FIND_ORDER that loaded it is absent
        // from the list checked below; that list starts at the pay tap.
        server.clearRequests();

        host.click("submit_button");
        waitFor(DetailsActivity.class);
        host.waitIdle();

        // HZF_TRANS asks for the purchase message, then the card-payment steps run. BANK is the
        // bank exchange between LOCK_USER and TRANS_RESVALID, and TRANS_RESVALID pays the order.
        assertEquals(Arrays.asList("VERIFY_CANCEL", "HZF_TRANS", "VALID_PAY", "LOCK_USER", ServerStandIn.BANK,
                "TRANS_RESVALID", "TRADE_STATE"), server.actions());
        assertEquals(Order.Status.PAID, order.order().status());
        assertEquals(balance - 4980, server.state().bank().card(CARD).balance());
        // The screen is started again for the now-paid order. FIND_ORDER reports STATUS 2 and the
        // app refuses it, so the order is paid only once.
        host.start(payConfirm(order));
        host.waitIdle();
        assertEquals("订单确认失败", lastToast());
    }

    @Test
    public void anotherAppsOrderIsShownLeftAndRefusedWhenExpiredOrClosed() {
        Mall.AppOrder order = confirmScreenOfANewOrder();
        assertEquals("50.00元", ToolsTab.text(host, "amount_text"));
        assertEquals(order.payOrderId(), ToolsTab.text(host, "orderid_text"));
        // Leaving unpaid tells the server through TRADE_STATE, which stores tradeState -2.
        host.back();
        host.waitIdle();
        assertEquals("-2", order.order().tradeState());
        assertTrue(server.actions().contains("TRADE_STATE"));

        Mall.AppOrder expired = ToolsCommands.placeOrder(server.state(), manager, 3000, 30);
        // expire sets the deadline to one ms ago. FIND_ORDER then turns status 4 into 0 but sends
        // TIMEOUT 0, and the app shows the timeout.
        server.state().mall().expire(expired);
        host.start(payConfirm(expired));
        host.waitIdle();
        assertEquals("订单已超时", lastToast());
        Mall.AppOrder closed = ToolsCommands.placeOrder(server.state(), manager, 3000, 30);
        // close makes FIND_ORDER answer STATUS 3.
        server.state().mall().close(closed);
        host.start(payConfirm(closed));
        host.waitIdle();
        assertEquals("订单已关闭", lastToast());
        // Both refusals leave the confirm screen.
        assertFalse(host.current() instanceof PayConfirmActivity);
    }

    @Test
    public void paysOnceTheServerStillFindsTheOrderPayableAfterTheCountdownRanOut() {
        Mall.AppOrder order = confirmScreenOfANewOrder();
        // 30 × 60000 + 1000 = 1,801,000 ms, one second past the 30-minute limit on the host's
        // clock, so the screen's countdown ends.
        host.advance(30 * 60000 + 1000);
        assertEquals("订单已超时", lastToast());

        // HZF_TRANS checks the deadline the server set from System.currentTimeMillis when the
        // order was placed, so the server still accepts it. The test taps submit_button twice
        // before DetailsActivity appears.
        host.click("submit_button");
        host.waitIdle();
        host.click("submit_button");
        waitFor(DetailsActivity.class);
        assertEquals(Order.Status.PAID, order.order().status());
    }

    @Test
    public void aChipCardPaysTheOrderOnTheAudioAndTheNewlandReader() {
        // Device 2 is the audio reader and 6 the Newland. Each pass places its own order and reads
        // the balance afresh, so the first pass's debit does not skew the second check.
        for (String device : new String[] { "2", "6" }) {
            Mall.AppOrder order = ToolsCommands.placeOrder(server.state(), manager, 4980, 30);
            long balance = server.state().bank().card("6217000000000004").balance();
            ToolsTab.open(host, server, manager, device);
            ReaderCommands.card("ic 6217000000000004 666666");
            host.click("交易记录");
            host.waitIdle();
            host.click("话费充值50元");
            host.click("submit_btn");
            host.waitIdle();

            host.click("submit_button");
            waitFor(DetailsActivity.class);
            host.waitIdle();

            assertEquals(Order.Status.PAID, order.order().status());
            assertEquals(balance - 4980, server.state().bank().card("6217000000000004").balance());
        }
    }

    /** A new 50-yuan order of the recharge app, its confirm screen started as that app starts it. */
    private Mall.AppOrder confirmScreenOfANewOrder() {
        // The app is installed beforehand, so tapping its business starts it rather than
        // downloading it.
        ToolsCommands.install("com.example.recharge", 99);
        ToolsTab.open(host, server, manager);
        ToolsTab.business(host, "话费充值");
        // The order is 5000 fen, which shows as 50.00元.
        Mall.AppOrder order = ToolsCommands.placeOrder(server.state(), manager, 5000, 30);
        host.start(payConfirm(order));
        host.waitIdle();
        return order;
    }

    /** The intent another app starts the confirm screen with (its class came as PAYNAME). */
    private Intent payConfirm(Mall.AppOrder order) {
        // ORDER_ID carries the PAY_ORDER_ID, which FIND_ORDER uses to look the order up.
        return new Intent().setClassName(host.app().getPackageName(), PayConfirmActivity.class.getName())
                .putExtra("ORDER_ID", order.payOrderId()).putExtra("APP_ID", order.appId());
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        // Throws when no toast has been shown yet.
        return toasts.get(toasts.size() - 1);
    }
}
