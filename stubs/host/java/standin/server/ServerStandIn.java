/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP server on 127.0.0.1 standing in for every server the app calls, each under its
 * original path (the app's AppData URLs are pointed at {@link #baseUrl()} + that path):
 * <pre>
 *   ServerStandIn server = ServerStandIn.start(0);   // 0 = a free port
 *   AppData.appURL = server.url(ServerStandIn.APP);
 *   …
 *   server.state().operator("13800000001").lastDevice();
 *   server.actions();                                // ACTION_NAMEs received, in order
 *   server.stop();
 * </pre>
 * Ops live in one class per domain (Accounts, Devices, …), each with a static
 * {@code install(ServerStandIn)} that registers its ops on {@link #json(String)} or its handler
 * on {@link #raw(String)}; the constructor calls every install.
 */
public final class ServerStandIn {

    /** appURL: the main JSON server (login, devices, orders, card transactions, records …) */
    public static final String APP = "/mposmall/commonServer";
    /** MPIURL (…?sp=null): FIND_ORDER, VALID_PAY, LOCK_USER, TRADE_STATE */
    public static final String MPI = "/mpi/terminalServer";
    /** BusinessURL (…?sp=null) and sdpUrl: the payment server (JsonUtilHzf, APP_ID "999") */
    public static final String PAYMENT = "/mall/paymentServer";
    /** UPayURL: the bank gateway, raw XML */
    public static final String BANK = "/Gateway/MobilePayment";
    /** sdpOnLine: the catalogue (POST with no body) */
    public static final String CATALOGUE = "/sdp/onlineSDP";
    /** appSignUrl: signature upload */
    public static final String SIGN_UPLOAD = "/mposmall/imageServer";
    /** appUndoUrl: signature upload of an undo */
    public static final String UNDO_SIGN_UPLOAD = "/mposmall/cancelImageServer";
    /** CERTIF_URL: the cert (real-name) server, JSON envelope */
    public static final String CERT = "/hqy/fastAutoMerServer";
    /** CERTIF_UP_SING_URL: cert uploads (signature, ID photos), multipart */
    public static final String CERT_UPLOAD = "/hqy/realNameAuthServlet";
    /** Files the catalogue points at (its icons, other apps' packages): this path and everything under it */
    public static final String FILES = "/sdp/res/";

    private static final String HOST = "127.0.0.1";

    private final State state;
    private final Map<String, JsonServer> jsonServers = new LinkedHashMap<String, JsonServer>();
    private final Map<String, RawServer> rawServers = new LinkedHashMap<String, RawServer>();
    private final List<Received> log = new ArrayList<Received>();
    private HttpServer http;
    private int port;
    private ExecutorService executor;

    private ServerStandIn(State state) {
        this.state = state;
        for (String path : new String[] { APP, MPI, PAYMENT, CERT }) {
            jsonServers.put(path, new JsonServer(path, this));
        }
        for (String path : new String[] { BANK, CATALOGUE, SIGN_UPLOAD, UNDO_SIGN_UPLOAD, CERT_UPLOAD, FILES }) {
            rawServers.put(path, new RawServer(path, this));
        }
        // One line per domain class.
        Accounts.install(this);
        Devices.install(this);
        Orders.install(this);
        Payments.install(this);
        Terminals.install(this);
        Bank.install(this);
        MerchantCerts.install(this);
        Passwords.install(this);
        DeviceOrders.install(this);
        Records.install(this);
        ThirdPartyOrders.install(this);
        Catalogue.install(this);
        Mall.install(this);
    }

    /** Starts on 127.0.0.1:{@code port} (0 = a free port) with a fresh state from the seed file. */
    public static ServerStandIn start(int port) throws IOException {
        return start(port, State.seeded());
    }

    /** Starts on 127.0.0.1:{@code port} (0 = a free port) with the given state. */
    public static ServerStandIn start(int port, State state) throws IOException {
        ServerStandIn server = new ServerStandIn(state);
        final AtomicInteger count = new AtomicInteger();
        server.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "server-stand-in-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        for (JsonServer json : jsonServers.values()) {
            http.createContext(json.path(), json);
        }
        for (RawServer raw : rawServers.values()) {
            http.createContext(raw.path(), raw);
        }
        http.setExecutor(executor);
        http.start();
        this.port = http.getAddress().getPort();
    }

    /** The network goes down: stops listening, so the app's connections are refused; the state stays. */
    public synchronized void down() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The network is back: listens again on the same port. */
    public synchronized void up() throws IOException {
        if (http == null) {
            listen(port);
        }
    }

    /** Stops the server at once; the state stays readable. */
    public void stop() {
        down();
        executor.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://" + HOST + ":" + port();
    }

    /** baseUrl() + path, e.g. url(APP). */
    public String url(String path) {
        return baseUrl() + path;
    }

    public State state() {
        return state;
    }

    /** The dispatcher of a JSON server path (APP, MPI, PAYMENT, CERT). */
    public JsonServer json(String path) {
        JsonServer json = jsonServers.get(path);
        if (json == null) {
            throw new IllegalArgumentException("no JSON server at " + path);
        }
        return json;
    }

    /** The dispatcher of a raw path (BANK, CATALOGUE, SIGN_UPLOAD, UNDO_SIGN_UPLOAD, CERT_UPLOAD). */
    public RawServer raw(String path) {
        RawServer raw = rawServers.get(path);
        if (raw == null) {
            throw new IllegalArgumentException("no raw server at " + path);
        }
        return raw;
    }

    /** Every request received so far, in order. */
    public List<Received> requests() {
        synchronized (log) {
            return Collections.unmodifiableList(new ArrayList<Received>(log));
        }
    }

    /** The ACTION_NAMEs received so far in order (the path for raw requests). */
    public List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Received received : requests()) {
            actions.add(received.action());
        }
        return actions;
    }

    /** Forgets the requests received so far. */
    public void clearRequests() {
        synchronized (log) {
            log.clear();
        }
    }

    void log(Received received) {
        synchronized (log) {
            log.add(received);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the stand-in on the port given as first argument (default 0) and prints the base URL. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final ServerStandIn server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        System.out.flush();
        // Runs until the process is stopped.
        new CountDownLatch(1).await();
    }
}
