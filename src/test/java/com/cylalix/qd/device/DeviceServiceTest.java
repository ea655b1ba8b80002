/*
 * Binds DeviceService through Robolectric, then through IDevice connects by Bluetooth to a reader
 * holding an IC card. It sends one APDU, closes the connection, and checks the connection state
 * DeviceControllerImpl reports at each step.
 */
package com.cylalix.qd.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.newland.me.DeviceManager.DeviceConnState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Card;
import standin.Readers;
import standin.host.AppTestBase;

/** Another app binds DeviceService and talks to the IC card in the Newland reader through IDevice. */
public class DeviceServiceTest extends AppTestBase {

    /**
     * The Bluetooth address passed to initBluetooth.
     */
    private static final String READER = "8C:DE:52:00:00:31";
    private static final String SELECT_PBOC = "00A4040008" + Card.AID;

    private IDevice device;

    @Before
    public void bind() {
        Readers.reset();
        Readers.card = Card.ic("6225880000000001D30122010000000000");
        Intent intent = new Intent(host.app(), DeviceService.class);
        // The binder returned by onBind is wrapped with IDevice.Stub.asInterface, the same way a
        // client app obtains it.
        device = IDevice.Stub.asInterface(Robolectric.buildService(DeviceService.class, intent).create().get().onBind(intent));
    }

    @Test
    public void connectsSendsAnApduAndCloses() throws Exception {
        device.initBluetooth(READER);
        // Runs the work posted to the main looper so the connection is complete before its state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceConnState.CONNECTED, DeviceControllerImpl.getInstance().getDeviceConnState());

        String reply = device.sendApdu(SELECT_PBOC);
        // The reply is used as the failure message, so a mismatch shows what came back.
        assertTrue(reply, reply.startsWith("6F") && reply.contains("8408" + Card.AID) && reply.endsWith("9000"));

        device.closeConn();
        assertEquals(DeviceConnState.DISCONNECTED, DeviceControllerImpl.getInstance().getDeviceConnState());
        // After closeConn, sendApdu answers "0000" rather than throwing.
        assertEquals("0000", device.sendApdu(SELECT_PBOC));
    }
}
