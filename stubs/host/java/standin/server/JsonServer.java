/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The dispatcher of one JSON server path (app server, MPI, payment server, cert server): reads
 * the envelope JsonUtil.buildJSON sends, deciphers ACTION_INFO when it is cipher text, runs the
 * op registered for ACTION_NAME with the state locked, and answers
 * {"ACTION_RETURN_CODE", "ACTION_RETURN_TIPS", "ACTION_INFO"} as UTF-8 JSON, ACTION_INFO ciphered
 * when the request was. An ACTION_NAME with no op answers {@link Reply#UNKNOWN_ACTION}.
 */
public final class JsonServer implements HttpHandler {

    private final String path;
    private final ServerStandIn server;
    private final Map<String, Op> ops = new ConcurrentHashMap<String, Op>();

    JsonServer(String path, ServerStandIn server) {
        this.path = path;
        this.server = server;
    }

    public String path() {
        return path;
    }

    /** Registers the op for ACTION_NAME {@code name}; a name can be registered once. */
    public JsonServer op(String name, Op op) {
        if (ops.putIfAbsent(name, op) != null) {
            throw new IllegalStateException(name + " registered twice on " + path);
        }
        return this;
    }

    /** The ACTION_NAMEs this server answers, sorted. */
    public java.util.Set<String> opNames() {
        return new TreeMap<String, Op>(ops).keySet();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!path.equals(exchange.getRequestURI().getPath())) {
                ServerStandIn.send(exchange, 404, "text/plain; charset=UTF-8",
                        ("stand-in: no server at " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(ServerStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String answer = answer(body, exchange.getRequestURI().getRawQuery());
            ServerStandIn.send(exchange, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The whole exchange minus HTTP: request body in, reply text out (logged). */
    String answer(String body, String query) {
        State state = server.state();
        JSONObject envelope;
        try {
            Object parsed = new JSONTokener(body).nextValue();
            if (!(parsed instanceof JSONObject)) {
                throw new JSONException("not a JSON object");
            }
            envelope = (JSONObject) parsed;
        } catch (JSONException e) {
            return finish("", body, false, Reply.fail(Reply.BAD_REQUEST, "请求格式错误：" + e.getMessage()));
        }
        String action = envelope.optString("ACTION_NAME", "");
        if (action.length() == 0) {
            return finish("", body, false, Reply.fail(Reply.BAD_REQUEST, "请求缺少ACTION_NAME"));
        }

        JSONObject head = envelope.optJSONObject("ACTION_INVOKER");
        Object raw = envelope.opt("ACTION_INFO");
        JSONObject info;
        boolean ciphered;
        if (raw instanceof JSONObject) {
            info = (JSONObject) raw;
            ciphered = false;
        } else if (raw == null || "".equals(raw)) {
            // No body ("" or left out): nothing tells whether the flag was on, except the head:
            // with AppConfig.ENCR false it carries VER "0" and DEBUG "0", with it true no DEBUG.
            info = new JSONObject();
            ciphered = head != null && head.has("VER") && !head.has("DEBUG");
        } else if (raw instanceof String) {
            String text = (String) raw;
            // JSON text in a string is read as it is and
            // answered plain; anything else is cipher text and is answered ciphered.
            ciphered = !Cipher.isPlainJson(text);
            if (ciphered) {
                try {
                    text = Cipher.decode(text);
                } catch (Exception e) {
                    return finish(action, String.valueOf(raw), false,
                            Reply.fail(Reply.BAD_CIPHER, "ACTION_INFO解密失败：" + e));
                }
            }
            try {
                info = new JSONObject(text);
            } catch (JSONException e) {
                return finish(action, text, ciphered,
                        Reply.fail(Reply.BAD_REQUEST, "ACTION_INFO不是JSON对象：" + e.getMessage()));
            }
        } else {
            return finish(action, String.valueOf(raw), false,
                    Reply.fail(Reply.BAD_REQUEST, "ACTION_INFO格式错误"));
        }

        Op op = ops.get(action);
        if (op == null) {
            return finish(action, info.toString(), ciphered,
                    Reply.fail(Reply.UNKNOWN_ACTION, "桩服务器不支持该操作：" + action + "（" + path + "）"));
        }
        Call call = new Call(path, query, envelope, info, ciphered, state);
        Reply reply;
        try {
            synchronized (state) {
                reply = op.handle(call);
            }
            if (reply == null) {
                throw new IllegalStateException(action + " answered null");
            }
        } catch (Call.Missing e) {
            reply = Reply.fail(Reply.BAD_REQUEST, "缺少参数：" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.fail(Reply.SERVER_ERROR, "桩服务器内部错误：" + e);
        }
        return finish(action, info.toString(), ciphered, reply);
    }

    private String finish(String action, String body, boolean ciphered, Reply reply) {
        server.log(new Received(path, action, body, reply.code()));
        JSONObject out = new JSONObject();
        try {
            out.put("ACTION_RETURN_CODE", reply.code());
            out.put("ACTION_RETURN_TIPS", reply.tips());
            if (reply.text() != null) {
                out.put("ACTION_INFO", reply.text());
            } else if (ciphered) {
                out.put("ACTION_INFO", Cipher.encode(reply.info().toString()));
            } else {
                out.put("ACTION_INFO", reply.info());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the reply of " + action, e);
        }
        return out.toString();
    }
}
