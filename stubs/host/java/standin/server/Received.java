/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/** One request the stand-in received, in arrival order (see {@link ServerStandIn#requests()}). */
public final class Received {

    private final String path;
    private final String action;
    private final String body;
    private final String replyCode;

    Received(String path, String action, String body, String replyCode) {
        this.path = path;
        this.action = action;
        this.body = body;
        this.replyCode = replyCode;
    }

    /** Server path, e.g. {@link ServerStandIn#APP}. */
    public String path() {
        return path;
    }

    /** ACTION_NAME for the JSON servers ("" if none could be read); the path for the raw ones. */
    public String action() {
        return action;
    }

    /** The deciphered ACTION_INFO as JSON text (JSON servers), the raw body text, or an upload's parts by name and size. */
    public String body() {
        return body;
    }

    /** ACTION_RETURN_CODE answered (JSON servers) or the HTTP status (raw ones). */
    public String replyCode() {
        return replyCode;
    }

    @Override
    public String toString() {
        return path + " " + action + " " + body + " -> " + replyCode;
    }
}
