/*
 * Runs one credit-card repayment end to end against the server's mall and bank. Two saved cards
 * are seeded, one is deleted through the history list, and a queued swipe fills the card to repay.
 * A second swipe pays 12.34元 from PAYING_CARD. Then the test checks the exact request sequence,
 * the debit in fen, the saved-card list and the new row in the trade history. The two swipes are
 * queued in the order the app reads them: first the repaid card, then the paying card.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;

import java.util.Arrays;

import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.ReaderCommands;
import standin.host.ToolsCommands;
import standin.server.Mall;
import standin.server.ServerStandIn;

/**
 * A credit-card repayment (sweep 5): a saved card deleted, the card number read by a swipe, the
 * confirmation, the payment by another card, the trade then in the trade history.
 */
public class CreditRepaymentActivityTest extends AppTestBase {

    private static final String PAYING_CARD = "6225880000000001";

    @Test
    public void repaysACardReadBySwipingAfterDeletingASavedOne() {
        String manager = newStoreManager();
        String user = server.state().operator(manager).userId();
        Mall.Book mall = server.state().mall();
        // Two saved cards, one with an empty holder name. The delete below removes the one ending
        // 0002 and leaves the other.
        mall.saveCard(user, "王小明", "6225880000000002");
        mall.saveCard(user, "", "6217000000000004");
        // Read before the trade so the debit can be checked: 12.34元 is 1234 fen.
        long balance = server.state().bank().card(PAYING_CARD).balance();
        ToolsTab.open(host, server, manager);
        ToolsTab.business(host, "信用卡还款");

        host.click("search_history_btn");
        host.waitIdle();
        host.click("button_delete");
        host.waitIdle();
        assertEquals("删除记录成功", host.toasts().get(host.toasts().size() - 1));
        assertEquals("6217000000000004", mall.cards(user).get(0).accountNum());
        assertEquals(1, mall.cards(user).size());
        host.back();

        // This swipe is read when the note link is tapped and fills the repayment card number,
        // shown in groups of four digits.
        ReaderCommands.card("magnetic 6225880000000002 123456");
        ToolsCommands.link(host, "note");
        host.waitIdle();
        assertEquals("6225 8800 0000 0002", ToolsTab.text(host, "repayment_card_number"));
        // A second swipe is queued for the payment itself, on the paying card.
        ReaderCommands.card("magnetic " + PAYING_CARD + " 123456");
        host.type("money", "12.34");
        host.click("submit_btn");
        assertEquals("12.34元", ToolsTab.text(host, "trade_money"));
        // Cleared after the confirmation screen, so the action list below holds only the payment's
        // requests, in their order.
        server.clearRequests();
        host.click("submit_btn");
        waitFor(DetailsActivity.class);
        host.waitIdle();

        assertEquals(Arrays.asList("VERIFY_CANCEL", "CREDITCARD_REPAY", ServerStandIn.BANK, "TRANS_RESVALID",
                "TRADING_RECORD"), server.actions());
        assertEquals(balance - 1234, server.state().bank().card(PAYING_CARD).balance());
        // The payment saves the repaid card again, so the list goes from one back to two.
        assertEquals(2, mall.cards(user).size());
        host.back();
        host.click("交易记录");
        host.waitIdle();
        assertNotNull(host.findText("信用卡还款"));
        assertEquals("￥12.34", ToolsTab.text(host, "trade_amount"));
        assertEquals("交易成功", ToolsTab.text(host, "trade_state"));
    }
}
