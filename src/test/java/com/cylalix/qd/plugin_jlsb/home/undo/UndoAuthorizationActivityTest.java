/*
 * Undoes a card payment of 1234 fen recorded today, using the audio-jack reader. The @Before
 * installs and plugs in that reader and logs in the new manager. It opens the payment from the
 * records tab, reaches the authorization screen and types the manager's account. Each test then
 * types a password. The right one leads through the signature to the result screen and back to the
 * records, where the order is checked as undone. A wrong one stops on the authorization screen
 * with the order still paid.
 */
package com.cylalix.qd.plugin_jlsb.home.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.home.others.AllDetailsActivity;
import com.cylalix.qd.plugin_jlsb.home.sign.SignActivity;

import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.audio.AudioReader;
import standin.host.AppTestBase;
import standin.host.CertCommands;
import standin.host.ReaderCommands;
import standin.server.BankCard;
import standin.server.Order;
import standin.server.Records;

/**
 * Undoing today's card payment from the records tab with the audio-jack reader (2): the store
 * manager authorizes, the card is checked by a balance query, the cardholder signs, the row
 * moves to the undone tab and the amount goes back to the card; a wrong manager password stops
 * at the authorization.
 */
public class UndoAuthorizationActivityTest extends AppTestBase {

    private static final String CARD = "6225880000000001";

    private String manager;
    private Order order;

    @Before
    public void cardPaymentTakenToday() {
        Readers.reset();
        // The audio reader is reset and installed before the app starts, so the app finds it.
        AudioReader.reset();
        AudioReader.install();
        manager = newStoreManager();
        // The payment is recorded on the server before login, so the records tab lists it.
        order = Records.paid(server.state(), manager, 1234, "0", CARD, 0);
        host.start();
        login(manager, "abc12345");
        // The reader is plugged in before the records tab opens.
        ReaderCommands.plug(host, true);
        host.click("流水");
        host.waitIdle();
        host.click("record_item_layout");
        waitFor(AllDetailsActivity.class);
        host.waitIdle();
        host.click("all_undo_layout");
        waitFor(UndoAuthorizationActivity.class);
        host.type("undo_director_mobile_edit", manager);
    }

    @Test
    public void undoesTheCardPayment() {
        BankCard card = server.state().bank().card(CARD);
        // The balance is read before the undo so the refund of 1234 fen can be checked.
        long balance = card.balance();

        host.type("undo_director_pwd_edit", "abc12345");
        host.click("undo_author_btn");
        waitFor(SignActivity.class);
        // A signature is drawn on the area before confirming, then the result screen opens.
        CertCommands.draw(host.find("sign_area"));
        host.click("app_title_right_ok");
        waitFor(UndoResultActivity.class);
        host.back();
        host.waitIdle();

        assertEquals(Order.Status.UNDONE, order.status());
        assertEquals(balance + 1234, card.balance());
        // Nothing is left on the records tab that opens first; the undone row shows only on the
        // undone tab.
        assertEquals(0, ((ListView) host.find("records_list")).getCount());
        host.click("records_undo_type_layout");
        host.waitIdle();
        assertEquals(order.orderId(), ((TextView) host.find("boss_order_id")).getText().toString());
        assertEquals("已撤销", ((TextView) host.find("record_item_trans_type")).getText().toString());
    }

    @Test
    public void aWrongManagerPasswordShowsItsTip() {
        host.type("undo_director_pwd_edit", "abc99999");
        host.click("undo_author_btn");
        host.waitIdle();

        assertEquals("授权密码错误，请重新输入", host.toasts().get(host.toasts().size() - 1));
        assertTrue(host.current() instanceof UndoAuthorizationActivity);
        // A refused authorization leaves the order paid on the server.
        assertEquals(Order.Status.PAID, order.status());
    }
}
