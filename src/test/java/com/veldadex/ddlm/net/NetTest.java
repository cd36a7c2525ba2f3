/*
 * Robolectric tests of HttpManager, HttpUtils and Https. They run against a JDK HttpServer on a
 * free port that echoes "METHOD uri body". Callbacks append to the shared events list, so each
 * test compares one ordered string. The /slow path blocks on the release latch, which lets a test
 * cancel a request while the server is still holding its answer.
 */
package com.veldadex.ddlm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();

    /** Answers "METHOD uri body"; /slow waits for release first. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base. Backlog 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The \A delimiter makes the whole body one token. An empty body has no token, so the
            // echo ends in "", as in "GET /get?a=1%20%26 " with its trailing space.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + (body.hasNext() ? body.next() : "")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Counting down before stopping releases any handler still waiting on /slow, so stop(0)
        // does not leave it blocked.
        release.countDown();
        server.stop(0);
    }

    /**
     * The socket closes on return, so the URL points at a port that nothing listens on, which
     * makes a connection fail.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Waits up to 250 × 20 ms, about 5 seconds, idling the main looper each time so callbacks
     * posted there can run. It stops as soon as count events are recorded.
     */
    private void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 250 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HttpManager.Callback managerCallback() {
        return new HttpManager.Callback() {
            @Override
            public void onCancel(String result) {
                events.add("cancel");
            }

            @Override
            public void onError(String message) {
                events.add("error");
            }

            @Override
            public void onSuccess(String result) {
                // The suffix " on main" shows that the success callback ran on the main looper's
                // thread.
                events.add(result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
        };
    }

    private HttpUtils.Callback utilsCallback(final ByteArrayOutputStream chunks) {
        return new HttpUtils.Callback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onUpdate(byte[] bytes, long readLength) {
                // Only the first readLength bytes of each buffer are valid, so the chunks add up
                // to exactly the response body.
                chunks.write(bytes, 0, (int) readLength);
            }

            @Override
            public void onSuccess(String result) {
                events.add(result);
            }

            @Override
            public void onFailure(String message) {
                events.add("failure");
            }

            @Override
            public void onRetry(int retryCount) {
                events.add("retry " + retryCount);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
    }

    /**
     * The request runs on its own thread and is joined. The main looper is then idled so callbacks
     * posted to it are delivered before the assertions.
     */
    private void run(HttpUtils request) throws InterruptedException {
        request.start();
        request.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void httpManagerPostsParamPairsAndAnswersOnMain() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("a", 1);
        params.put("b", "x&y z");
        // The map is sent form-encoded as a=1&b=x%26y%20z. The ampersand becomes %26 and the space
        // becomes %20 rather than "+".
        new HttpManager(HttpManager.Method.POST, params, base + "/post", managerCallback());
        idleUntil(1);
        // 3000 copies of "中" are 9000 bytes in UTF-8. The echo has to return the string unchanged.
        String text = new String(new char[3000]).replace("\0", "中");
        new HttpManager(HttpManager.Method.POST, text, base + "/post", managerCallback());
        idleUntil(2);
        assertEquals("[POST /post a=1&b=x%26y%20z on main, POST /post " + text + " on main]", events.toString());
    }

    @Test
    public void httpManagerReportsErrorAndCancel() throws Exception {
        // Connecting to the closed port produces onError. A null string parameter sends no body.
        new HttpManager(HttpManager.Method.GET, (String) null, closedPortUrl(), managerCallback());
        idleUntil(1);
        // cancelNet is called while /slow is still waiting. The latch is released only afterwards,
        // and the expected event is cancel, not the server's answer.
        new HttpManager(HttpManager.Method.GET, (String) null, base + "/slow", managerCallback()).cancelNet();
        release.countDown();
        idleUntil(2);
        assertEquals("[error, cancel]", events.toString());
    }

    @Test
    public void httpUtilsGetPutsParamsInTheUrl() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("a", "1 &");
        // A GET puts the params in the query. When the URL already has "?x=0", they are joined
        // with "&".
        run(new HttpUtils.Builder(base + "/get").setMethod(HttpUtils.Method.GET).setParamMap(params)
                .setCallback(utilsCallback(new ByteArrayOutputStream())).build());
        run(new HttpUtils.Builder(base + "/get?x=0").setMethod(HttpUtils.Method.GET).setParamMap(params)
                .setCallback(utilsCallback(new ByteArrayOutputStream())).build());
        assertEquals("[start, GET /get?a=1%20%26 , start, GET /get?x=0&a=1%20%26 ]", events.toString());
    }

    @Test
    public void httpUtilsPostsBodyAndReportsChunks() throws Exception {
        StringBuilder body = new StringBuilder("p=");
        for (int i = 0; i < 3000; i++) {
            body.append("中");
        }
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // No method is set, and the echo shows that the request goes out as POST. The callback's
        // chunks add up to the same text that onSuccess receives.
        run(new HttpUtils.Builder(base + "/post").setParamString(body.toString()).setCharset(Charset.forName("UTF-8"))
                .setCallback(utilsCallback(chunks)).build());
        assertEquals("[start, POST /post " + body + "]", events.toString());
        assertEquals("POST /post " + body, chunks.toString("UTF-8"));
    }

    @Test
    public void httpUtilsRetriesThenFailsAndCancelStopsAll() throws Exception {
        // With setRetryTimes(2), a refused connection gives start, retry 1, retry 2 and then
        // failure.
        run(new HttpUtils.Builder(closedPortUrl()).setRetryTimes(2)
                .setCallback(utilsCallback(new ByteArrayOutputStream())).build());
        HttpUtils cancelled = new HttpUtils.Builder(base + "/post")
                .setCallback(utilsCallback(new ByteArrayOutputStream())).build();
        // Cancelling before the request runs gives only "cancel", with no "start".
        cancelled.setCancel(true);
        run(cancelled);
        assertEquals("[start, retry 1, retry 2, failure, cancel]", events.toString());
    }

    @Test
    public void httpsInstallsItsVerifierOnlyForHttps() {
        // The default hostname verifier is static state shared by the whole JVM. It is saved here
        // and restored in finally so later tests see the original.
        HostnameVerifier system = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            Https.setHttpsBeforeRequest(base);
            assertSame(system, HttpsURLConnection.getDefaultHostnameVerifier());
            Https.setHttpsBeforeRequest("https://localhost/");
            assertNotSame(system, HttpsURLConnection.getDefaultHostnameVerifier());
            // The installed verifier's class name starts with Https's own name, so it is one of
            // that class's nested or anonymous classes.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith(Https.class.getName()));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(system);
        }
    }
}
