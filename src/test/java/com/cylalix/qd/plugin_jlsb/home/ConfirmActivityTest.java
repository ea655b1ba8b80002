/*
 * Opens ConfirmActivity the way another app would, through open, for orders added to merchant 1.
 * The tests cover a clerk who has no reader picking one and paying by card, and orders that end on
 * the failure page or a toast. They also cover a retry after the network comes back, and leaving
 * by back. Each test adds its own third-party order; the clerk's last device is cleared before and
 * after every test.
 */
package com.cylalix.qd.plugin_jlsb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;
import com.cylalix.qd.plugin_jlsb.home.others.PayFailActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.audio.AudioReader;
import standin.host.AppTestBase;
import standin.server.Order;
import standin.server.ThirdPartyOrders;

/**
 * Another app's order paid in the app: the other app starts ConfirmActivity with THIRD_ORDER_ID,
 * MOBILE and AMOUNT_CIPHER (the amount ciphered with the request key); merchant 1's orders.
 */
public class ConfirmActivityTest extends AppTestBase {

    private static final String MERCHANT = "100000000000001";
    private static final String MANAGER = "13800000001";
    /** Merchant 1's clerk, who has chosen no reader. */
    private static final String CLERK = "13800000002";

    @Before
    public void resetDevices() {
        Readers.reset();
        AudioReader.reset();
        // The clerk starts with no reader, so the first tap on confirm_swipecard goes to
        // EquipmentSelectActivity.
        server.state().operator(CLERK).setLastDevice(null);
    }

    @After
    public void clerkHasNoDeviceAgain() {
        server.state().operator(CLERK).setLastDevice(null);
    }

    @Test
    public void aClerkWithoutReaderChoosesOneAndPaysByCard() {
        // Amounts are in cents: 1234 shows as 12.34元.
        ThirdPartyOrders.ThirdOrder third = server.state().thirdPartyOrders().add(MERCHANT, 1234);
        AudioReader.cardDelayMs = 200;
        // The balance is read before paying, so the debit can be checked at exactly 1234.
        long balance = server.state().bank().card("6225880000000001").balance();
        open(third.id(), CLERK, third.amountCipher());
        assertEquals("12.34元", text("confirm_amount"));
        assertEquals("好邻居便利店", text("confirm_merchant_name"));

        host.click("confirm_swipecard");
        host.waitIdle();
        assertTrue(host.current() instanceof EquipmentSelectActivity);
        // Back from the selection screen, then 切换 and 超级付刷卡器 pick a reader and return to
        // ConfirmActivity.
        host.back();
        host.click("切换");
        host.waitIdle();
        host.click("超级付刷卡器");
        host.waitIdle();
        assertTrue(host.current() instanceof ConfirmActivity);
        host.click("confirm_swipecard");

        waitFor(DetailsActivity.class);
        host.waitIdle();
        assertEquals("RMB 12.34", text("details_amount"));
        Order order = third.order();
        assertEquals(order.orderId(), text("details_order_id"));
        assertEquals(Order.Status.PAID, order.status());
        assertEquals(balance - 1234, server.state().bank().card("6225880000000001").balance());
        // Four DEVICE_LAST_USE_QUERY calls surround the one DEVICE_LAST_USE_UPDATE, and the order
        // is created only after the reader is chosen.
        assertEquals(Arrays.asList("PLUGIN_LOGININ", "DEVICE_LAST_USE_QUERY", "DEVICE_LAST_USE_QUERY",
                "DEVICE_LAST_USE_QUERY", "DEVICE_LAST_USE_UPDATE", "DEVICE_LAST_USE_QUERY", "PLUGIN_ORDER_CREATE",
                "VERIFY_CANCEL", "SUPERPAY_TRANS_ONLINE"), server.actions().subList(0, 9));

        // paid once: the other app cannot have it paid again
        open(third.id(), CLERK, third.amountCipher());
        assertEquals("该订单已支付，请勿重复支付(100023)", failMessage());
    }

    @Test
    public void anOrderThatCannotBePaidEndsOnTheFailurePage() {
        ThirdPartyOrders.ThirdOrder third = server.state().thirdPartyOrders().add(MERCHANT, 1234);
        // An id the server does not have gives 订单不存在.
        open("TP9999999999", MANAGER, third.amountCipher());
        assertEquals("订单不存在(100023)", failMessage());

        // The plain amount in place of its cipher fails the key check.
        open(third.id(), MANAGER, "1234");
        assertEquals("密钥错误, 请查证后重试！(000006)", failMessage());

        // The amount 1000000000 is over the limit: a toast appears and no new screen opens, so the
        // activity count stays the same.
        ThirdPartyOrders.ThirdOrder tooMuch = server.state().thirdPartyOrders().add(MERCHANT, 1000000000L);
        int shown = host.activities().size();
        open(tooMuch.id(), MANAGER, tooMuch.amountCipher());
        assertEquals(shown, host.activities().size());
        assertEquals("对不起, 金额超限", host.toasts().get(host.toasts().size() - 1));
    }

    @Test
    public void withTheNetworkDownTheRetryLoadsTheOrder() throws Exception {
        ThirdPartyOrders.ThirdOrder third = server.state().thirdPartyOrders().add(MERCHANT, 500);
        // server.up sits in finally, so the server comes back even when an assertion fails.
        server.down();
        try {
            open(third.id(), MANAGER, third.amountCipher());
            assertEquals(View.VISIBLE, host.find("net_error_layout").getVisibility());
            assertEquals(View.GONE, host.find("confirm_content").getVisibility());
        } finally {
            server.up();
        }

        // The retry loads the order once the server is up.
        host.click("net_error_again");
        host.waitIdle();
        assertEquals(View.GONE, host.find("net_error_layout").getVisibility());
        assertEquals(third.id(), text("confirm_order_id"));
        assertEquals("5.00元", text("confirm_amount"));
    }

    @Test
    public void backAsksThenClosesTheAppsScreens() {
        ThirdPartyOrders.ThirdOrder third = server.state().thirdPartyOrders().add(MERCHANT, 500);
        host.start();
        open(third.id(), MANAGER, third.amountCipher());

        host.back();
        // 取消 dismisses the question and keeps ConfirmActivity.
        host.click("取消");
        assertTrue(host.current() instanceof ConfirmActivity);
        host.back();
        host.click("确定");

        assertTrue(host.activities().isEmpty());
        // Leaving before paying never creates the order.
        assertFalse(server.actions().contains("PLUGIN_ORDER_CREATE"));
    }

    /** The other app starts the order's confirmation. */
    private void open(String thirdOrderId, String mobile, String amountCipher) {
        // The intent carries THIRD_ORDER_ID, MOBILE and AMOUNT_CIPHER; waitIdle lets the load
        // finish.
        host.start(new Intent(host.app(), ConfirmActivity.class).putExtra("THIRD_ORDER_ID", thirdOrderId)
                .putExtra("MOBILE", mobile).putExtra("AMOUNT_CIPHER", amountCipher));
        host.waitIdle();
    }

    private String failMessage() {
        // Fails first unless the failure page is showing, then returns its tip text.
        assertTrue(host.current() instanceof PayFailActivity);
        return text("fail_tip_text");
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
