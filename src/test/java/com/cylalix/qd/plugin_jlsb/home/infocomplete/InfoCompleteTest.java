/*
 * Walks the merchant details flow that the swipe tab offers: agreement and signature, identity,
 * bank, photos, then the review screen. The helpers chain in that order, and toChecking asserts
 * each screen before moving on, so a failure points to the step that broke. Because
 * AppConfig.infoCompleteStep is a static value held in memory, setup resets it to 0, and the tests
 * check it alongside the server's application status. The review outcome is set on the server by
 * reviewAndRefresh, and the pass, bank and photo results each lead back into the flow at a
 * different screen.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.home.WaybillActivity;

import org.junit.Before;
import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.Camera;
import standin.host.CertCommands;
import standin.server.MerchantCerts;
import standin.server.Received;
import standin.server.ServerStandIn;

/** Completing the merchant's details from the swipe tab's info-complete button, and the review. */
public class InfoCompleteTest extends AppTestBase {

    private static final String MER_ID = "100000000000001";

    @Before
    public void appStartsAndPhoneHasACamera() {
        // Without this reset a step left by an earlier test (94 or 90) would change what the swipe
        // tab shows.
        AppConfig.infoCompleteStep = 0; // the app holds the step in memory: 0 at start
        // Photo requests are answered by Camera::capture, so taking a picture needs no user.
        host.onExternal(MediaStore.ACTION_IMAGE_CAPTURE, Camera::capture);
    }

    private String text(String id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) host.find(id)).getText().toString();
    }

    private String lastToast() {
        return host.toasts().get(host.toasts().size() - 1);
    }

    /** Logs in, opens the details from the swipe tab, agrees and signs, and fills in the name and ID number. */
    private void toIdentity(String idNumber) {
        host.start();
        login("13800000001", "abc12345");
        assertTrue(host.current() instanceof WaybillActivity);
        assertTrue(host.find("need_complete_info_rel").isShown());
        host.click("info_complete_btn");
        assertTrue(text("agreement_text").startsWith("商户收款服务协议"));
        host.click("agree_btn");
        // The signature must be drawn before the title button is tapped, or the flow stays on the
        // agreement screen.
        CertCommands.draw(host.find("sign_area"));
        host.click("app_title_right_ok");
        host.waitIdle();
        assertTrue(host.current() instanceof IdentityInfoActivity);
        host.type("real_name_edt", "王小明");
        host.type("identity_no_edt", idNumber);
        // The business category lists load from the server, hence the wait before picking an
        // entry; the branch list opens from the chosen top category.
        host.click("biz_top_arrow_img");
        host.waitIdle();
        host.click("零售");
        host.click("biz_branch_arrow_img");
        host.click("便利店");
        host.click("next_step_btn");
        host.waitIdle();
    }

    private void fillBank() {
        host.type("bankcard_no_edt", "6222021234567890128");
        host.click("bank_arrow_img");
        host.waitIdle();
        host.click("中国工商银行");
        host.click("province_arrow_img");
        host.click("湖北省");
        host.click("city_arrow_img");
        host.click("武汉市");
        // Typing part of the branch name before opening the branch list narrows the list to
        // branches that match it.
        host.type("branck_bank_name_text", "江岸");
        host.click("branch_bank_arrow_img");
        host.waitIdle();
        host.click("中国工商银行武汉江岸支行");
        host.click("next_step_btn");
        host.waitIdle();
    }

    private void takePhotos() {
        // Each tap goes through the camera handler; the confirm button then uploads both photos.
        host.click("front_photo_lin");
        host.waitIdle();
        host.click("mug_shot_lin");
        host.waitIdle();
        host.click("photo_confirm_btn");
        host.waitIdle();
    }

    /** The whole chain up to "checking" (94). */
    private void toChecking() {
        toIdentity("42010219900101123X");
        assertTrue(host.current() instanceof BankInfoActivity);
        fillBank();
        assertTrue(host.current() instanceof TakePictureActivity);
        takePhotos();
        assertTrue(host.current() instanceof CheckResultActivity);
        // Step 94 is the checking state, and it must show the in-review text.
        assertEquals(94, AppConfig.infoCompleteStep);
        assertEquals("资料审核中，请耐心等待", text("check_result_text"));
    }

    /** The reviewer decides, the merchant refreshes the result. */
    private void reviewAndRefresh(String outcome) {
        // The outcome and the merchant id are joined into one command, for example "pass
        // 100000000000001".
        MerchantCerts.review(server.state(), outcome + " " + MER_ID);
        host.click("app_title_right_ok");
        host.waitIdle();
    }

    @Test
    public void wholeChainToCheckingThenPassed() {
        toChecking();
        MerchantCerts.Application app = server.state().certs().application(MER_ID);
        assertEquals("42010219900101123X", app.certificateNo);
        // The chosen branch must arrive as its bank number under CHILD_BANKNO.
        assertEquals("102521000011", app.bank.get("CHILD_BANKNO"));
        assertTrue(app.signature != null && app.picFront != null && app.picBack != null);
        // The submission time text is only checked for its year prefix.
        assertTrue(text("reson_text").startsWith("提交时间：20"));

        reviewAndRefresh("pass");
        assertEquals("审核通过", text("check_result_text"));
        assertEquals("单笔限额：20000元", text("per_piece_text"));
        assertEquals("每月限额：100000元", text("per_month_text"));
        // A pass sets step 90 in the app and status 90 on the server.
        assertEquals(90, AppConfig.infoCompleteStep);
        assertEquals(90, server.state().certs().application(MER_ID).status);

        host.back();
        assertTrue(host.current() instanceof WaybillActivity);
        // After a pass the swipe tab's completion banner is hidden.
        assertEquals(View.GONE, host.find("need_complete_info_rel").getVisibility());
    }

    @Test
    public void aBankCardFailureIsRedone() {
        toChecking();
        reviewAndRefresh("bank");
        assertEquals("审核未通过", text("check_result_text"));
        assertEquals("原因：银行卡号与开户名不符", text("reson_text"));
        host.click("re_shot_btn");
        assertTrue(host.current() instanceof BankInfoActivity);
        // A bank failure reopens only the bank screen; submitting it returns to review without
        // photos, and the status goes back to 94.
        fillBank();
        // back to review without new photos
        assertTrue(host.current() instanceof CheckResultActivity);
        assertEquals("资料审核中，请耐心等待", text("check_result_text"));
        assertEquals(94, server.state().certs().application(MER_ID).status);
    }

    @Test
    public void aPhotoFailureIsReshot() {
        toChecking();
        reviewAndRefresh("photo");
        assertEquals("原因：手持身份证照片不清晰", text("reson_text"));
        // Clearing the log limits the count below to the requests made by the reshoot screen.
        server.clearRequests();
        host.click("re_shot_btn");
        host.waitIdle();
        assertTrue(host.current() instanceof TakePictureActivity);
        // the photos uploaded before are shown again, fetched from the server
        int served = 0;
        for (Received r : server.requests()) {
            // Counts the successful CERT_UPLOAD requests. Two means both earlier photos were
            // fetched back from the server to show again.
            served += r.path().equals(ServerStandIn.CERT_UPLOAD) && r.replyCode().equals("200") ? 1 : 0;
        }
        assertEquals(2, served);
        assertTrue(host.find("reshot_mugshot_text").isShown());
        takePhotos();
        assertTrue(host.current() instanceof CheckResultActivity);
        assertEquals(94, server.state().certs().application(MER_ID).status);
    }

    @Test
    public void anIdNumberOfSixteenDigitsIsRefused() {
        // Sixteen digits instead of the eighteen used elsewhere: the app refuses with a toast and
        // stays on the identity screen, and REGISTER_STEP1 is never sent.
        toIdentity("4201021990010112");
        assertTrue(host.current() instanceof IdentityInfoActivity);
        assertEquals("身份证号码格式不正确", lastToast());
        assertFalse(server.actions().contains("REGISTER_STEP1"));
    }
}
