/*
 * Drives the receipt screen after a 12.34 card payment: remark, signature, printing and finishing.
 * paidWith pays on the chosen device and returns the order the server saw last. Teardown puts the
 * manager back on device "2", because paidWith changes the device saved on the server.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.home.WaybillActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.host.AppTestBase;
import standin.host.CertCommands;
import standin.host.PaymentCommands;
import standin.host.ReaderCommands;
import standin.server.Order;

/** The receipt after a card payment: remark, the cardholder's signature, printing, done. */
public class ReceiptTest extends AppTestBase {

    private static final String MANAGER = "13800000001";

    @Before
    public void managerLogsIn() {
        Readers.reset();
        host.start();
        login(MANAGER, "abc12345");
    }

    @After
    public void seedDevice() {
        // Resets the manager's saved device so later tests start on the audio reader.
        ReaderCommands.setDevice(server, MANAGER, "2", null);
    }

    @Test
    public void theRemarkAndTheSignatureStayWithTheOrder() {
        Order order = paidWith("3");
        host.click("details_remark_layout");
        host.type("remark_edit", "二号桌");
        host.click("app_title_right_ok");
        host.waitIdle();
        assertEquals("二号桌", ((TextView) host.find("details_remark")).getText().toString());
        // The remark must reach both the screen and the order on the server.
        assertEquals("二号桌", order.remark());

        host.click("sign_mode_btn");
        host.click("app_title_right_ok");
        // Confirming an empty signature is refused with a toast, and nothing is sent.
        assertEquals("请先签名", lastToast());
        CertCommands.draw(host.find("sign_area"));
        host.click("app_title_right_ok");
        host.waitIdle();

        assertTrue(host.current() instanceof DetailsActivity);
        byte[] png = order.signImage();
        // The uploaded signature must start with the PNG header bytes.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
        assertTrue(AppData.uploadOk);
        // The last broadcast must be the signature broadcast, which tells the rest of the app that
        // the upload finished.
        Intent sent = shadowOf(host.app()).getBroadcastIntents().get(shadowOf(host.app()).getBroadcastIntents().size() - 1);
        assertEquals(AppData.SIGN_BROADCAST, sent.getAction());

        host.click("app_title_right_ok");
        // Finishing asks for confirmation and then returns to the swipe tab.
        host.click("dialog_button_confirm");
        assertTrue(host.current() instanceof WaybillActivity);
    }

    @Test
    public void printsOnThePairedBluetoothPrinterAndOnTheItronAllInOne() {
        Order first = paidWith("3");
        // With a printer paired, device "3" prints over Bluetooth; the text must hold the order id
        // and the amount.
        PaymentCommands.pair();
        host.click("print_mode_btn");
        host.waitIdle();
        String printed = String.join("", Readers.btPrinted);
        assertTrue(printed, printed.contains(first.orderId()) && printed.contains("RMB 12.34"));
        host.click("app_title_right_ok");
        host.click("dialog_button_confirm");

        // Device "5" prints on its own built-in printer, so this output goes to a different
        // buffer.
        Order second = paidWith("5");
        host.click("print_mode_btn");
        host.waitIdle();
        assertTrue(Readers.itronPrinted.toString().contains(second.orderId()));
    }

    /** Pays 12.34 by swiping on the device, ends on the receipt; returns the order. */
    private Order paidWith(String device) {
        ReaderCommands.setDevice(server, MANAGER, device, null);
        // Keyed digits are in fen: "1234" is 12.34.
        keyIn("1234");
        host.click("start_swipecard_button");
        host.waitIdle();
        // pop_ct picks the card type in the dialog the device shows; the test then waits for the
        // receipt screen.
        host.click("pop_ct");
        waitFor(DetailsActivity.class);
        host.waitIdle();
        return server.state().orders().last();
    }

    private String lastToast() {
        return host.toasts().get(host.toasts().size() - 1);
    }
}
