/*
 * Checks that, with env=demo, the console refuses each of its changing calls with the DEMO_FAIL
 * message.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavan.enums.ZenException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with env=demo (see the example's pom).
 */
class DemoEnvTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void demoRefusesChanges() throws Exception {
        String admin = DemoServer.admin();
        // One body carries both id and name for all four calls, and the method name is the
        // assertion message, so a failure shows which call got through.
        for (String method : new String[]{"setUser", "set", "events", "trigger"}) {
            assertEquals(ZenException.DEMO_FAIL.getMessage(),
                    DemoServer.message(DemoServer.post("/api/zen/" + method, "{\"id\":\"x\",\"name\":\"ReportEvent\"}", admin)), method);
        }
    }
}
