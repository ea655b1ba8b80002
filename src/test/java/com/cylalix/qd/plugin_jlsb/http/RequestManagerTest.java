/*
 * Checks RequestManager's post and postLS against a real HTTP server, a JDK HttpServer on the
 * loopback interface that each test starts fresh. Each test posts with a Result listener, then
 * polls it with await, which sleeps and runs the main looper's queued tasks until a callback has
 * set a status. The /json handler appends every request body to received, so a test can check what
 * was sent, even after a cancel. The replies cover a JSON object, an empty body, a text body, and
 * a port where nothing listens.
 */
package com.cylalix.qd.plugin_jlsb.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylalix.qd.net.LoadControler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Every screen's requests go through RequestManager over ResourceLoader. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /**
     * Created in startServer and stopped in stopServer, so each test gets its own port and
     * handlers.
     */
    private HttpServer server;
    private String base;

    /**
     * Filled by the /json handler on the server's thread and read by the test thread after await.
     * JUnit makes a new instance for each test, so it starts empty every time.
     */
    private final StringBuilder received = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base. Backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", ex -> {
            received.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{\"ACTION_RETURN_CODE\":\"000000\",\"ACTION_INFO\":{\"ORDER_ID\":\"42\"}}");
        });
        server.createContext("/empty", ex -> reply(ex, ""));
        server.createContext("/xml", ex -> reply(ex, "<responseCode>00</responseCode>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // For HttpExchange a length of 0 means a chunked reply of any size, while -1 means no
        // body. The empty reply therefore passes -1, and an N-byte reply sends Content-Length N.
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        // Closing the body stream completes the exchange.
        out.close();
    }

    @After
    public void stopServer() {
        // Delay 0 closes the listener at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Keeps the last callback. status stays null until one arrives. info holds a JSONObject from
     * onRequested or a String from onStrRequested. requestId starts at -100, so a missing callback
     * cannot pass for id 0 or 2.
     */
    private static class Result implements OnRequestListener {
        Integer status;
        Object info;
        int requestId = -100;

        public void onStart() {
        }

        public void onRequested(int status, JSONObject info, int requestId) {
            this.status = status;
            this.info = info;
            this.requestId = requestId;
        }

        public void onStrRequested(int status, String info, int requestId) {
            this.status = status;
            this.info = info;
            this.requestId = requestId;
        }
    }

    private static void await(Result r, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Returns without failing when time runs out; the callers' asserts then see a null status.
        // Idling the main looper runs the tasks queued on it, which Robolectric's paused looper
        // does not run by itself.
        while (r.status == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RequestManager manager() {
        return RequestManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void jsonReplyReachesOnRequestedWithRequestId() throws Exception {
        Result r = new Result();
        manager().post(base + "/json", "{\"ACTION_NAME\":\"LOGININ\"}", RequestManager.LOAD_NO_CACHE, r, 2);
        await(r, 5000);
        assertEquals(Integer.valueOf(OnRequestListener.STATUS_OK), r.status);
        assertEquals(2, r.requestId);
        assertEquals("42", ((JSONObject) r.info).getJSONObject("ACTION_INFO").getString("ORDER_ID"));
        assertEquals("{\"ACTION_NAME\":\"LOGININ\"}", received.toString());
    }

    @Test
    public void nothingListeningGives900002AndEmptyBodyGives900001() throws Exception {
        // Binding port 0 and closing it again leaves a port that was free a moment ago, so the
        // post below finds nothing listening there.
        ServerSocket s = new ServerSocket(0);
        int freePort = s.getLocalPort();
        s.close();
        Result down = new Result();
        manager().post("http://127.0.0.1:" + freePort + "/x", "{}", RequestManager.LOAD_NO_CACHE, down, 0, 2000);
        await(down, 5000);
        assertEquals(Integer.valueOf(OnRequestListener.STATUS_ERR), down.status);
        // Failures also come through onRequested, with STATUS_ERR and a JSONObject that carries
        // the code.
        assertEquals("900002", ((JSONObject) down.info).getString("ACTION_RETURN_CODE"));

        Result empty = new Result();
        manager().post(base + "/empty", "{}", RequestManager.LOAD_NO_CACHE, empty, 0);
        await(empty, 5000);
        assertEquals(Integer.valueOf(OnRequestListener.STATUS_ERR), empty.status);
        assertEquals("900001", ((JSONObject) empty.info).getString("ACTION_RETURN_CODE"));
    }

    @Test
    public void postLSHandsTheTextToOnStrRequested() throws Exception {
        Result r = new Result();
        manager().postLS(base + "/xml", "<trans/>", RequestManager.LOAD_NO_CACHE, r, 0);
        await(r, 5000);
        assertEquals(Integer.valueOf(OnRequestListener.STATUS_OK), r.status);
        // The text reply arrives unchanged, as a String, through onStrRequested.
        assertEquals("<responseCode>00</responseCode>", r.info);
    }

    @Test
    public void cancelStopsTheCallback() throws Exception {
        Result r = new Result();
        LoadControler lc = manager().post(base + "/json", "{}", RequestManager.LOAD_NO_CACHE, r, 0);
        // The request is cancelled right after post, yet its body still reaches the server
        // (checked below). Only the listener is kept from hearing a result within the 1 s wait.
        lc.cancel();
        await(r, 1000);
        assertNull(r.status);
        assertEquals("{}", received.toString());
    }
}
