/*
 * Opens one QR payment from the records tab and works through its details screen in order: fields
 * and undo button, receipt resent by SMS, confirm stamp, then signature. The server records each
 * effect, so the test checks the sent text, the confirm flag and the number of VIEW_ORDER calls
 * there rather than on screen.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.CertCommands;
import standin.server.Order;
import standin.server.Records;

/**
 * A QR payment opened from the records tab: its details (with the undo button, the manager may
 * undo), the receipt texted again to the phone typed in the receipt dialog, the confirm stamp,
 * the signature (one refresh of the details per signing).
 */
public class AllDetailsActivityTest extends AppTestBase {

    @Test
    public void showsARecordTextsItsReceiptAgainAndStampsIt() {
        String manager = newStoreManager();
        // A 500-fen QR order (mode "1") shows as 5.00元.
        Order order = Records.paid(server.state(), manager, 500, "1", "13700000001", 0);
        host.start();
        login(manager, "abc12345");
        host.click("流水");
        host.waitIdle();

        host.click("record_item_layout");
        // The details screen opens through an intent, so the test waits for it and then for its
        // request to fill the fields.
        waitFor(AllDetailsActivity.class);
        host.waitIdle();
        assertEquals(order.orderId(), text("all_order_id"));
        assertEquals("5.00元", text("all_amount"));
        assertEquals(View.VISIBLE, host.find("all_undo_layout").getVisibility());

        host.click("all_paper_layout");
        host.type("msg_again_edit", "13912345678");
        host.click("msg_again_btn");
        host.waitIdle();
        assertEquals("短信已发送", last(host.toasts()));
        Records.Text sms = last(server.state().records().texts());
        assertEquals("13912345678", sms.phone());
        assertEquals(order.orderId(), sms.orderId());

        host.click("all_confirm_img");
        host.click("确定");
        host.waitIdle();
        // Confirming sets the order's confirm flag to "1" on the server.
        assertEquals("1", server.state().records().confirmFlag(order.orderId()));

        // Clearing the log first means the count covers only the refresh after signing; exactly
        // one VIEW_ORDER is allowed.
        server.clearRequests();
        host.click("all_sign_layout");
        CertCommands.draw(host.find("sign_area"));
        host.click("app_title_right_ok");
        waitFor(AllDetailsActivity.class);
        host.waitIdle();
        assertEquals(1, Collections.frequency(server.actions(), "VIEW_ORDER"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list, for example when no toast or text was
        // recorded.
        return list.get(list.size() - 1);
    }
}
