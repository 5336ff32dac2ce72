/*
 * Covers file storage three ways: multipart uploads through the pair endpoint, UploadKit reads,
 * writes and image downloads, and the OSS client. The object store server is started on a free
 * port before any test and stopped after all of them. Public files go under /f01/ and private ones
 * under /f02/.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.UploadKit;
import com.velsavan.storage.oss.OssFileStorage;
import com.velsavan.stubs.ObjectStoreStandIn;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StorageTest {
    private static ObjectStoreStandIn store;
    private static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
        // Port 0 lets the system pick a free port, and endpoint is built from the port actually
        // bound.
        store = new ObjectStoreStandIn(0);
        endpoint = "http://127.0.0.1:" + store.getPort();
    }

    @AfterAll
    static void stop() {
        store.stop();
    }

    private static JsonObject upload(String token, String content, boolean isPublic) throws Exception {
        // The nanoTime suffix makes the boundary differ on each call, so it does not clash with
        // the file content.
        String boundary = "----velsavan" + System.nanoTime();
        // The "public" form part is added only when isPublic is true; leaving it out stores the
        // file as private.
        String body = (isPublic ? "--" + boundary + "\r\nContent-Disposition: form-data; name=\"public\"\r\n\r\npublic\r\n" : "")
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(DemoServer.base + "/api/zen/pair"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Token", token);
        }
        return JsonKit.parse(DemoServer.send(request));
    }

    @Test
    void uploadIsStoredAndServedBack() throws Exception {
        String url = upload(DemoServer.admin(), "hello upload", true).getAsJsonObject("data").get("url").getAsString();
        assertTrue(url.startsWith("/f01/") && url.endsWith(".txt"), url);
        assertEquals("hello upload", DemoServer.get(url));
        // without the public field the file is stored private
        url = upload(DemoServer.admin(), "private upload", false).getAsJsonObject("data").get("url").getAsString();
        // A private file is read straight from disk under the base directory, because the test
        // does not fetch it over HTTP.
        assertEquals("private upload", Files.readString(Path.of(AppConfig.getBaseDir(), url)));
        assertTrue(url.startsWith("/f02/"), url);
        assertFalse(upload(null, "anonymous", true).get("success").getAsBoolean());
    }

    @Test
    void uploadKitWritesReadsRemovesAndFetchesImages() throws Exception {
        UploadKit.put("/f01/docs/a.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", UploadKit.get("/f01/docs/a.json"));
        UploadKit.remove("/f01/docs/a.json");
        assertNull(UploadKit.get("/f01/docs/a.json"));
        // Seeds the object store with an SVG at /img/logo.svg so that UploadKit.image has
        // something to download.
        DemoServer.send(HttpRequest.newBuilder(URI.create(endpoint + "/img/logo.svg")).PUT(HttpRequest.BodyPublishers.ofString("<svg/>")));
        // image returns the target path it was given and writes the downloaded bytes under the
        // base directory.
        assertEquals("/f01/im/logo.svg", UploadKit.image(endpoint + "/img/logo.svg", "/f01/im/logo.svg"));
        assertEquals("<svg/>", Files.readString(Path.of(AppConfig.getBaseDir(), "f01/im/logo.svg")));
        // a download that fails gives back the folder and stores nothing
        assertEquals("/f01/im/none.png", UploadKit.image(endpoint + "/img/none.png", "/f01/im/none.png"));
        assertFalse(Files.exists(Path.of(AppConfig.getBaseDir(), "f01/im/none.png")));
    }

    @Test
    void ossClientRunsAgainstTheObjectStore() throws Exception {
        AppConfig.putSetting("bucketAK", "ak");
        AppConfig.putSetting("bucketSK", "sk");
        AppConfig.putSetting("bucketEndpoint", endpoint);
        AppConfig.putSetting("bucketPublic", "pub");
        AppConfig.putSetting("bucketPrivate", "priv");
        // The OSS settings are put before the storage is created. storageDomain is endpoint plus
        // /pub, so a public upload of /f01/o/a.txt returns endpoint + "/pub/f01/o/a.txt".
        AppConfig.putSetting("storageDomain", endpoint + "/pub");
        OssFileStorage oss = new OssFileStorage();
        String url = oss.upload(new ByteArrayInputStream("object".getBytes(StandardCharsets.UTF_8)), "/f01/o/a.txt", "text/plain", true);
        assertEquals(endpoint + "/pub/f01/o/a.txt", url);
        assertEquals("object", DemoServer.send(HttpRequest.newBuilder(URI.create(url))));
        oss.writeText("/f01/o/b.json", "{\"b\":2}", "application/json");
        assertEquals("{\"b\":2}", oss.read("/f01/o/b.json"));
        oss.delete("/f01/o/b.json");
        assertNull(oss.read("/f01/o/b.json"));
        url = oss.upload(new ByteArrayInputStream("secret".getBytes(StandardCharsets.UTF_8)), "/f02/o/c.txt", null, false);
        // The URL returned for a private upload, here with a null content type, still reads the
        // object back through the store.
        assertEquals("secret", DemoServer.send(HttpRequest.newBuilder(URI.create(url))));
        oss.delete("/f02/o/c.txt");
        // Once the object is deleted, a read from the private bucket's path gets the store's
        // NoSuchKey error body.
        assertTrue(DemoServer.send(HttpRequest.newBuilder(URI.create(endpoint + "/priv/f02/o/c.txt"))).contains("NoSuchKey"));
    }
}
