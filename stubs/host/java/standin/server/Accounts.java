/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operator accounts on the app server: LOGININ, and the {@link #profile} that PLUGIN_LOGININ and
 * PLUGIN_OLNY_LOGININ answer with too.
 */
public final class Accounts {

    private Accounts() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP).op("LOGININ", Accounts::login);
    }

    /**
     * LOGININ {ACOUNT_CODE, PASSWD (plain)} → the operator's profile; 100018 unknown account,
     * 100002 wrong password.
     */
    static Reply login(Call call) throws JSONException {
        Operator operator = call.state().operator(call.str("ACOUNT_CODE"));
        if (operator == null) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在，请确认手机号");
        }
        if (!operator.password().equals(call.str("PASSWD"))) {
            return Reply.fail(Reply.WRONG_PASSWORD, "密码错误，请重新输入");
        }
        return Reply.ok(profile(call.state(), operator));
    }

    /**
     * The profile LoginActivity reads: merchant (MERCHANT_NAME, MER_SHORT_NAME, MER_ID,
     * MERCHANT_CODE, ACQUIRING_BANK, QD_ID_FLAG), outlet (NET_ID, NET_NAME, NET_DEVICE_TYPES,
     * TERMINAL_REMARK_FLAG) and operator (OPERATER_ID, USER_ID, ACOUNT_NAME, ACOUNT_CODE,
     * ACOUNT_ROLE, DEAL_CANCEL_FLAG, DEVICE_USE_FLAG = "1" once a last device is stored).
     */
    public static JSONObject profile(State state, Operator operator) throws JSONException {
        Merchant merchant = state.merchant(operator.merId());
        Net net = state.net(operator.netId());
        JSONObject json = new JSONObject();
        json.put("MERCHANT_NAME", merchant.name());
        json.put("MER_SHORT_NAME", merchant.shortName());
        json.put("MER_ID", merchant.merId());
        json.put("MERCHANT_CODE", merchant.merchantCode());
        json.put("ACQUIRING_BANK", merchant.acquiringBank());
        json.put("QD_ID_FLAG", merchant.qdIdFlag());
        json.put("NET_ID", net.netId());
        json.put("NET_NAME", net.name());
        json.put("NET_DEVICE_TYPES", net.deviceTypes());
        json.put("TERMINAL_REMARK_FLAG", net.terminalRemarkFlag());
        json.put("OPERATER_ID", operator.operatorId());
        json.put("USER_ID", operator.userId());
        json.put("ACOUNT_NAME", operator.name());
        json.put("ACOUNT_CODE", operator.accountCode());
        json.put("ACOUNT_ROLE", operator.role());
        json.put("DEAL_CANCEL_FLAG", operator.dealCancelFlag());
        json.put("DEVICE_USE_FLAG", operator.deviceUseFlag());
        return json;
    }
}
