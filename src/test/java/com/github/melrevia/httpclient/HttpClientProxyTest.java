/*
 * Runs the blocking and async proxies against one JDK echo server started once for the class. The
 * server joins each request's method, raw query, body and X-Test header with "|". The tests split
 * that reply and compare the parts, looping over both proxies with the same checks. Other tests
 * cover gzip decoding, a 404, a failed connection, factory beans that reject missing or zero
 * settings, and an async proxy that returns 500 after its factory bean is destroyed. The async
 * factory bean held in a field is destroyed after all tests, before the server stops.
 */
package com.github.melrevia.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientProxyTest {

    /**
     * Holds '&', '=', space, '+' and '%', which URL and form encoding must escape, plus non-ASCII
     * text, so a match after one decode shows the proxy encoded each of them.
     */
    private static final String VALUE = "a&b=c d+e%f 中文";

    private static HttpServer server;
    private static String url;
    private static AsyncHttpClientProxyFactoryBean asyncFactoryBean;
    /**
     * Typed as the shared base class, so each test's loop calls the same methods on both proxies.
     */
    private static List<AbstractHttpClientProxy> proxies;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpClientProxyTest::echo);
        server.start();
        // No trailing slash, so paths such as "/gzip" can be appended directly.
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        HttpClientProxyFactoryBean factoryBean = new HttpClientProxyFactoryBean();
        factoryBean.setMaxPerRoute(4);
        factoryBean.setTimeoutMills(5000);
        asyncFactoryBean = newAsyncFactoryBean();
        // Only the async factory bean is kept in a field, so that stop() can destroy it.
        proxies = List.of(factoryBean.getObject(), asyncFactoryBean.getObject());
    }

    @AfterAll
    static void stop() throws Exception {
        asyncFactoryBean.destroy();
        server.stop(0);
    }

    private static AsyncHttpClientProxyFactoryBean newAsyncFactoryBean() {
        AsyncHttpClientProxyFactoryBean factoryBean = new AsyncHttpClientProxyFactoryBean();
        factoryBean.setMaxPerRoute(4);
        factoryBean.setTimeoutMills(5000);
        // Any positive count passes; the rejection test sets 0 on a fresh bean to make getObject
        // throw.
        factoryBean.setMaxConcurrencyCount(2);
        return factoryBean;
    }

    /**
     * Answers "method|raw query|body|X-Test header"; /gzip gzip-encodes it, /missing answers 404.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        // getRawQuery returns null when there is no query, and String.join writes it as "null".
        // For example, a GET without query, body or header echoes "GET|null||null".
        String reply = String.join("|", exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                exchange.getRequestHeaders().getFirst("X-Test"));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if ("/gzip".equals(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the gzip stream before toByteArray writes its trailer; read earlier, the
            // bytes would be an incomplete gzip stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            bytes = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // The length given is the byte count after any gzip step, which matches what is written
        // next.
        exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String[] echoed(HttpResult result) {
        assertEquals(200, result.getStatus());
        // The limit -1 keeps trailing empty strings, so indexes 0 to 3 hold the four parts,
        // provided no part contains "|".
        return result.getBody().split("\\|", -1);
    }

    @Test
    void requestsArriveAsSent() {
        Map<String, String> headers = Map.of("X-Test", "h1");
        for (AbstractHttpClientProxy proxy : proxies) {
            String[] get = echoed(proxy.get(url, Map.of("q", VALUE), headers));
            assertEquals("GET", get[0]);
            // The query is decoded once here; the server saw only the encoded form.
            assertEquals("q=" + VALUE, URLDecoder.decode(get[1], StandardCharsets.UTF_8));
            assertEquals("h1", get[3]);

            // A map passed to post arrives as a form body at index 2, not in the query.
            String[] form = echoed(proxy.post(url, Map.of("k", VALUE)));
            assertEquals("POST", form[0]);
            assertEquals("k=" + VALUE, URLDecoder.decode(form[2], StandardCharsets.UTF_8));

            // A string body is compared without decoding, so it must arrive byte for byte as sent.
            String[] body = echoed(proxy.post(url, "{\"k\":\"" + VALUE + "\"}", headers));
            assertEquals("{\"k\":\"" + VALUE + "\"}", body[2]);
            assertEquals("h1", body[3]);

            assertEquals("PUT", echoed(proxy.put(url, Map.of("x", "1"), headers))[0]);
            assertEquals("DELETE", echoed(proxy.delete(url, Map.of(), headers))[0]);
        }
    }

    @Test
    void gzipReplyIsDecoded() {
        for (AbstractHttpClientProxy proxy : proxies) {
            // Only the method is checked; reading it at all needs the proxy to have undone the
            // gzip encoding.
            assertEquals("GET", echoed(proxy.get(url + "/gzip", Map.of(), Map.of()))[0]);
        }
    }

    @Test
    void failuresGiveStatusAndBody() throws IOException {
        int closedPort;
        // The socket is bound and then closed to obtain a loopback port with no listener, so the
        // later request to it fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        for (AbstractHttpClientProxy proxy : proxies) {
            HttpResult missing = proxy.get(url + "/missing", Map.of(), Map.of());
            assertEquals(404, missing.getStatus());
            // A non-200 reply keeps its status, and its body stays null.
            assertNull(missing.getBody());

            HttpResult refused = proxy.get("http://127.0.0.1:" + closedPort, Map.of(), Map.of());
            assertEquals(500, refused.getStatus());
            // A connection failure is not thrown; it comes back as status 500 with a message in
            // the body.
            assertNotNull(refused.getBody());
        }
    }

    @Test
    void factoryBeansRejectUnsetSettings() {
        // A bean with nothing set throws on getObject.
        assertThrows(IllegalArgumentException.class, () -> new HttpClientProxyFactoryBean().getObject());
        AsyncHttpClientProxyFactoryBean async = newAsyncFactoryBean();
        async.setMaxConcurrencyCount(0);
        assertThrows(IllegalArgumentException.class, async::getObject);
    }

    @Test
    void asyncDestroyClosesTheClient() throws Exception {
        AsyncHttpClientProxyFactoryBean factoryBean = newAsyncFactoryBean();
        AsyncHttpClientProxy proxy = factoryBean.getObject();
        assertEquals(200, proxy.get(url, Map.of(), Map.of()).getStatus());
        factoryBean.destroy();
        // The same proxy object still answers, but only with 500 once its client is closed.
        assertEquals(500, proxy.get(url, Map.of(), Map.of()).getStatus());
    }
}
