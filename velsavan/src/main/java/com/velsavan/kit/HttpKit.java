/*
 * Blocking HTTP helpers on the JDK HttpClient. Every get and post funnels into sendRequest, which
 * builds either a GET with an encoded query string or a POST with a JSON body. It returns the body
 * only for status 200, so errors and other statuses both come back as null. The typed overloads
 * parse non-empty bodies through JsonKit, and download skips string decoding and hands back the
 * raw body stream.
 */
package com.velsavan.kit;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 协议相关的快捷工具
 */
public class HttpKit {

    private static final Logger logger = LoggerFactory.getLogger(HttpKit.class);

    public static String get(String url) {
        return sendRequest(url, null, false);
    }

    public static <T> T get(String url, Class<T> classOfT) {
        String data = sendRequest(url, null, false);
        // An empty or null body yields null without calling the parser.
        if (Strings.isNullOrEmpty(data)) {
            return null;
        }
        return JsonKit.parse(data, classOfT);
    }

    public static String get(String url, Map<String, Object> data) {
        return sendRequest(url, data, false);
    }

    public static <T> T get(String url, Map<String, Object> data, Class<T> classOfT) {
        String body = sendRequest(url, data, false);
        if (Strings.isNullOrEmpty(body)) {
            return null;
        }
        return JsonKit.parse(body, classOfT);
    }

    public static String post(String url, Map<String, Object> data) {
        return sendRequest(url, data, true);
    }

    public static <T> T post(String url, Map<String, Object> data, Class<T> classOfT) {
        String body = sendRequest(url, data, true);
        if (Strings.isNullOrEmpty(body)) {
            return null;
        }
        return JsonKit.parse(body, classOfT);
    }

    public static Map<String, Object> getAsMap(String url) {
        // sendRequest's null for a failure is passed straight on to parseAsMap.
        return JsonKit.parseAsMap(sendRequest(url, null, false));
    }

    public static Map<String, Object> getAsMap(String url, Map<String, Object> data) {
        return JsonKit.parseAsMap(sendRequest(url, data, false));
    }

    public static Map<String, Object> postAsMap(String url, Map<String, Object> data) {
        return JsonKit.parseAsMap(sendRequest(url, data, true));
    }

    public static InputStream download(String url) {
        // A fresh client is made per call, as in sendRequest; nothing is shared between requests.
        HttpClient client = HttpClient.newHttpClient();
        URI uri = URI.create(url);
        HttpRequest request = HttpRequest.newBuilder().uri(uri).build();
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());//说明：这里直接获取响应字节输入流
            // Any status other than 200, even another 2xx, closes the stream and returns null.
            if (response.statusCode() != 200) {
                response.body().close();
                return null;
            }
            // The stream is still open; the caller owns it and must close it.
            return response.body();
        } catch (IOException | InterruptedException e) {
            // IO errors and interrupts are printed and end in the null below.
            e.printStackTrace();
        }
        return null;
    }

    private static String sendRequest(String url, Map<String, Object> data, boolean isPost) {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request;
        if (isPost) {
            // The map is serialized by JsonKit.stringify and sent as application/json.
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JsonKit.stringify(data)))
                    .build();
        } else {
            // Query pairs are appended in map iteration order, each value's toString URL-encoded.
            // Example: url /list?x=1 with {y=2} becomes /list?x=1&y=2.
            if (data != null) {
                List<String> params = new ArrayList<>();
                for (String key : data.keySet()) {
                    // Keys are appended unencoded and only values go through URLEncoder, so a
                    // space in a value becomes +.
                    params.add(key + "=" + URLEncoder.encode(String.valueOf(data.get(key)), StandardCharsets.UTF_8));
                }
                if (url.contains("?")) {
                    url += "&" + String.join("&", params);
                } else {
                    url += "?" + String.join("&", params);
                }
            }
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .build();
        }
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success.
            if (response.statusCode() != 200) {
                return null;
            }
            return response.body();
        } catch (IOException | InterruptedException e) {
            // Interrupts and IO failures are logged and reported as null, just like a bad status.
            logger.error("请求异常", e);
            return null;
        }
    }

}
