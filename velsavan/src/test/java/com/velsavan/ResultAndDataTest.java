/*
 * Checks how ZenData and ZenResult read keys that are absent, JSON null or of another type. Each
 * one is built from parsed JSON and its getters are asserted on.
 */
package com.velsavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.kit.JsonKit;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ResultAndDataTest {

    @Test
    void zenDataReadsAbsentAndNullKeys() {
        ZenData data = new ZenData(JsonKit.parse("{\"a\":null}"), ZenData.create());
        // A key that is present but holds JSON null still yields the supplied default.
        assertEquals("d", data.get("a", "d"));
        assertNull(data.getList("missing"));
        // A set stored under "s" reads back as a one-element string array from put's result.
        assertArrayEquals(new String[]{"x"}, data.put("s", Set.of("x")).getList("s"));
    }

    @Test
    void zenResultReadsItsData() {
        ZenResult result = ZenResult.success().setData(JsonKit.parse("{\"a\":\"1\"}"));
        assertTrue(result.exist("a"));
        assertFalse(result.exist("b"));
        // A result with no data reports no key.
        assertFalse(ZenResult.success().exist("a"));
        assertNull(result.get("b"));
        assertTrue(result.getMap("b").isEmpty());
        // The string "1" under "a" reads as null from getObject and as 0 from getInt.
        assertNull(result.getObject("a"));
        assertEquals(0, result.getInt("a"));
    }
}
