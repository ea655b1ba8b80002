/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import org.json.JSONObject;

/**
 * One request to a JSON server, as built by the app's JsonUtil.buildJSON:
 * {APP_ID?, PSAMNO?, PN?, ACTION_INVOKER:{IMEI, …, VER, DEBUG?, SN?, PHONE?}, ACTION_NAME,
 * ACTION_INFO}. ACTION_INFO is already deciphered here: {@link #info()} is the request body as
 * an object ({} when the app sent "" for no body).
 */
public final class Call {

    private final String path;
    private final String query;
    private final JSONObject envelope;
    private final JSONObject info;
    private final boolean ciphered;
    private final State state;

    Call(String path, String query, JSONObject envelope, JSONObject info, boolean ciphered, State state) {
        this.path = path;
        this.query = query;
        this.envelope = envelope;
        this.info = info;
        this.ciphered = ciphered;
        this.state = state;
    }

    /** The server path, e.g. {@link ServerStandIn#APP}. */
    public String path() {
        return path;
    }

    /** The raw query string ("sp=null" for MPIURL / BusinessURL), or null. */
    public String query() {
        return query;
    }

    /** The whole request object as received (ACTION_INFO as sent, maybe cipher text). */
    public JSONObject envelope() {
        return envelope;
    }

    public String actionName() {
        return envelope.optString("ACTION_NAME", "");
    }

    /** Top-level APP_ID, or null when the app left it out (MPI ops). */
    public String appId() {
        return envelope.has("APP_ID") ? envelope.optString("APP_ID") : null;
    }

    /** ACTION_INVOKER (the shared head), {} when absent. */
    public JSONObject head() {
        JSONObject head = envelope.optJSONObject("ACTION_INVOKER");
        return head == null ? new JSONObject() : head;
    }

    /** Top-level field of the 7-argument envelopes (PN, PSAMNO), "" when absent. */
    public String top(String key) {
        return envelope.optString(key, "");
    }

    /** The deciphered request body; {} for no body. */
    public JSONObject info() {
        return info;
    }

    /** Whether the app ciphered the body; the reply's ACTION_INFO is ciphered alike. */
    public boolean ciphered() {
        return ciphered;
    }

    public State state() {
        return state;
    }

    /** A body field as text, "" when absent or JSON null. */
    public String str(String key) {
        if (info.isNull(key)) {
            return "";
        }
        return info.optString(key, "");
    }

    /** A body field that must be present and non-empty, else the call answers BAD_REQUEST. */
    public String need(String key) {
        String value = str(key);
        if (value.length() == 0) {
            throw new Missing(key);
        }
        return value;
    }

    /** Thrown by {@link #need}; the dispatcher turns it into a BAD_REQUEST reply. */
    static final class Missing extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Missing(String key) {
            super(key);
        }
    }
}
