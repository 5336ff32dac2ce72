/*
 * Sends requests to the shared DemoServer and compares the action codes and messages that come
 * back. It covers login, role, HTTP method, a changed user tag and a controller with no access
 * configuration, then checks the greet hook on both sides of the method.
 */
package com.example.demo;

import static com.example.demo.DemoServer.message;
import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.ZenController;
import com.velsavan.ZenResult;
import com.velsavan.enums.ZenException;
import com.velsavan.processor.ZenContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The checks of an application controller served through the reflection path of
 * ZenController.$excute.
 */
class AccessTest {

    /** A controller without AccessRole, registered by hand. */
    public static class Unmarked extends ZenController {
        public ZenResult report() {
            return ZenResult.success();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void roleMethodAndForbiddenChecks() throws Exception {
        // Without a token the answer carries the NO_LOGIN action code instead of data.
        assertEquals(DemoServer.NO_LOGIN, DemoServer.getJson("/api/probe/report", null).get("action").getAsInt());
        // A POST to this GET action is refused with the method error, even for the administrator.
        assertEquals(ZenException.METHOD_ERROR.getMessage(), message(post("/api/probe/report", "{}", DemoServer.admin())));
        assertTrue(DemoServer.getJson("/api/probe/report", DemoServer.admin()).get("success").getAsBoolean());
        // A freshly added console user is logged in, yet it is expected to get NO_PERMISSION for
        // this action.
        String gina = DemoServer.consoleUser("gina");
        assertEquals(DemoServer.NO_PERMISSION, DemoServer.getJson("/api/probe/report", gina).get("action").getAsInt());

        String hank = DemoServer.consoleUser("hank");
        // Adding 2048 to the tag of this user's row is expected to block even its own profile call
        // with NO_PERMISSION.
        DemoServer.sql("UPDATE " + DemoServer.DB + ".zen_user SET tag=tag+2048 WHERE username='hank'");
        assertEquals(DemoServer.NO_PERMISSION, post("/api/zen/profile", "{}", hank).get("action").getAsInt());

        // Registering by hand skips the annotation, so the request fails with the message for a
        // missing access configuration instead of reaching report.
        ZenContext.getCache().register("unmarked", new Unmarked());
        assertEquals("缺少访问权限配置", message(post("/api/unmarked/report", "{}", DemoServer.admin())));
    }

    @Test
    void hooksRunAroundTheMethod() throws Exception {
        String admin = DemoServer.admin();
        // The after step of the hook adds hooked to the result data, and the before step ends the
        // call for nobody with its own failure message.
        JsonObject greeted = post("/api/probe/greet", "{\"name\":\"Ann\"}", admin);
        assertEquals("hello Ann", message(greeted));
        assertTrue(greeted.getAsJsonObject("data").get("hooked").getAsBoolean());
        assertEquals("nobody is not greeted", message(post("/api/probe/greet", "{\"name\":\"nobody\"}", admin)));
    }
}
