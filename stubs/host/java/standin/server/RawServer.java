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

/**
 * The dispatcher of one server path that does not speak the JSON envelope: the bank gateway
 * (raw XML in and out), the catalogue (POST with no body), the signature and photo uploads
 * (multipart). One {@link Handler} per path, set by the domain class that serves it; until then
 * the path answers HTTP 501 with a text saying so.
 */
public final class RawServer implements HttpHandler {

    /** Serves one raw request; runs with the state locked, like an {@link Op}. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** One raw request. */
    public static final class Request {
        private final String method;
        private final String path;
        private final String query;
        private final String contentType;
        private final byte[] body;
        private final State state;

        Request(String method, String path, String query, String contentType, byte[] body, State state) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
            this.state = state;
        }

        public String method() {
            return method;
        }

        public String path() {
            return path;
        }

        /** Raw query string or null. */
        public String query() {
            return query;
        }

        /** Content-Type header or null. */
        public String contentType() {
            return contentType;
        }

        public byte[] body() {
            return body.clone();
        }

        /** The body as UTF-8 text. */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public State state() {
            return state;
        }
    }

    /** One raw answer. */
    public static final class Response {
        private final int status;
        private final String contentType;
        private final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response xml(String xml) {
            return new Response(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public int status() {
            return status;
        }
    }

    private final String path;
    private final ServerStandIn server;
    private volatile Handler handler;

    RawServer(String path, ServerStandIn server) {
        this.path = path;
        this.server = server;
    }

    public String path() {
        return path;
    }

    /** Sets the handler of this path; a path has one. */
    public synchronized RawServer handler(Handler handler) {
        if (this.handler != null) {
            throw new IllegalStateException("a handler is already set on " + path);
        }
        this.handler = handler;
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String requested = exchange.getRequestURI().getPath();
            // a path ending in "/" serves everything under it
            if (!path.equals(requested) && !(path.endsWith("/") && requested.startsWith(path))) {
                ServerStandIn.send(exchange, 404, "text/plain; charset=UTF-8",
                        ("stand-in: no server at " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            State state = server.state();
            Request request = new Request(exchange.getRequestMethod(), requested, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    ServerStandIn.readAll(exchange.getRequestBody()), state);
            Handler current = handler;
            Response response;
            if (current == null) {
                response = Response.text(501, "stand-in: nothing serves " + path + " yet");
            } else {
                try {
                    synchronized (state) {
                        response = current.handle(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response = Response.text(500, "stand-in: " + path + " failed: " + e);
                }
            }
            server.log(new Received(path, requested, logged(request), String.valueOf(response.status)));
            ServerStandIn.send(exchange, response.status, response.contentType, response.body);
        } finally {
            exchange.close();
        }
    }

    /** The body as the log shows it: its text, or for an upload (multipart) each part's name and size. */
    private static String logged(Request request) {
        String type = request.contentType();
        if (type == null || !type.startsWith("multipart/")) {
            return request.text();
        }
        StringBuilder sb = new StringBuilder("multipart");
        for (Map.Entry<String, byte[]> part : MerchantCerts.multipart(request).entrySet()) {
            sb.append(' ').append(part.getKey()).append(" (").append(part.getValue().length).append(" bytes)");
        }
        return sb.toString();
    }
}
