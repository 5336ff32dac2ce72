/*
 * Tests the static helpers in the kit package: short and hex forms of UUIDs, snowflake ids, date
 * conversions and cron windows, bit-flag tags, and JSON parsing and writing. Each test calls the
 * helpers directly and compares the result with a value worked out by hand, so the tests share no
 * state and can run in any order.
 */
package com.velsavan.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.domain.Menu;
import com.velsavan.domain.TagModel;
import com.velsavan.enums.MessageChannel;
import com.velsavan.h.event.SnowflakeIdWorker;
import com.velsavan.processor.RandomIds;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class KitsTest {
    /**
     * Fixture with one date field and one plain field, so the JSON test can show a LocalDate
     * written as an ISO date while the other field is left out.
     */
    static class Dated {
        LocalDate day = LocalDate.of(2026, 3, 1);
        String name = "n";
    }

    @Test
    void idsAreUniqueAndReversible() {
        UUID uuid = UUID.randomUUID();
        String shortId = RandomIds.toShortId(uuid);
        assertEquals(22, shortId.length());
        assertEquals(uuid, RandomIds.fromShortId(shortId));
        assertEquals(uuid.toString().replace("-", ""), RandomIds.toHexId(uuid));
        String first = SnowflakeIdWorker.nextHexId();
        String second = SnowflakeIdWorker.nextHexId();
        // The ids are compared as hex numbers, not as strings, because two hex strings of
        // different lengths would not sort by value.
        assertTrue(Long.parseLong(second, 16) > Long.parseLong(first, 16), "snowflake ids grow");
        assertTrue(RandomIds.randomDigits(6).matches("\\d{6}"));
    }

    @Test
    void datesConvertBothWays() {
        long noon = DateKit.toUnix("2026-03-01 12:30:00");
        assertEquals("2026-03-01 12:30:00", DateKit.toString(noon));
        assertEquals("2026-03-01", DateKit.toShortString(noon));
        assertEquals(noon, DateKit.toUnix(DateKit.toDate(noon)));
        // A string that cannot be parsed yields 0 instead of an exception.
        assertEquals(0, DateKit.toUnix("not a date"));
        // One day ahead is exactly 86400 larger, which shows these values are Unix seconds.
        assertEquals(86400, DateKit.today(1) - DateKit.today());
        assertTrue(DateKit.toShortString(DateKit.month()).endsWith("-01"));
        // month(1) lands on January 1 of the current year.
        assertEquals(Year.now() + "-01-01", DateKit.toShortString(DateKit.month(1)));
        // between 09:00 and 18:00 every day
        assertTrue(DateKit.isInCronBetween(noon, "0 0 9 * * ?", "0 0 18 * * ?"));
        // Noon plus eight hours is 20:30, past the 18:00 end of the window.
        assertFalse(DateKit.isInCronBetween(noon + 8 * 3600, "0 0 9 * * ?", "0 0 18 * * ?"));
    }

    @Test
    void tagsAreBits() {
        long tag = TagKit.add(TagKit.add(0, 3), 12);
        // Tag 3 gives 4 and tag 12 gives 2048, so tag n sets bit n-1.
        assertEquals(4 + 2048, tag);
        // Adding a tag that is already set leaves the value unchanged, so tags combine by bitwise
        // OR and not by sum.
        assertEquals(tag, TagKit.add(tag, 3));
        assertTrue(TagKit.contain(tag, 12));
        assertEquals(4, TagKit.remove(tag, 12));
        // Tag 64 is outside the usable range and maps to 0, not to the sign bit.
        assertEquals(0, TagKit.getValue(64));
        TagModel model = MessageChannel.SMS.with(MessageChannel.APP);
        // The tags here are distinct bits, so their sum equals their OR.
        assertEquals(TagKit.getValue(2) + TagKit.getValue(4), model.value());
        assertEquals(model.value(), model.value());
        assertEquals(TagKit.getValue(2) + TagKit.getValue(3), MessageChannel.SMS.with(MessageChannel.DING).value());
    }

    @Test
    void jsonRoundTrips() {
        JsonObject json = JsonKit.parse("{\"a\":1,\"b\":[\"x\",\"y\"]}");
        assertEquals(1, json.get("a").getAsInt());
        assertEquals(List.of("x", "y"), JsonKit.parseAsStringList(json.get("b").toString()));
        Map<String, String> map = JsonKit.parseAsStringMap("{\"k\":\"v\"}");
        assertEquals("{\"k\":\"v\"}", JsonKit.stringify(map));
        assertEquals("n", JsonKit.parseAsList("[{\"name\":\"n\"}]", Menu.class).get(0).getName());
        // The extra argument names a field to exclude, so only day is written.
        assertEquals("{\"day\":\"2026-03-01\"}", JsonKit.stringify(new Dated(), "name"));
    }
}
