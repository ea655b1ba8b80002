/*
 * Walks through the 商户 tab after logging in. It checks the three hidden rows and the development
 * notice of the share row. It checks the call intent the hot-line dialog sends out of the app, and
 * that the device-settings row opens the device selection screen.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.cylalix.qd.plugin_jlsb.home.EquipmentSelectActivity;

import org.junit.Test;

import java.util.List;

import standin.host.AppTestBase;

/** The 商户 tab: the rows it shows, the ones still in development, the hot line and device settings. */
public class MerChantManagementActivityTest extends AppTestBase {

    @Test
    public void rowsDevelopingNoticeHotLineAndDeviceSettings() {
        host.start();
        login("13800000001", "abc12345");
        host.click("商户");

        for (String row : new String[] { "limit_up_rel", "take_cash_rel", "equp_apply_rel" }) {
            // The row id is the assertion message, so a failure names the row.
            assertEquals(row, View.GONE, host.find(row).getVisibility());
        }
        host.click("share_rel");
        List<String> toasts = host.toasts();
        assertEquals("该功能正在开发中", toasts.get(toasts.size() - 1));

        host.click("contact_us_rel");
        // The dialog's call button sends an ACTION_CALL intent outside the app.
        host.click("拨打");
        List<Intent> out = host.externalIntents();
        assertEquals(Intent.ACTION_CALL, out.get(out.size() - 1).getAction());
        assertEquals("tel:4000-000-000", out.get(out.size() - 1).getDataString());

        host.click("equipment_set_rel");
        host.waitIdle();
        assertTrue(host.current() instanceof EquipmentSelectActivity);
    }
}
