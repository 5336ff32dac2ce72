/*
 * Any bucket name in the path is accepted and objects simply appear under it, unlike OSS, which
 * answers NoSuchBucket for a bucket that does not exist. Objects are kept only in this instance's
 * map and are lost when it stops or the process ends, while the real store keeps them.
 */
package com.velsavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OSS object store, which cannot be reached from these machines: an HTTP server
 * on 127.0.0.1 that keeps objects in memory and answers the object calls that an OSS client makes
 * against an IP endpoint (path style, /bucket/key): PUT stores an object, GET and HEAD read it,
 * DELETE removes it. Signatures are not checked.
 */
public class ObjectStoreStandIn {
    private record StoredObject(byte[] data, String contentType, String etag, String lastModified) {
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ObjectStoreStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/bucket//f01/a.jpg" and "/bucket/f01/a.jpg" name one object, as keys that start with "/"
        // are addressed both ways
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        switch (exchange.getRequestMethod()) {
            case "PUT" -> {
                byte[] data = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                StoredObject object = new StoredObject(data, type == null ? "application/octet-stream" : type, etag(data),
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                objects.put(path, object);
                exchange.getResponseHeaders().set("ETag", object.etag());
                exchange.sendResponseHeaders(200, -1);
            }
            case "GET", "HEAD" -> {
                StoredObject object = objects.get(path);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", object.contentType());
                exchange.getResponseHeaders().set("ETag", object.etag());
                exchange.getResponseHeaders().set("Last-Modified", object.lastModified());
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : object.data().length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(object.data());
                    }
                }
            }
            case "DELETE" -> {
                objects.remove(path);
                exchange.sendResponseHeaders(204, -1);
            }
            default -> error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
        exchange.close();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        new ObjectStoreStandIn(port);
        System.out.println("Object store stand-in at http://127.0.0.1:" + port);
    }
}
