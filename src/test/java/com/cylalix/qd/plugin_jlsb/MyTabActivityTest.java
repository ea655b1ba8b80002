/*
 * Logs in to reach the tab host, then checks that back finishes every activity instead of
 * returning to the login screen.
 */
package com.cylalix.qd.plugin_jlsb;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.AppTestBase;

/** The tab host the login opens. */
public class MyTabActivityTest extends AppTestBase {

    @Test
    public void backOnTheTabHostLeavesTheApp() {
        host.start();
        login("13800000001", "abc12345");
        assertTrue(host.top() instanceof MyTabActivity);

        host.back();

        assertTrue(host.activities().isEmpty());
    }
}
