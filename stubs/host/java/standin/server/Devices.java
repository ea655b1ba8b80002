/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * The operator's last used card reader on the app server: DEVICE_LAST_USE_QUERY and
 * DEVICE_LAST_USE_UPDATE. The same stored device makes LOGININ's DEVICE_USE_FLAG.
 */
public final class Devices {

    private Devices() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP)
                .op("DEVICE_LAST_USE_QUERY", Devices::query)
                .op("DEVICE_LAST_USE_UPDATE", Devices::update);
    }

    /**
     * DEVICE_LAST_USE_QUERY {ACOUNT_CODE} → {DEVICE_TYPE_ID, CONNECT_TYPE, BLUETOOTH_MAC};
     * 140016 when the operator never chose a device, 100018 for an unknown (or missing) account.
     */
    static Reply query(Call call) throws Exception {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在");
        }
        Device device = operator.lastDevice();
        if (device == null) {
            return Reply.fail(Reply.NO_DEVICE, "您还未选择刷卡设备，请先选择设备");
        }
        return Reply.ok(device.toJson());
    }

    /**
     * DEVICE_LAST_USE_UPDATE {ACOUNT_CODE, DEVICE_TYPE_ID, CONNECT_TYPE, BLUETOOTH_MAC (absent
     * when the app had none)} → stores it as the operator's last device; 000000.
     */
    static Reply update(Call call) {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在");
        }
        operator.setLastDevice(new Device(call.need("DEVICE_TYPE_ID"), call.need("CONNECT_TYPE"),
                call.str("BLUETOOTH_MAC")));
        return Reply.ok();
    }
}
