/*
 * Checks what the Enhance build step leaves in the compiled classes. The generated methods must
 * exist, and the app must answer under both the annotation names and the class names with the same
 * checks and hooks. A second test runs ControllerEnhancer over the test classes, inspects the
 * class file it writes and then deletes it.
 */
package com.example.demo;

import static com.example.demo.DemoServer.message;
import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.enums.ZenException;
import com.velsavan.processor.ControllerEnhancer;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javassist.bytecode.ClassFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

/**
 * The example's controllers as the build leaves them: served through the generated $excute, and
 * registered by the generated scanController() under their class names too.
 */
class EnhanceTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void generatedDispatchChecksAndRuns() throws Exception {
        // $excute takes a String, a ZenData and smart-http's request and response;
        // getDeclaredMethod throws if the class lacks it.
        Class<?>[] excute = {String.class, ZenData.class, HttpRequest.class, HttpResponse.class};
        AdminController.class.getDeclaredMethod("$excute", excute);
        BookController.class.getDeclaredMethod("$excute", excute);
        Application.class.getDeclaredMethod("scanController");

        // Under the class name the same GET-only check applies, so a POST is refused with
        // METHOD_ERROR.
        assertEquals(ZenException.METHOD_ERROR.getMessage(), message(post("/api/AdminController/report", "{}", DemoServer.admin())));
        assertTrue(DemoServer.getJson("/api/admin/report", DemoServer.admin()).get("success").getAsBoolean());
        // book is anonymous, so greet works without a token under either name, with the hook
        // around it each time.
        JsonObject greeted = post("/api/BookController/greet", "{\"name\":\"Ann\"}", null);
        assertEquals("hello Ann", message(greeted));
        assertTrue(greeted.getAsJsonObject("data").get("hooked").getAsBoolean());
        assertEquals("nobody is not greeted", message(post("/api/book/greet", "{\"name\":\"nobody\"}", null)));
    }

    @Test
    void controllerWithBareAccessRoleIsEnhanced() throws Exception {
        // Output lands in the main classes tree, so the file and its package directory are removed
        // in the finally block.
        Path written = Path.of("target/classes/com/example/bare");
        try {
            // Reads BareController from target/test-classes and writes the enhanced class under
            // target/classes, as the path checked below shows.
            ControllerEnhancer.start("com.example.bare", "target/test-classes", null, false);
            try (DataInputStream in = new DataInputStream(Files.newInputStream(written.resolve("BareController.class")))) {
                // Javassist's ClassFile parses the written bytes; getMethod returns null when
                // $excute is absent.
                assertNotNull(new ClassFile(in).getMethod("$excute"));
            }
        } finally {
            // The file goes first because deleteIfExists fails on a directory that is not empty.
            Files.deleteIfExists(written.resolve("BareController.class"));
            Files.deleteIfExists(written);
        }
    }
}
