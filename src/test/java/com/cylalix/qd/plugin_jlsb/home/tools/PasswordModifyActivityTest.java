/*
 * Exercises the password-change screen against the server's operator record. The @Before logs in
 * and opens the screen from the 商户 tab. Each test fills the three fields through fill and reads
 * the outcome from the last toast. The @After writes the old password back on the server, because
 * the first test really changes it and every other login here uses the old one.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.cylalix.qd.plugin_jlsb.MyTabActivity;
import com.cylalix.qd.plugin_jlsb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import standin.host.AppTestBase;
import standin.server.Passwords;

/** Changing the password from the 商户 tab (MODIFY_PWD); the server keeps the new one for the next login. */
public class PasswordModifyActivityTest extends AppTestBase {

    private static final String ACCOUNT = "13800000001";
    private static final String OLD = "abc12345";

    @Before
    public void openPasswordScreen() {
        host.start();
        login(ACCOUNT, OLD);
        host.click("商户");
        host.click("pwd_modify_rel");
        // Every test types into this screen, so it must be the current activity.
        assertTrue(host.current() instanceof PasswordModifyActivity);
    }

    @After
    public void restorePassword() {
        // Runs after each test, including when an assertion fails midway.
        server.state().operator(ACCOUNT).setPassword(OLD);
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() {
        fill(OLD, "new#pass88", "new#pass88");
        // letters, digits and a symbol: all three bars of the strength indicator lit green
        assertEquals(host.app().getColor(R.color.g2bbc5b),
                ((ColorDrawable) host.find("high_level_tv").getBackground()).getColor());
        host.click("ok_btn");
        host.waitIdle();

        assertEquals("密码修改成功", last(host.toasts()));
        assertTrue(host.top() instanceof MyTabActivity);
        host.back(); // leaves the app
        host.start();
        // The old password is now refused by the server, and only the new one logs in.
        login(ACCOUNT, OLD);
        assertEquals("密码错误，请重新输入", last(host.toasts()));
        login(ACCOUNT, "new#pass88");
        assertTrue(host.top() instanceof MyTabActivity);
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() {
        // The old password is wrong but the two new ones match, so the app does send the request
        // and the server refuses it.
        fill("abc99999", "newpass88", "newpass88");
        host.click("ok_btn");
        host.waitIdle();

        assertEquals("原密码错误", last(host.toasts()));
        // The last request's reply code is the server's wrong-old-password code.
        assertEquals(Passwords.WRONG_OLD_PASSWORD, server.requests().get(server.requests().size() - 1).replyCode());
        // On refusal the app empties the old-password field, and the server keeps the stored
        // password unchanged.
        assertEquals("", ((android.widget.TextView) host.find("old_pwd_edt")).getText().toString());
        assertEquals(OLD, server.state().operator(ACCOUNT).password());
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedWithoutARequest() {
        // The mismatch is caught in the app itself, so no MODIFY_PWD request is ever made.
        fill(OLD, "newpass88", "newpass99");
        host.click("ok_btn");
        host.waitIdle();

        assertEquals("两次输入的新密码不一致", last(host.toasts()));
        assertFalse(server.actions().contains("MODIFY_PWD"));
    }

    private void fill(String old, String pwd, String confirm) {
        host.type("old_pwd_edt", old);
        host.type("new_pwd_edt", pwd);
        host.type("confirm_pwd_edt", confirm);
    }

    /**
     * Returns null on an empty list, so a comparison with an expected message fails as an
     * assertion rather than throwing.
     */
    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
