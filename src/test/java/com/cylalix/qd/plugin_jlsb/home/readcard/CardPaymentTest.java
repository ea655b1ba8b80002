/*
 * Pays with the audio reader (device "2") and the Itron reader (device "3"), then checks the
 * receipt fields, the bank balance and the exact order of server actions. Setup clears the request
 * log after login, so the actions cover only the payment. Teardown puts the manager back on device
 * "2". pay() keys the amount in fen and, for the Itron reader, picks the card type in the dialog
 * it shows.
 */
package com.cylalix.qd.plugin_jlsb.home.readcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;
import com.cylalix.qd.plugin_jlsb.home.others.PayFailActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.audio.AudioReader;
import standin.host.AppTestBase;
import standin.host.ReaderCommands;
import standin.server.Order;
import standin.server.ServerStandIn;

/**
 * Paying 12.34 on the swipe tab with the audio-jack reader (2) and the Itron reader (3), as the
 * store manager 13800000001 (merchant 1) does: the pipeline to the bank and back, the receipt, a
 * declined card, a reversal left pending, an empty amount.
 */
public class CardPaymentTest extends AppTestBase {

    private static final String MANAGER = "13800000001";
    private static final String CARD = "6225880000000001";

    @Before
    public void managerLogsIn() {
        Readers.reset();
        AudioReader.reset();
        host.start();
        login(MANAGER, "abc12345");
        server.clearRequests();
    }

    @After
    public void seedDevice() {
        ReaderCommands.setDevice(server, MANAGER, "2", null);
    }

    @Test
    public void paysWithTheAudioReader() {
        ReaderCommands.setDevice(server, MANAGER, "2", null);
        // A 200 ms delay before the card answers keeps the read asynchronous, as it is on a real
        // device.
        AudioReader.cardDelayMs = 200;
        long balance = server.state().bank().card(CARD).balance();

        pay("1234", null);

        waitFor(DetailsActivity.class);
        host.waitIdle();
        assertEquals("RMB 12.34", text("details_amount"));
        assertEquals("6225 **** **** 0001", text("card_id"));
        assertEquals("好邻居便利店", text("merchant_name"));
        assertEquals("王店长", text("operater_name"));
        Order order = server.state().orders().last();
        assertEquals(order.orderId(), text("details_order_id"));
        assertEquals(Order.Status.PAID, order.status());
        assertEquals(order.payment().serial(), text("certificate_no"));
        // The card is debited exactly 1234 fen.
        assertEquals(balance - 1234, server.state().bank().card(CARD).balance());
        // The full sequence, from device query through order creation and cancel check, bank,
        // result check and trade state; any extra or reordered call fails the test.
        assertEquals(Arrays.asList("DEVICE_LAST_USE_QUERY", "ORDER_CREATE", "VERIFY_CANCEL", "SUPERPAY_TRANS_ONLINE",
                "VALID_PAY", "LOCK_USER", ServerStandIn.BANK, "TRANS_RESVALID", "TRADE_STATE"), server.actions());
        assertEquals("00", order.tradeState());
    }

    @Test
    public void paysWithTheItronReaderByChip() {
        ReaderCommands.setDevice(server, MANAGER, "3", null);
        // The card command names the kind, the card number and a PIN, and pop_ic then picks chip
        // in the dialog.
        ReaderCommands.card("ic 6217000000000004 666666");
        long balance = server.state().bank().card("6217000000000004").balance();

        pay("1234", "pop_ic");

        waitFor(DetailsActivity.class);
        host.waitIdle();
        assertEquals("6217 **** **** 0004", text("card_id"));
        assertEquals("RMB 12.34", text("details_amount"));
        assertTrue(server.actions().contains("DFB_IC_TRANS_ONLINE"));
        Order order = server.state().orders().last();
        // A chip payment is recorded with card type "1".
        assertEquals("1", order.payment().cardType());
        assertEquals(balance - 1234, server.state().bank().card("6217000000000004").balance());
    }

    @Test
    public void aDeclinedCardShowsTheMessageOfTheBanksCode() {
        ReaderCommands.setDevice(server, MANAGER, "3", null);
        ReaderCommands.card("magnetic 6225880000000002 123456");
        long balance = server.state().bank().card("6225880000000002").balance();

        pay("1234", "pop_ct");

        waitFor(PayFailActivity.class);
        host.waitIdle();
        assertEquals("余额不足", text("fail_tip_text"));
        Order order = server.state().orders().last();
        // A decline leaves the order CREATED with trade state "01", the balance unchanged and no
        // reversal pending.
        assertEquals(Order.Status.CREATED, order.status());
        assertEquals("01", order.tradeState());
        assertEquals(balance, server.state().bank().card("6225880000000002").balance());
        assertTrue(server.state().payments().pending().isEmpty());
    }

    @Test
    public void aReversalLeftPendingIsSentBeforeTheNextPayment() {
        ReaderCommands.setDevice(server, MANAGER, "3", null);
        long balance = server.state().bank().card(CARD).balance();
        // The bank debits the card but its answer is lost, so the app shows a failure while the
        // money is gone and one reversal waits.
        server.state().bank().loseNextAnswer();

        pay("500", "pop_ct");
        waitFor(PayFailActivity.class);
        host.waitIdle();
        assertEquals(balance - 500, server.state().bank().card(CARD).balance());
        assertEquals(1, server.state().payments().pending().size());
        host.click("app_title_right_ok");
        server.clearRequests();

        pay("600", "pop_ct");
        waitFor(DetailsActivity.class);
        host.waitIdle();

        List<String> actions = server.actions();
        // Before the next payment the reversal goes to the bank right after VERIFY_CANCEL.
        // TRANS_ONLINE and CANCEL_RESULT may then come in either order.
        assertEquals(Arrays.asList("DEVICE_LAST_USE_QUERY", "ORDER_CREATE", "VERIFY_CANCEL", ServerStandIn.BANK),
                actions.subList(0, 4));
        // the app reports the reversal (CANCEL_RESULT) while it goes on with the payment (TRANS_ONLINE)
        assertTrue(actions.subList(4, actions.size()).containsAll(Arrays.asList("TRANS_ONLINE", "CANCEL_RESULT")));
        // The 500 is returned and 600 is debited: balance − 500 + 500 − 600 = balance − 600.
        assertEquals(balance - 600, server.state().bank().card(CARD).balance());
        assertTrue(server.state().payments().pending().isEmpty());
    }

    @Test
    public void anEmptyAmountIsRefused() {
        // No amount was keyed in, so the app refuses before any order is created.
        host.click("start_swipecard_button");

        assertEquals("金额不能为0", host.toasts().get(host.toasts().size() - 1));
        assertFalse(server.actions().contains("ORDER_CREATE"));
    }

    private void pay(String fen, String cardKind) {
        keyIn(fen);
        host.click("start_swipecard_button");
        host.waitIdle();
        // A null card kind is used for the audio reader, which shows no card-type dialog.
        if (cardKind != null) {
            host.click(cardKind);
        }
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
