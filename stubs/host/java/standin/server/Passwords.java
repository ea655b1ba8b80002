/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * An operator changing their own password on the app server: MODIFY_PWD. The new password is the
 * one LOGININ asks for from then on.
 */
public final class Passwords {

    /** 原密码错误 */
    public static final String WRONG_OLD_PASSWORD = "100021";

    private Passwords() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.APP).op("MODIFY_PWD", Passwords::modify);
    }

    /**
     * MODIFY_PWD {ACOUNT_CODE, OLDPASSWD, NEWPASSWD, OPERATER_ID} → {}; 100018 no such operator
     * (account and operator id must belong together), 100021 wrong old password.
     */
    static Reply modify(Call call) {
        Operator operator = call.state().operator(call.need("ACOUNT_CODE"));
        if (operator == null || !operator.operatorId().equals(call.str("OPERATER_ID"))) {
            return Reply.fail(Reply.UNKNOWN_ACCOUNT, "该账户不存在");
        }
        if (!operator.password().equals(call.str("OLDPASSWD"))) {
            return Reply.fail(WRONG_OLD_PASSWORD, "原密码错误");
        }
        operator.setPassword(call.need("NEWPASSWD"));
        return Reply.ok();
    }
}
