package com.cylalix.qd.plugin_jlsb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.home.tools.ToolsTab;
import com.cylalix.qd.upay.business.AllBusiness;
import com.cylalix.qd.upay.business.BusinessItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppTestBase;
import standin.host.ToolsCommands;
import standin.server.ServerStandIn;

/**
 * The Tools tab's grid: the two tools, then the catalogue's businesses with their icons, read from
 * the server or, while its version stays, from the cache file; another app's business downloaded,
 * installed, started and updated; an empty catalogue.
 */
public class ToolsActivityTest extends AppTestBase {

    /**
     * The expected grid is two built-in tools, then five catalogue businesses in the seed's order;
     * an empty catalogue leaves only the first two.
     */
    private static final List<String> GRID = Arrays.asList("余额查询", "刷卡练习", "信用卡还款", "水费", "电费", "话费充值",
            "交易记录");

    @Test
    public void showsTheCatalogueWithItsIconsThenFromTheCacheWhileItsVersionStays() {
        String manager = newStoreManager();
        // The file is deleted first, so the later isFile check proves this run downloaded and
        // wrote the icon.
        File icon = new File(Environment.getExternalStorageDirectory(), "qdcache/icons_b103.png");
        icon.delete();

        ToolsTab.open(host, server, manager);

        assertEquals(GRID, names());
        // The app asks once for the version and, because open published a new one, once more for
        // the list, which makes two requests.
        assertEquals(2, Collections.frequency(server.actions(), ServerStandIn.CATALOGUE));
        assertTrue(icon.isFile());
        // Cell 2 is the first catalogue business, after the two tools.
        ImageView shown = (ImageView) ((GridView) host.find("gridview")).getChildAt(2).findViewById(R.id.icon);
        assertNotNull(shown.getDrawable());

        host.back();
        // Requests are cleared and the manager logs in without ToolsTab.open, so the catalogue
        // version stays as stored. Only the version request should go out, and the grid comes from
        // the cache file.
        server.clearRequests();
        host.start();
        login(manager, "abc12345");
        host.click("工具");
        host.waitIdle();

        assertEquals(GRID, names());
        assertEquals(1, Collections.frequency(server.actions(), ServerStandIn.CATALOGUE));
    }

    @Test
    public void anotherAppIsDownloadedInstalledStartedWithTheExtrasAndUpdated() throws Exception {
        String manager = newStoreManager();
        // Stands in for the system installer: an ACTION_VIEW the app sends out installs the
        // downloaded package in the host. The checked exception is wrapped because the handler
        // cannot throw it.
        host.onExternal(Intent.ACTION_VIEW, intent -> {
            try {
                ToolsCommands.install(intent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        ToolsTab.open(host, server, manager);
        // Catalogue index 3 is grid cell 5, 话费充值 (2 tools + 3), and field 4 of that row is its
        // published version.
        int version = Integer.parseInt(server.state().catalogue().businesses().get(3)[4]);

        // On the first tap the app is not installed, so it is downloaded and installed through the
        // handler above.
        ToolsTab.business(host, "话费充值");

        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("100%", ((TextView) download.findViewById(R.id.pct_message)).getText().toString());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(version, ToolsCommands.installedVersion("com.example.recharge"));

        // On the second tap the app is installed, so it is started with its extras.
        ToolsTab.business(host, "话费充值");

        Intent started = last(host.externalIntents());
        assertEquals("com.example.recharge.RechargeActivity", started.getComponent().getClassName());
        assertEquals(ToolsCommands.RECHARGE_APP, started.getStringExtra("APP_ID"));
        assertEquals(manager, started.getStringExtra("PHONE"));
        assertEquals("com.cylalix.qd.plugin_jlsb.home.tools.PayConfirmActivity", started.getStringExtra("PAYNAME"));

        // publishApp points the business at version + 1 and raises the catalogue version. The next
        // login then refetches the list, and the tap finds a newer version than the one installed.
        server.state().catalogue().publishApp("com.example.recharge", version + 1);
        host.back();
        host.start();
        login(manager, "abc12345");
        host.click("工具");
        host.waitIdle();
        ToolsTab.business(host, "话费充值");
        assertNotNull(host.findText("发现新版本，是否更新？"));
        host.click("dialog_button_confirm");
        host.waitIdle();

        assertEquals(version + 1, ToolsCommands.installedVersion("com.example.recharge"));
    }

    @Test
    public void anEmptyCatalogueLeavesTheTwoTools() {
        String manager = newStoreManager();
        AllBusiness.setAllBusiness(null); // a new process: no list read yet
        // publish returns the seeded channels, and the finally block puts them back even when the
        // assertion fails.
        JSONArray seed = server.state().catalogue().publish(new JSONArray());
        try {
            ToolsTab.open(host, server, manager);

            assertEquals(GRID.subList(0, 2), names());
        } finally {
            server.state().catalogue().publish(seed);
        }
    }

    private List<String> names() {
        GridView grid = (GridView) host.find("gridview");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((BusinessItem) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static Intent last(List<Intent> intents) {
        // Throws when no intent went out.
        return intents.get(intents.size() - 1);
    }
}
