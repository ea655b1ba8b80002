/*
 * Uses the QR tab: creating a QR order, showing it, querying it before and after the payer pays,
 * and refusing a zero amount. Order details come from the server's last order. The QR content is
 * read back by taking a screenshot and decoding it with ZXing, so the test checks what a payer's
 * phone would scan.
 */
package com.cylalix.qd.plugin_jlsb.home.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.CertCommands;
import standin.server.Order;
import standin.server.QrPayments;

/** The 二维码 tab as the store manager 13800000001 uses it: a QR order, its query before and after the payer pays. */
public class QrCodePayTest extends AppTestBase {

    @Before
    public void managerOpensTheQrTab() {
        host.start();
        login("13800000001", "abc12345");
        host.click("二维码");
    }

    @Test
    public void ordersAndShowsTheOrdersQr() throws Exception {
        keyIn("888");
        host.click("qr_generate_button");
        host.waitIdle();

        assertTrue(host.current() instanceof QrGenerateActivity);
        Order order = server.state().orders().last();
        // "888" is keyed in fen: 888 = 8.88; mode "1" marks a QR order.
        assertEquals(888, order.amount());
        assertEquals("1", order.modeType());
        assertEquals("应收金额 : 8.88元", text("generate_amount"));
        assertEquals("王店长", text("generate_operater_name"));
        assertTrue(text("generate_merchant_name").startsWith("好邻居便利店"));
        // The decoded QR text must be a JSON object holding both the order id and the pay order
        // id.
        JSONObject qr = new JSONObject(decode(host.screenshot(File.createTempFile("qrcode", ".png"))));
        assertEquals(order.orderId(), qr.getString("ORDER_ID"));
        assertEquals(order.payOrderId(), qr.getString("PAY_ORDER_ID"));
    }

    @Test
    public void queryShowsTheReceiptOnceThePayerPaidThenTheNextOrderIsTheOperators() {
        keyIn("888");
        host.click("qr_generate_button");
        host.waitIdle();

        host.click("generate_result_btn");
        host.waitIdle();
        // Before the payer pays, the query fails with a toast and the QR screen stays.
        assertEquals("查询失败", lastToast());
        assertTrue(host.current() instanceof QrGenerateActivity);

        // The server marks the order paid by this phone, so the next query opens the receipt.
        Order order = QrPayments.pay(server.state(), server.state().orders().last().orderId(), "13700000001");
        host.click("generate_result_btn");
        host.waitIdle();

        assertTrue(host.current() instanceof DetailsActivity);
        assertEquals("RMB 8.88", text("details_amount"));
        assertEquals(order.orderId(), text("details_order_id"));
        assertEquals("13700000001", text("details_mobile"));
        // For QR orders the certificate field shows the pay order id.
        assertEquals(order.payOrderId(), text("certificate_no"));

        host.click("sign_mode_btn");
        CertCommands.draw(host.find("sign_area"));
        host.click("app_title_right_ok");
        host.waitIdle();
        host.click("app_title_right_ok");
        host.click("确定");
        keyIn("5");
        host.click("qr_generate_button");
        host.waitIdle();

        assertTrue(host.current() instanceof QrGenerateActivity);
        Order next = server.state().orders().last();
        assertEquals(5, next.amount());
        // The next order must belong to the logged-in operator, so the operator survives the trip
        // through the receipt.
        assertEquals("13800000001", next.operator().accountCode());
    }

    @Test
    public void aZeroAmountIsRefused() {
        // Only the zero key is pressed, so the amount is 0, and ORDER_CREATE must never be sent.
        host.click("input_zero_layout");
        host.click("qr_generate_button");

        assertEquals("金额不能为0", lastToast());
        assertFalse(server.actions().contains("ORDER_CREATE"));
    }

    private static String decode(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB returns packed ARGB pixels row by row, with a stride of width w, which is what
        // RGBLuminanceSource expects.
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        // ZXing throws if no QR code is found in the screenshot.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
