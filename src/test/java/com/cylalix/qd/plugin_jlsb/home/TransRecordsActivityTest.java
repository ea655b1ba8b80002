/*
 * Seeds paid orders across modes, days and counts, then checks the records tab's totals and rows
 * as the type tab, period, phone search and paging change. The helper paid() repeats one order as
 * often as asked and returns the last copy, so the test can pick out a row by its id. assertTotals
 * reads the count, the amount and the number of loaded rows together, and rows() unwraps the
 * header adapter the list uses once it has a footer.
 */
package com.cylalix.qd.plugin_jlsb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.AppTestBase;
import standin.server.Order;
import standin.server.Records;
import standin.server.ServerStandIn;

/**
 * The records tab (流水) of a store manager who took card and QR payments today and on earlier
 * days: the totals and rows per type tab and period, the search by the payer's phone (from any
 * tab it shows the QR tab), the second page, the signature thumbnail fetched by the image loader.
 */
public class TransRecordsActivityTest extends AppTestBase {

    private static final String CARD = "6225880000000001";

    @Test
    public void listsFiltersSearchesAndPages() throws Exception {
        String manager = newStoreManager();
        // Card orders use mode "0" and QR orders mode "1"; daysAgo 0 is today.
        paid(manager, 1234, "0", CARD, 0, 2);
        Order qr = paid(manager, 500, "1", "13700000001", 0, 1);
        paid(manager, 300, "0", CARD, 3, 1);
        Order oldQr = paid(manager, 800, "1", "13700000009", 20, 1);
        paid(manager, 100, "0", CARD, 1, 9);
        // Giving the QR order a signature image is what the thumbnail loader fetches for its row.
        qr.setSignImage(png());
        host.start();
        login(manager, "abc12345");

        host.click("流水");
        host.waitIdle();
        // Today holds two card orders of 12.34 and one QR order of 5.00: 3 rows, 24.68 + 5.00 =
        // 29.68. The newest one, the QR order, comes first.
        assertTotals("3", "￥ 29.68元", 3);
        assertEquals(qr.orderId(), rows().get(0));
        assertTrue(server.actions().contains(ServerStandIn.UNDO_SIGN_UPLOAD));

        host.click("records_qr_type_layout");
        host.waitIdle();
        assertTotals("1", "￥ 5.00元", 1);
        host.click("day_layout");
        host.click("近一月");
        host.waitIdle();
        // Over the past month the QR tab adds the order from 20 days ago: 5.00 + 8.00 = 13.00 in 2
        // rows.
        assertTotals("2", "￥ 13.00元", 2);

        host.type("records_edit", "13700000009");
        host.click("records_search_layout");
        host.waitIdle();
        // The phone search leaves only the matching QR order. Switching to another type tab and
        // searching again still shows it, because the search always shows the QR tab.
        assertEquals(Arrays.asList(oldQr.orderId()), rows());
        host.click("records_undo_type_layout");
        host.waitIdle();
        host.click("records_search_layout");
        host.waitIdle();
        assertEquals(Arrays.asList(oldQr.orderId()), rows());

        host.click("records_sweep_type_layout");
        host.waitIdle();
        // The card tab over the month counts 2 × 12.34 + 3.00 + 9 × 1.00 = 36.68 in 12 orders, but
        // the first page loads only 10 rows. view_more then loads the other 2.
        assertTotals("12", "￥ 36.68元", 10);
        host.click("view_more");
        host.waitIdle();
        assertEquals(12, rows().size());
    }

    private Order paid(String manager, long fen, String mode, String account, int daysAgo, int times) {
        Order order = null;
        for (int i = 0; i < times; i++) {
            // Each call creates a separate order on the server, so times = 9 yields nine rows;
            // with times = 0 the method returns null.
            order = Records.paid(server.state(), manager, fen, mode, account, daysAgo);
        }
        return order;
    }

    private void assertTotals(String count, String amount, int rows) {
        assertEquals(count, ((TextView) host.find("records_count")).getText().toString());
        assertEquals(amount, ((TextView) host.find("records_amount")).getText().toString());
        assertEquals(rows, rows().size());
    }

    /** The order ids of the rows loaded. */
    private List<String> rows() {
        ListAdapter adapter = ((ListView) host.find("records_list")).getAdapter();
        // Once the list has a footer its adapter is wrapped, and the data adapter has to be taken
        // out before it can be read.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((WayBillInfo) adapter.getItem(i)).getOrderId());
        }
        return ids;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 × 4 bitmap compressed at quality 100 is enough for the loader to decode.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
