/*
 * Checks that ScanNames.next ends a title with the start time as dd-MM-yy HH.mm in the given zone.
 * It appends the lowest free " (n)" when the name is taken, comparing through key(), which ignores
 * case and surrounding spaces. A start time of 0 gives an empty title.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** New scan titles: the start time in the given zone, made unique through key(). */
public class ScanNamesTest {

    private static final long T = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

    @Test
    public void dateFormInGivenZone() {
        String utc = ScanNames.next(T, TimeZone.getTimeZone("UTC"), Collections.emptyList());
        assertTrue(utc, utc.endsWith(" 14-11-23 22.13"));
        String tokyo = ScanNames.next(T, TimeZone.getTimeZone("Asia/Tokyo"), Collections.emptyList());
        // Tokyo is nine hours ahead: 22:13 on the 14th becomes 07:13 on the 15th.
        assertTrue(tokyo, tokyo.endsWith(" 15-11-23 07.13"));
    }

    @Test
    public void takenNamesGetSuffixesComparedByKey() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        String base = ScanNames.next(T, utc, Collections.emptyList());
        String first = ScanNames.next(T, utc, Collections.singletonList(ScanNames.key(" " + base.toUpperCase() + " ")));
        assertEquals(base + " (1)", first);
        // With base and " (1)" both taken, the next free suffix is (2).
        assertEquals(base + " (2)", ScanNames.next(T, utc, Arrays.asList(ScanNames.key(base), ScanNames.key(first))));
    }

    @Test
    public void noStartTimeGivesEmptyName() {
        assertEquals("", ScanNames.next(0, TimeZone.getDefault(), Collections.emptyList()));
    }
}
