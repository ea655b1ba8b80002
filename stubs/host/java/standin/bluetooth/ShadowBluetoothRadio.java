// Stand-in for the phone's Bluetooth radio finding the devices around it, written for this project.
package standin.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.BtDevice;
import standin.Readers;

/**
 * BluetoothAdapter whose discovery finds the devices of {@link Readers#bluetooth}: startDiscovery()
 * (with the radio on) sends, as the system does, one {@link BluetoothDevice#ACTION_FOUND} broadcast
 * per device in range, carrying the device (its name set) and {@link BluetoothDevice#EXTRA_NAME}.
 * The broadcasts arrive on the main looper, whatever thread started the discovery. Everything else
 * is Robolectric's ShadowBluetoothAdapter (enable(), isDiscovering(), cancelDiscovery()…).
 *
 * Registered for every run in robolectric.properties ({@code shadows=}).
 */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothRadio extends ShadowBluetoothAdapter {

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        super.startDiscovery();
        for (BtDevice d : Readers.bluetooth) {
            if (!d.inRange) {
                continue;
            }
            BluetoothDevice device = adapter.getRemoteDevice(d.mac);
            shadowOf(device).setName(d.name);
            // Unlike the system's ACTION_FOUND, which always carries EXTRA_CLASS and often
            // EXTRA_RSSI, this broadcast has neither, and every device in range is sent at once
            // rather than over the discovery's scan.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, d.name));
        }
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }
}
