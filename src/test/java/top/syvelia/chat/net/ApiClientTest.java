/*
 * Starts a local HTTP server on a free port that answers every request with the current status and
 * body fields, and points Storage.serverUrl at it. Each call sets the body, sends one request
 * through ApiClient.request, and waits up to ten seconds for the callback's result in a one-slot
 * queue. The tests thus read the envelope decisions one answer at a time.
 */
package top.syvelia.chat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import top.syvelia.chat.json.JsonObject;
import top.syvelia.chat.json.JsonValue;
import top.syvelia.chat.storage.Storage;

/** The envelope rules of ApiClient.request, against a server that answers each call with a set body. */
public class ApiClientTest {

    private HttpServer http;
    /**
     * volatile because the server's handler thread reads what the test thread writes.
     */
    private volatile String body;
    private volatile int status = 200;
    /**
     * Capacity one: a second callback before the poll would make add throw.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);

    @Before
    public void serve() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        http.start();
        Storage.serverUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        http.stop(0);
    }

    /** Returns {"ok", d, raw} or {"error", code, message}. */
    private Object[] call(String answer) throws Exception {
        body = answer;
        ApiClient.request("/v1/x?page=1", "GET", null, true, new ApiCallback() {
            public void onSuccess(JsonValue d, JsonObject raw) {
                results.add(new Object[] {"ok", d, raw});
            }

            public void onError(String code, String message) {
                results.add(new Object[] {"error", code, message});
            }
        });
        // Returns null if no callback arrives within ten seconds.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void successReadsShortThenLongKeysThenTheStatus() throws Exception {
        // Short keys are read first: s true wins over success false, and raw is the whole
        // envelope.
        Object[] r = call("{\"s\":true,\"d\":{\"x\":1},\"success\":false}");
        assertEquals(1, ((JsonValue) r[1]).asObject().getInt("x", 0));
        assertTrue(((JsonObject) r[2]).has("success"));
        r = call("{\"success\":true,\"data\":[5]}");
        assertEquals(5, ((JsonValue) r[1]).asArray().get(0).asInt(0));
        // An object with neither flag is handed on whole as success data.
        r = call("{\"x\":2}");
        assertEquals("ok", r[0]);
        assertEquals(2, ((JsonValue) r[1]).asObject().getInt("x", 0));
        // A top-level array is success data with no envelope object, so raw is null.
        r = call("[1,2]");
        assertEquals(2, ((JsonValue) r[1]).asArray().size());
        assertNull(r[2]);
    }

    @Test
    public void errorsReadTheErrorObjectInEitherStyle() throws Exception {
        Object[] r = call("{\"s\":false,\"er\":{\"c\":\"bad\",\"m\":\"Nope\"}}");
        assertEquals("bad/Nope", r[1] + "/" + r[2]);
        r = call("{\"success\":false,\"error\":{\"code\":\"e2\",\"message\":\"Long\"}}");
        assertEquals("e2/Long", r[1] + "/" + r[2]);
        // With no error object, the top-level message is used and the code defaults to error.
        r = call("{\"success\":false,\"message\":\"Top\"}");
        assertEquals("error/Top", r[1] + "/" + r[2]);
        r = call("{\"s\":false,\"er\":{}}");
        assertEquals("error/Request failed", r[1] + "/" + r[2]);
        // A bare JSON string is neither an envelope nor data.
        r = call("\"text\"");
        assertEquals("unknown_response", r[1]);
    }

    @Test
    public void unreadableBodiesAndNoConnectionAreReported() throws Exception {
        Object[] r = call("<html>oops</html>");
        // A body that fails to parse reports parse_error, with the HTTP status in the message.
        assertEquals("parse_error/Server response error (200)", r[1] + "/" + r[2]);
        status = 503;
        // With status 503, even a success envelope comes back as unknown_response.
        r = call("{\"s\":true}");
        assertEquals("unknown_response", r[1]);
        http.stop(0);
        r = call("{}");
        assertEquals("network_error", r[1]);
    }
}
