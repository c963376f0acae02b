/*
 * Plain JVM tests of OrderOps' static helpers for reordering lists, name comparison, saved slider
 * values, empty-state choice and folder drop hits.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ordering and view rules. */
public class OrderOpsTest {

    private static List<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void moveClampsTarget() {
        List<String> l = list("a", "b", "c", "d", "e");
        // Target 9 clamps to the last index 4, so b goes to the end.
        assertTrue(OrderOps.move(l, 1, 9));
        assertEquals(list("a", "c", "d", "e", "b"), l);
        // In a, c, d, e, b, target -3 clamps to 0, so d moves to the front.
        assertTrue(OrderOps.move(l, 2, -3));
        assertEquals(list("d", "a", "c", "e", "b"), l);
        // 7 clamps to 4, where the item already is, so nothing changes; source 5 is out of range.
        assertFalse(OrderOps.move(l, 4, 7));
        assertFalse(OrderOps.move(l, 5, 0));
    }

    @Test
    public void moveGroupDropsGhostsAndDuplicates() {
        List<String> l = list("a", "b", "c", "d", "e", "f");
        // The unknown x and the second e are dropped; e, b land at 0 in that order.
        assertTrue(OrderOps.moveGroup(l, list("e", "x", "e", "b"), 0));
        assertEquals(list("e", "b", "a", "c", "d", "f"), l);
        assertFalse(OrderOps.moveGroup(l, list("e", "b"), 0));
        // Target 10 clamps to the end.
        assertTrue(OrderOps.moveGroup(l, list("e", "b"), 10));
        assertEquals(list("a", "c", "d", "f", "e", "b"), l);
        assertFalse(OrderOps.moveGroup(l, list("x"), 0));
    }

    @Test
    public void applyVisibleOrderFillsOccupiedSlots() {
        List<String> full = list("A", "B", "C", "D");
        // D and B fill slots 1 and 3 of the full list; refilled in visible order, D goes to 1 and
        // B to 3.
        assertEquals(list("A", "D", "C", "B"), OrderOps.applyVisibleOrder(full, list("D", "B")));
        // A duplicated or unknown visible id leaves the order as it was.
        assertEquals(full, OrderOps.applyVisibleOrder(full, list("D", "D")));
        assertEquals(full, OrderOps.applyVisibleOrder(full, list("D", "X")));
        assertEquals(list("A", "B", "A"), OrderOps.applyVisibleOrder(list("A", "B", "A"), list("B", "A")));
    }

    @Test
    public void emptyNamesSortLastEitherWay() {
        // Empty or null sorts last in both directions: "" after b ascending, null after b
        // descending, and b before "" descending.
        assertEquals(1, OrderOps.cmpName("", "b", true));
        assertEquals(1, OrderOps.cmpName(null, "b", false));
        assertEquals(-1, OrderOps.cmpName("b", "", false));
        // Case is ignored: a before B ascending, reversed descending.
        assertTrue(OrderOps.cmpName("a", "B", true) < 0);
        assertTrue(OrderOps.cmpName("a", "B", false) > 0);
    }

    @Test
    public void customInitialClampsAndZeroes() {
        float[] saved = {Float.NaN, Float.POSITIVE_INFINITY, 500, -500, 5};
        // NaN and infinity become 0, 500 clamps to 180, -500 to -100, and 5 stays; the result is
        // padded to eight zeros.
        assertArrayEquals(new float[]{0, 0, 180, -100, 5, 0, 0, 0}, OrderOps.customInitial(saved, true), 0f);
        assertArrayEquals(new float[8], OrderOps.customInitial(saved, false), 0f);
    }

    @Test
    public void sliderProgressAndValueAreInverse() {
        for (int v = -100; v <= 100; v++) {
            assertEquals(v, OrderOps.sliderValue(OrderOps.sliderProgress(v, 100), 100));
        }
        // -30.4 rounds to -30, shifted by 100 to 70; 500 clamps to 200, twice the range.
        assertEquals(70, OrderOps.sliderProgress(-30.4f, 100));
        assertEquals(200, OrderOps.sliderProgress(500, 100));
        // A progress below 0 gives the lowest value, -100.
        assertEquals(-100, OrderOps.sliderValue(-20, 100));
    }

    @Test
    public void emptyKindPrecedence() {
        // A nonzero third count gives 0 whatever the flags; with all counts zero, the first flag
        // gives 3, the second alone 2, neither 1; a nonzero first count gives 0.
        assertEquals(0, OrderOps.emptyKind(0, 0, 1, true, true));
        assertEquals(3, OrderOps.emptyKind(0, 0, 0, true, true));
        assertEquals(2, OrderOps.emptyKind(0, 0, 0, false, true));
        assertEquals(1, OrderOps.emptyKind(0, 0, 0, false, false));
        assertEquals(0, OrderOps.emptyKind(1, 0, 0, false, false));
    }

    @Test
    public void dropOnFolderNeedsInset() {
        // Inside a 0..100 box only points 12 to 88 inclusive count; 11.9 and 88.1 miss, and a
        // zero-width box never hits.
        assertTrue(OrderOps.isDropOnFolder(12, 12, 0, 0, 100, 100));
        assertTrue(OrderOps.isDropOnFolder(88, 88, 0, 0, 100, 100));
        assertFalse(OrderOps.isDropOnFolder(11.9f, 50, 0, 0, 100, 100));
        assertFalse(OrderOps.isDropOnFolder(50, 88.1f, 0, 0, 100, 100));
        assertFalse(OrderOps.isDropOnFolder(0, 0, 0, 0, 0, 100));
    }
}
