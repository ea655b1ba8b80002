/*
 * Checks the trade history against twelve orders placed on the server, one of them closed. The
 * test covers paging by ten with the "more" footer, filtering by the payable and finished tabs,
 * and an order's detail screen with its key and value lines. rows discounts the footer that
 * ListView counts as an adapter item. value finds a key's label and reads the value beside it in
 * the same row.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.host.AppTestBase;
import standin.host.ToolsCommands;
import standin.server.Mall;

/** The trade history (the catalogue's fifth business): its tabs, its pages of ten, an order's detail. */
public class TradeHistoryActivityTest extends AppTestBase {

    @Test
    public void listsByTabTenAtATimeAndShowsAnOrdersLines() {
        String manager = newStoreManager();
        List<Mall.AppOrder> orders = new ArrayList<Mall.AppOrder>();
        // Order i costs 1000·i fen, from 10元 to 120元, so the twelfth shows as 话费充值120元.
        for (int i = 1; i <= 12; i++) {
            orders.add(ToolsCommands.placeOrder(server.state(), manager, 1000 * i, 30));
        }
        // Closing the first leaves eleven payable: 待付款 shows its first page of ten, and 交易结束 shows
        // the one closed.
        server.state().mall().close(orders.get(0));
        ToolsTab.open(host, server, manager);

        host.click("交易记录");
        host.waitIdle();
        assertEquals(10, rows());
        // The footer loads the next page: the last two rows.
        host.click("view_more");
        host.waitIdle();
        assertEquals(12, rows());

        host.click("待付款");
        host.waitIdle();
        assertEquals(10, rows());
        host.click("交易结束");
        host.waitIdle();
        assertEquals(1, rows());
        assertEquals("已关闭", ToolsTab.text(host, "trade_state"));

        host.click("全部");
        host.waitIdle();
        host.click("话费充值120元");
        assertEquals("TradeHistoryDetailActivity", host.current().getClass().getSimpleName());
        assertEquals("120元", value("充值面额"));
        assertEquals("付 款", ToolsTab.text(host, "submit_btn"));
    }

    /** The rows of the list (without its "more" footer). */
    private int rows() {
        ListView list = (ListView) host.find("listview");
        // ListView's adapter counts footers too, so 11 items with one footer give 10 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The value shown beside a key of the order's detail. */
    private String value(String key) {
        // Finds the key's label, then the value view inside the same parent row.
        ViewGroup row = (ViewGroup) host.findText(key).getParent();
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }
}
