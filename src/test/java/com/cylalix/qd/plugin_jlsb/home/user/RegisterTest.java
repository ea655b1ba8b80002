/*
 * Registers a new operator through the registration screen, started by class name. openRegister
 * asks for the SMS code, and smsCode reads the code the server recorded for that phone.
 * fillAndRegister types the code and the password twice and confirms. The first test also checks
 * the countdown on the code button, the service agreement and the strength bar. It then logs in
 * with the new account and lands on device selection. The second test sends a code changed in one
 * digit and checks that no operator is created.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.home.EquipmentSelectActivity;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.ServiceAgreementActivity;

import org.junit.Test;

import standin.host.AppTestBase;

/** Registration of a new operator (RegisterActivity, started by the program hosting the plug-in). */
public class RegisterTest extends AppTestBase {

    private Activity openRegister(String phone) {
        host.start();
        // The app is started first; registration is then started by class name, as the hosting
        // program would start it.
        Activity register = host.start(new Intent().setClassName(host.app(), RegisterActivity.class.getName()));
        host.type("phoneno_edt", phone);
        host.click("getautcode_btn");
        host.waitIdle();
        return register;
    }

    private String smsCode(String phone) {
        // Read under the state's monitor, so it sees the SMS stored while the request was handled.
        synchronized (server.state()) {
            return server.state().certs().lastSms(phone).code;
        }
    }

    private void fillAndRegister(String code, String password) {
        host.type("msgautcode_edt", code);
        host.type("pwd_edt", password);
        host.type("confirmpwd_edt", password);
        host.click("confirm_btn");
        host.waitIdle();
    }

    private int background(String id) {
        return ((ColorDrawable) host.find(id).getBackground()).getColor();
    }

    @Test
    public void registersAnOperatorWhoThenLogsIn() {
        String phone = "13700000011";
        Activity register = openRegister(phone);
        assertEquals("验证码已发送，请注意查收", host.toasts().get(host.toasts().size() - 1));
        // the countdown ticks on the button (a real-time executor: its first tick comes after 1 s)
        TextView button = (TextView) host.find("getautcode_btn");
        // Waits up to twenty idle rounds until the label leaves its initial text.
        for (int i = 0; i < 20 && "获取验证码".equals(button.getText().toString()); i++) {
            host.waitIdle();
        }
        // The label then shows the seconds left, between 110 and 119.
        assertTrue(button.getText().toString(), button.getText().toString().matches("11\\d"));

        host.click("read_reg_text");
        assertTrue(host.current() instanceof ServiceAgreementActivity);
        assertTrue(((TextView) host.find("agreement_text")).getText().toString().startsWith("欢迎您注册"));
        // Opened from registration, the agreement hides its agree button.
        assertFalse(host.find("agree_btn").isShown());
        host.back();

        // letters and digits: the strength bar shows two of three
        host.type("pwd_edt", "abc123");
        assertEquals(host.app().getColor(R.color.gff8800), background("middle_level_tv"));
        assertEquals(host.app().getColor(R.color.gcccccc), background("high_level_tv"));

        fillAndRegister(smsCode(phone), "abc123");
        // A finished registration returns RESULT_OK with the phone in the result intent.
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(phone, shadowOf(register).getResultIntent().getStringExtra("phone"));

        login(phone, "abc123");
        // a new operator has chosen no device yet
        assertTrue(host.current() instanceof EquipmentSelectActivity);
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        String phone = "13700000012";
        Activity register = openRegister(phone);
        String code = smsCode(phone);
        // Adds one to the sixth digit modulo 10, so 123459 becomes 123450. The code always differs
        // in exactly that digit.
        String wrong = code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
        fillAndRegister(wrong, "abc123");
        assertEquals("注册失败: 验证码错误", host.toasts().get(host.toasts().size() - 1));
        assertFalse(register.isFinishing());
        // A refused code creates no operator on the server.
        assertNull(server.state().operator(phone));
    }
}
