/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import org.json.JSONObject;

/**
 * The answer of a JSON server: {"ACTION_RETURN_CODE", "ACTION_RETURN_TIPS", "ACTION_INFO"}.
 * ACTION_INFO is ciphered by the dispatcher when the request was (see {@link Call#ciphered()}).
 */
public final class Reply {

    /** 成功 */
    public static final String OK = "000000";
    /** 账户不存在 (LOGININ, SUPER_OPERATOR_CHECK, device ops of an unknown account) */
    public static final String UNKNOWN_ACCOUNT = "100018";
    /** 密码错误 */
    public static final String WRONG_PASSWORD = "100002";
    /** 未选择过刷卡设备 */
    public static final String NO_DEVICE = "140016";
    /** The stand-in has no handler for this ACTION_NAME (not a code of the real servers). */
    public static final String UNKNOWN_ACTION = "999404";
    /** The request could not be read: not JSON, no ACTION_NAME, bad ACTION_INFO, missing field. */
    public static final String BAD_REQUEST = "999400";
    /** ACTION_INFO was a cipher text the stand-in could not decipher. */
    public static final String BAD_CIPHER = "999401";
    /** An op threw. */
    public static final String SERVER_ERROR = "999500";

    private final String code;
    private final String tips;
    private final JSONObject info;
    /** ACTION_INFO as text, sent as it is (a server that ciphers its answers under its own key), or null. */
    private String text;

    public Reply(String code, String tips, JSONObject info) {
        this.code = code;
        this.tips = tips == null ? "" : tips;
        this.info = info == null ? new JSONObject() : info;
    }

    public static Reply ok(JSONObject info) {
        return new Reply(OK, "", info);
    }

    public static Reply ok() {
        return ok(new JSONObject());
    }

    /** 000000 with ACTION_INFO the given text, sent as it is (not ciphered by the dispatcher). */
    public static Reply okText(String actionInfo) {
        Reply reply = ok();
        reply.text = actionInfo;
        return reply;
    }

    /** The text ACTION_INFO of {@link #okText}, else null. */
    public String text() {
        return text;
    }

    public static Reply fail(String code, String tips) {
        return new Reply(code, tips, new JSONObject());
    }

    public String code() {
        return code;
    }

    public String tips() {
        return tips;
    }

    public JSONObject info() {
        return info;
    }

    public boolean isOk() {
        return OK.equals(code);
    }

    @Override
    public String toString() {
        return code + " " + tips + " " + info;
    }
}
