/*
 * Drives the device-choice screen as an operator who has no saved device and checks what the
 * choice leaves on the server and on screen. Both setup and teardown clear the operator's saved
 * device, so every test starts on the choice grid and later tests find the account unchanged. The
 * cable reader saves at once, but the Bluetooth reader first goes through a search screen, whose
 * real-time delay the test waits out before it moves the clock. Each path ends in
 * assertTabHostFor, which needs the tab host alone on the stack and carrying this account.
 */
package com.cylalix.qd.plugin_jlsb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.cylalix.qd.plugin_jlsb.MyTabActivity;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Readers;
import standin.host.AppTestBase;
import standin.server.Device;

/**
 * An operator without a device (13800000002, DEVICE_USE_FLAG "0") chooses one after logging in:
 * the grid offers device 2 (wired) and 4 (Bluetooth).
 */
public class EquipmentSelectActivityTest extends AppTestBase {

    private static final String CLERK = "13800000002";

    @Before
    public void clerkWithoutDeviceLogsIn() {
        // A null last device is what sends the login to the choice screen, which the final
        // assertion of this setup checks.
        server.state().operator(CLERK).setLastDevice(null);
        Readers.reset();
        host.start();
        login(CLERK, "abc23456");
        assertTrue(host.current() instanceof EquipmentSelectActivity);
    }

    @After
    public void clerkHasNoDeviceAgain() {
        // Clearing again keeps the next test, here or elsewhere, from logging in straight past the
        // choice screen.
        server.state().operator(CLERK).setLastDevice(null);
    }

    @Test
    public void theCableReaderIsSavedAndTheTabHostOpens() {
        host.click("超级付刷卡器");
        host.waitIdle();

        Device saved = server.state().operator(CLERK).lastDevice();
        // The cable reader is saved as type "2" with connect type "0"; the Bluetooth case below
        // saves "4" with "1".
        assertEquals("2", saved.typeId());
        assertEquals("0", saved.connectType());
        assertTabHostFor(CLERK);
    }

    @Test
    public void aBluetoothReaderFoundNearbyIsSavedAndTheTabHostOpens() throws Exception {
        host.click("ME30蓝牙刷卡器");
        host.waitIdle();
        assertTrue(host.current() instanceof ConnectionBluetoothActivity);
        // the screen's worker waits 4 s (real time) before it starts the search
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // Polls the radio for at most 200 × 50 ms, about 10 s, because the screen's worker sleeps
        // in real time and the host clock cannot skip that wait.
        for (int i = 0; i < 200 && !radio.isDiscovering(); i++) {
            Thread.sleep(50);
        }
        host.waitIdle();
        // Moves the host clock 8 s so the search finishes and its results are listed; the printer
        // named QSprinter must not be offered among them.
        host.advance(8000);
        assertNull(host.findText("QSprinter"));

        host.click("QD-ME31-0001");
        host.waitIdle();

        Device saved = server.state().operator(CLERK).lastDevice();
        assertEquals("4", saved.typeId());
        assertEquals("1", saved.connectType());
        // Only the Bluetooth choice carries a MAC, and it must be the address of the reader that
        // was tapped.
        assertEquals("8C:DE:52:00:00:31", saved.bluetoothMac());
        assertTabHostFor(CLERK);
    }

    private void assertTabHostFor(String account) {
        assertTrue(host.top() instanceof MyTabActivity);
        // A single activity means the choice screen and the search screen were both finished when
        // the tab host opened.
        assertEquals(1, host.activities().size());
        // The tab host gets the logged-in account through the WAYBILL_INFO extra; a missing extra
        // would fail here with a NullPointerException.
        WayBillInfo w = (WayBillInfo) host.current().getIntent().getSerializableExtra("WAYBILL_INFO");
        assertEquals(account, w.getMobile());
    }
}
