package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.OnValueReceivedListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend named by the manifest's meta-data, played by a server on this machine's port.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private HttpServer server;
    /**
     * Holds at most ten unread requests; add() throws IllegalStateException once ten are waiting,
     * so the handler would then fail before it answers.
     */
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(10);

    @Before
    public void startBackend() throws Exception {
        // The port is fixed, so stopBackend must release it before the next test's startBackend
        // binds it again; a backlog of 0 asks HttpServer for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18231), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token; an empty body yields no token, hence the "" fallback.
                Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                String body = in.hasNext() ? in.next() : "";
                // Entries look like "GET /js/ads.js?v=3 " for an empty body; the trailing space is
                // part of the prefix that next() strips.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                // Every path gets this same answer, and aScriptIsFetchedHandedOnAndStored expects
                // exactly this text back.
                byte[] answer = "window.ads = 2;".getBytes("UTF-8");
                // The declared length equals the byte count, so the body is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopBackend() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * The next request that starts so (the integrations' own requests at start are passed over).
     */
    private String next(String start) throws InterruptedException {
        // Each poll waits up to 10 s, so null comes back only after 10 s with no request;
        // non-matching requests are taken off the queue and lost.
        for (String request; (request = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (request.startsWith(start)) {
                // With start "POST /events " and entry "POST /events {...}", this returns the JSON
                // body "{...}".
                return request.substring(start.length());
            }
        }
        return null;
    }

    @Test
    public void anIntegrationsErrorIsPostedToTheBackend() throws Exception {
        IntegrationUtils.sendErrorForIntegration("TestAds", "no ad view", "NotFound", new IllegalStateException());
        JSONObject data = null;
        // Keeps reading event bodies until one has integration "TestAds"; if none comes in time,
        // data stays null and the first getString below fails the test.
        for (String body; data == null && (body = next("POST /events ")) != null; ) {
            JSONObject event = new JSONObject(body);
            if ("TestAds".equals(event.getJSONObject("data").optString(LocalEventConsts.EVENT_KEY_INTEGRATION))) {
                assertEquals(LocalEventConsts.EVENT_ERROR, event.getString("event"));
                data = event.getJSONObject("data");
            }
        }
        assertEquals("NotFound", data.getString(LocalEventConsts.EVENT_KEY_ERROR));
        assertEquals("no ad view", data.getString(LocalEventConsts.EVENT_KEY_MESSAGE));
    }

    @Test
    public void aScriptIsFetchedHandedOnAndStored() throws Exception {
        final String[] received = new String[1];
        OnValueReceivedListener listener = new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String script, String value) {
                received[0] = value;
            }
        };
        // Nothing is stored before the first call, so it returns null and starts a fetch whose
        // request must carry an empty body.
        assertNull(IntegrationUtils.getWebViewJs("ads.js", "3", listener));
        assertEquals("", next("GET /js/ads.js?v=3 "));
        // Up to 100 rounds of 50 ms, about 5 s in all; idling the main looper each round lets the
        // listener call posted there run.
        for (int i = 0; i < 100 && received[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("window.ads = 2;", received[0]);
        // The second call returns the stored script at once instead of null.
        assertEquals("window.ads = 2;", IntegrationUtils.getWebViewJs("ads.js", "3", listener));
    }
}
