/*
 * Orders readers from the purchase screen. The @Before logs in, starts the screen with the
 * WAYBILL_INFO of the 商户 tab's own intent, picks two model-3 readers and chooses province, city
 * and district. The first test types the detail address and checks the one order the server
 * records: its merchant, name, joined address, single line and amount. The second test leaves the
 * address empty and checks that no ORDER_DEVICE request was made.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import standin.host.AppTestBase;
import standin.server.DeviceOrders;

/**
 * Buying readers (ORDER_DEVICE to the cert server). The 商户 tab hides the row, so the screen is
 * started with the logged-in account's WAYBILL_INFO, as the launcher's "start … +waybill" does.
 */
public class EquipmentBuyActivityTest extends AppTestBase {

    @Before
    public void chooseTwoModel3ReadersForHongshan() {
        host.start();
        login("13800000001", "abc12345");
        host.click("商户");
        // WAYBILL_INFO is copied from the intent of the activity current after the tab tap, as
        // that account's data.
        host.start(new Intent(host.app(), EquipmentBuyActivity.class).putExtra("WAYBILL_INFO",
                host.current().getIntent().getSerializableExtra("WAYBILL_INFO")));
        host.click("hsk_3_ck");
        // Checking model 3 and tapping add in its number picker makes two readers, as the order
        // test expects.
        host.click("hsk_3_num_value_text");
        host.click("add");
        host.click("confirm_btn");
        host.type("phone_edt", "13812345678");
        host.click("province_arrow_img");
        host.click("湖北省");
        host.click("city_arrow_img");
        host.click("武汉市");
        host.click("district_arrow_img");
        host.click("洪山区");
    }

    @Test
    public void twoModel3ReadersAreOrderedToTheChosenDistrict() {
        // Counted first, so the test holds whatever orders earlier tests left.
        int before = server.state().deviceOrders().orders().size();
        host.type("detail_edt", "珞喻路1037号");
        host.click("buy_btn");
        host.waitIdle();

        assertTrue(host.current() instanceof EquipmentApplyResultActivity);
        List<DeviceOrders.Order> orders = server.state().deviceOrders().orders();
        assertEquals(before + 1, orders.size());
        DeviceOrders.Order o = orders.get(orders.size() - 1);
        assertEquals("100000000000001", o.merId);
        assertEquals("王店长", o.userName);
        // The chosen province, city and district are joined in that order before the detail
        // address.
        assertEquals("湖北省武汉市洪山区珞喻路1037号", o.address);
        assertEquals(1, o.lines.size());
        assertEquals("3", o.lines.get(0).model);
        assertEquals(2, o.lines.get(0).number);
        // The amount for two model-3 readers is 1000.
        assertEquals(1000, o.amount());
    }

    @Test
    public void missingAddressIsAskedForWithoutARequest() {
        // The detail address is still empty, so the app asks for it and stays on the screen.
        host.click("buy_btn");
        host.waitIdle();

        List<String> toasts = host.toasts();
        assertEquals("请输入详细地址", toasts.get(toasts.size() - 1));
        assertTrue(host.current() instanceof EquipmentBuyActivity);
        assertFalse(server.actions().contains("ORDER_DEVICE"));
    }
}
