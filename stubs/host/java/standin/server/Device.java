/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operator's last used card reader, as DEVICE_LAST_USE_UPDATE stores it and
 * DEVICE_LAST_USE_QUERY gives it back. Device numbers: 2 audio-jack reader, 3 Itron audio,
 * 5 Itron all-in-one, 4 Newland ME30, 6 Newland ME31. CONNECT_TYPE "0" wired, "1" Bluetooth,
 * "2" either (stored as the app sends it).
 */
public final class Device {

    private final String typeId;
    private final String connectType;
    private final String bluetoothMac;

    public Device(String typeId, String connectType, String bluetoothMac) {
        this.typeId = typeId == null ? "" : typeId;
        this.connectType = connectType == null ? "" : connectType;
        this.bluetoothMac = bluetoothMac == null ? "" : bluetoothMac;
    }

    /** DEVICE_TYPE_ID */
    public String typeId() {
        return typeId;
    }

    /** CONNECT_TYPE */
    public String connectType() {
        return connectType;
    }

    /** BLUETOOTH_MAC, "" for none */
    public String bluetoothMac() {
        return bluetoothMac;
    }

    /** {DEVICE_TYPE_ID, CONNECT_TYPE, BLUETOOTH_MAC} */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("DEVICE_TYPE_ID", typeId);
        json.put("CONNECT_TYPE", connectType);
        json.put("BLUETOOTH_MAC", bluetoothMac);
        return json;
    }

    static Device fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new Device(json.optString("DEVICE_TYPE_ID", ""), json.optString("CONNECT_TYPE", ""),
                json.optString("BLUETOOTH_MAC", ""));
    }

    @Override
    public String toString() {
        return "Device{" + typeId + ", connect " + connectType + ", mac " + bluetoothMac + "}";
    }
}
