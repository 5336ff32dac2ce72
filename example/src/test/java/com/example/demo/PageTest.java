/*
 * Checks that a request for a page that does not exist answers in JSON with the RESOURCE_NOT_FOUND
 * message.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavan.enums.ZenException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages served outside the data and controller APIs.
 */
class PageTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void missingPageIsNotFound() throws Exception {
        assertEquals(ZenException.RESOURCE_NOT_FOUND.getMessage(), DemoServer.message(DemoServer.getJson("/missing.html", null)));
    }
}
