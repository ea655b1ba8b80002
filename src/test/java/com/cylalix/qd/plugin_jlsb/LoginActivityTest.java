/*
 * Logs in through the launcher screen with the seeded accounts and checks each outcome. A good
 * login opens the tab host, carrying the server's profile on the WAYBILL_INFO extra. A wrong
 * password, an unknown account and an empty field each keep the login screen with their own toast
 * and field clearing. The remember checkbox decides whether the account is filled in at the next
 * start.
 */
package com.cylalix.qd.plugin_jlsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.home.WaybillActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.AppTestBase;

/** Logging in from the launcher screen against the server stand-in's seeded accounts. */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void seededAccountOpensTheTabHostWithTheServersProfile() {
        host.start();
        login("13800000001", "abc12345");

        // top is the tab host itself, while current is the activity shown inside its selected tab.
        MyTabActivity tabs = (MyTabActivity) host.top();
        TabWidget widget = tabs.getTabHost().getTabWidget();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < widget.getTabCount(); i++) {
            titles.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        // The tab titles are compared in order, read from each tab's R.id.tab_text view.
        assertEquals(Arrays.asList("刷卡", "二维码", "流水", "商户", "工具"), titles);
        assertTrue(host.current() instanceof WaybillActivity);
        // Only the tab host remains, so the login screen has finished.
        assertEquals(1, host.activities().size());

        WayBillInfo w = (WayBillInfo) host.current().getIntent().getSerializableExtra("WAYBILL_INFO");
        assertEquals("13800000001", w.getMobile());
        assertEquals("100000000000001", w.getMerchantId());
        assertEquals("好邻居便利店", w.getMerchantShortName());
        assertEquals("10001", w.getOperaterId());
        assertEquals("20001", w.getUserId());
        assertEquals("王店长", w.getAcountName());
        assertEquals("300001", w.getNetId());
        assertTrue(w.isUndo());
        assertEquals(Arrays.asList("2", "3", "4", "5", "6"), w.getEquipmentTypeList());
        // The login is the first action the server sees.
        assertEquals("LOGININ", server.actions().get(0));
    }

    @Test
    public void wrongPasswordShowsTheTipAndClearsThePassword() {
        host.start();
        login("13800000001", "abc99999");

        assertTrue(host.current() instanceof LoginActivity);
        assertEquals("密码错误，请重新输入", last(host.toasts()));
        // A wrong password keeps the account and empties only the password.
        assertEquals("13800000001", text("acount_edit"));
        assertEquals("", text("password_edit"));
    }

    @Test
    public void unknownAccountShowsTheTipAndClearsBothFields() {
        host.start();
        login("13700000009", "abc12345");

        assertTrue(host.current() instanceof LoginActivity);
        assertEquals("该账户不存在，请确认手机号", last(host.toasts()));
        // An unknown account empties both fields.
        assertEquals("", text("acount_edit"));
        assertEquals("", text("password_edit"));
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        host.start();
        login("13800000001", "");

        assertEquals(host.app().getString(R.string.login_empty), last(host.toasts()));
        assertTrue(host.current() instanceof LoginActivity);
        // No server request shows the empty-field check happens before any network call.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aTickedBoxRemembersTheAccountForTheNextStartAndAnUntickedOneForgetsIt() {
        host.start();
        host.click("login_checkbox");
        login("13800000001", "abc12345");
        // Back from the tab host leaves the app, so the next host.start is a fresh launch that
        // reads the remembered account.
        host.back();

        host.start();
        assertEquals("13800000001", text("acount_edit"));
        assertTrue(((CheckBox) host.find("login_checkbox")).isChecked());

        // The box starts ticked this time, so this click unticks it before the second login.
        host.click("login_checkbox");
        login("13800000001", "abc12345");
        host.back();

        host.start();
        assertEquals("", text("acount_edit"));
        assertFalse(((CheckBox) host.find("login_checkbox")).isChecked());
    }

    /**
     * Reads the text of the view the host finds by its id name.
     */
    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Returns null on an empty list, so assertEquals fails with a message instead of throwing.
     */
    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
