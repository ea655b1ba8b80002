package com.cylalix.qd.plugin_jlsb.home.tools;

import android.widget.TextView;

import standin.Readers;
import standin.host.Host;
import standin.host.ReaderCommands;
import standin.server.ServerStandIn;

/** The Tools tab of a store manager with the Itron reader (3) or another, for the catalogue's tests. */
public final class ToolsTab {

    private ToolsTab() {
    }

    /**
     * Sets the operator's reader to 3, logs in (password abc12345) and opens the Tools tab. The
     * catalogue is published anew first: the app keeps the version it saw in a static preferences
     * object that outlives a test, so an unchanged version would send it to a cache file this
     * test's app never wrote.
     */
    public static void open(Host host, ServerStandIn server, String account) {
        open(host, server, account, "3");
    }

    /** As {@link #open(Host, ServerStandIn, String)}, with the operator's reader set to {@code device}. */
    public static void open(Host host, ServerStandIn server, String account, String device) {
        Readers.reset();
        ReaderCommands.setDevice(server, account, device, null);
        server.state().catalogue().publish();
        host.start();
        host.type("acount_edit", account);
        host.type("password_edit", "abc12345");
        host.click("login_btn");
        host.waitIdle();
        host.click("工具");
        host.waitIdle();
    }

    /** Taps a business of the grid, then the swipe (磁条卡) in the Itron reader's popup. */
    public static void business(Host host, String name) {
        host.click(name);
        host.waitIdle();
        host.click("pop_ct");
        host.waitIdle();
    }

    public static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
