/*
 * Checks ReportEvent through EventKit and through the console's events and trigger calls, counting
 * runs with the event's static counter. ranAfter polls that counter because the tests do not
 * expect a run to be finished when the call returns.
 */
package com.example.demo;

import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.kit.EventKit;
import com.velsavan.task.TaskManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventTest {
    /**
     * Token of the installed administrator, fetched once for the class.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
        admin = DemoServer.admin();
    }

    /**
     * Waits in 100 ms steps, at most 50 of them, until the counter has grown by times since
     * before; with before 3 and times 2 it waits for 5.
     */
    private static boolean ranAfter(int before, int times) throws InterruptedException {
        for (int i = 0; i < 50 && ReportEvent.runs.get() < before + times; i++) {
            Thread.sleep(100);
        }
        return ReportEvent.runs.get() >= before + times;
    }

    @Test
    void scannedEventIsTriggered() throws Exception {
        // The events list shows each scanned event with the cron of its annotation.
        assertEquals("[{\"cron\":\"0 0 3 * * ?\",\"name\":\"ReportEvent\"}]", post("/api/zen/events", "{}", admin).getAsJsonArray("data").toString());
        int before = ReportEvent.runs.get();
        // Triggering in the test's own JVM reaches the subscriber of the running app.
        EventKit.trigger(new ReportModel());
        assertTrue(ranAfter(before, 1));
        // params is itself a JSON string inside the body, hence the escaped quotes.
        assertTrue(post("/api/zen/trigger", "{\"name\":\"ReportEvent\",\"params\":\"{\\\"note\\\":\\\"now\\\"}\"}", admin).get("success").getAsBoolean());
        assertTrue(ranAfter(before, 2));
    }

    @Test
    void savedCronFiresAndBadCronIsRefused() throws Exception {
        // A cron text that cannot be parsed is refused, and the task and the list keep the
        // annotation's cron.
        assertFalse(post("/api/zen/events", "{\"name\":\"ReportEvent\",\"cron\":\"every second\"}", admin).get("success").getAsBoolean());
        assertTrue(TaskManager.getTask("ReportEvent").isRunning(), "the annotation's cron still runs");
        assertEquals("[{\"cron\":\"0 0 3 * * ?\",\"name\":\"ReportEvent\"}]", post("/api/zen/events", "{}", admin).getAsJsonArray("data").toString());
        // A six-field cron with * in the seconds field fires every second, so two runs fall inside
        // the five-second wait.
        post("/api/zen/events", "{\"name\":\"ReportEvent\",\"cron\":\"* * * * * ?\"}", admin);
        try {
            assertTrue(ranAfter(ReportEvent.runs.get(), 2), "fires every second");
            assertTrue(post("/api/zen/events", "{}", admin).toString().contains("* * * * * ?"));
        } finally {
            // The empty cron is sent even when the checks fail, so the every-second cron is not
            // left in place for other tests.
            post("/api/zen/events", "{\"name\":\"ReportEvent\",\"cron\":\"\"}", admin);
        }
    }
}
