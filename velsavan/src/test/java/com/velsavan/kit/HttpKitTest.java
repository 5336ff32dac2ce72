/*
 * Starts a JDK HttpServer on a free loopback port and calls HttpKit's get, post, getAsMap and
 * download against it. The tests check the echoed payloads and the null that a 404 answer gives.
 */
package com.velsavan.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpKitTest {
    private static HttpServer server;
    private static String base;

    /** /echo answers the query or the body it is sent; every other path is 404. */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean echo = exchange.getRequestURI().getPath().equals("/echo");
            String query = exchange.getRequestURI().getQuery();
            // A POST echoes its body. Any other method gets the query wrapped in a small JSON
            // object, so a request with no query echoes the text null.
            byte[] body = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestBody().readAllBytes()
                    : ("{\"query\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8);
            // The status depends only on the path, so /missing still sends a body, but with status
            // 404.
            exchange.sendResponseHeaders(echo ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getPostAndDownload() throws Exception {
        // Map parameters are appended after the query already in the URL.
        assertEquals("{\"query\":\"a=1&b=2\"}", HttpKit.get(base + "/echo?a=1", Map.of("b", 2)));
        // A space in a parameter value is form-encoded as a plus sign.
        assertEquals("{\"query\":\"q=a+b\"}", HttpKit.get(base + "/echo", Map.of("q", "a b")));
        // Stripping braces, quotes, q and colon leaves x, so the posted map arrives as a JSON body
        // whatever its spacing.
        assertEquals("x", HttpKit.post(base + "/echo", Map.of("q", "x")).replaceAll("[{}\"q:]", ""));
        assertEquals("a=1", HttpKit.getAsMap(base + "/echo?a=1").get("query"));
        try (InputStream in = HttpKit.download(base + "/echo?file")) {
            assertEquals("{\"query\":\"file\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A non-200 answer makes both get and download return null.
        assertNull(HttpKit.get(base + "/missing"));
        assertNull(HttpKit.download(base + "/missing"));
    }
}
