/*
 * Pays one water bill and one electricity bill the way the bill app hands them over. pay opens the
 * business from the grid and checks that the intent went to the installed bill app. It then
 * creates a new bill on the server and starts the app with it, as the bill app would. It checks
 * the amount owed and opens one month of the detail list. Back on the bill screen, confirm types
 * the amount, pays with the default card's swipe, and checks the request sequence and the shown
 * amount.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;

import java.util.Arrays;

import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.ToolsCommands;
import standin.server.Mall;
import standin.server.ServerStandIn;

/**
 * A water and an electricity bill (sweeps 6 and 7) as the bill app hands them to the app: the
 * amounts owed, the months in detail, the payment, the bill paid.
 */
public class PayLastConfirmTest extends AppTestBase {

    @Test
    public void paysAWaterAndAnElectricityBillAfterLookingAtAMonth() {
        String manager = newStoreManager();
        ToolsCommands.install("com.example.lifepay", 99);
        ToolsTab.open(host, server, manager);

        // The water bill owes 78.60元 including a late fee of 1.2元; the opened month shows 42.1元
        // due and that fee.
        Mall.Bill water = pay("水费", "water", "78.60元(含违约金1.2元)", "78.60");
        assertEquals("42.1元", ToolsTab.text(host, "shui_charge_total_pay"));
        assertEquals("1.2元", ToolsTab.text(host, "shui_charge_zhinajin"));
        // Two backs: from the month's detail, then from the detail list, back to the bill screen.
        host.back();
        host.back();
        confirm("78.60");
        // Amounts are in fen: 78.60元 becomes 7860 paid, and nothing is left owed.
        assertEquals(0, water.owed());
        assertEquals(7860, water.paid());

        Mall.Bill power = pay("电费", "power", "224.80元", "224.80");
        assertEquals("2.50元", ToolsTab.text(host, "dian_charge_weiyuejin"));
        assertEquals("居民生活用电 峰谷 190度", ToolsTab.text(host, "dian_charge_zhaiyao"));
        host.back();
        host.back();
        confirm("224.80");
        assertEquals(22480, power.paid());
    }

    /**
     * Opens the bill app from the grid; it hands a new account's bill to the app, whose amount
     * owed is checked; then the April line of its detail list is opened.
     */
    private Mall.Bill pay(String business, String kind, String owed, String amount) {
        ToolsTab.business(host, business);
        // The grid tap must leave the app: the last external intent goes to the bill app's
        // package.
        assertEquals("com.example.lifepay", host.externalIntents().get(host.externalIntents().size() - 1)
                .getComponent().getPackageName());
        // true asks for a water bill, false for an electricity bill.
        Mall.Bill bill = server.state().mall().newBill(kind.equals("water"));
        host.start(ToolsCommands.bill(server.state(), kind, bill.payId()));
        host.waitIdle();
        assertEquals(owed, ToolsTab.text(host, "pay_total_text"));
        assertEquals(bill.payId(), ToolsTab.text(host, "pay_num_text"));
        host.click("read_detail");
        host.click("2024/04");
        return bill;
    }

    /** Pays the bill shown with the amount, the swipe of the default card. */
    private void confirm(String amount) {
        host.type("pay_total_edit", amount);
        // Cleared so the action list holds only this payment's requests. The same sequence,
        // WATER_BILL_PAY included, is expected for electricity too.
        server.clearRequests();
        host.click("app_title_right_ok");
        waitFor(DetailsActivity.class);
        host.waitIdle();
        assertEquals(Arrays.asList("VERIFY_CANCEL", "WATER_BILL_PAY", ServerStandIn.BANK, "TRANS_RESVALID",
                "TRADING_RECORD"), server.actions());
        // Only the end is compared, so any text shown before the amount does not matter.
        assertTrue(ToolsTab.text(host, "details_amount").endsWith(amount));
        host.back();
    }
}
