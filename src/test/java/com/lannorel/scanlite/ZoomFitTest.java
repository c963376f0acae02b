/*
 * Plain JVM checks of ScanZoom and PreviewFit numbers, traced case by case.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ScanZoom's fit, pan, zoom and pivot math, and PreviewFit's cover scale. */
public class ZoomFitTest {

    @Test
    public void scanZoomMath() {
        // 0.5 is the smaller of 200/400 and 100/100; a zero second size gives 100 rather than
        // dividing by zero.
        assertEquals(0.5f, ScanZoom.fit(200, 100, 400, 100), 0f);
        assertEquals(100f, ScanZoom.fit(100, 100, 0, 0), 0f);
        // Pan is limited to half the excess, (300 − 200) / 2 = 50; content no larger than the view
        // (100 < 200) allows no pan.
        assertEquals(50f, ScanZoom.limit(80, 300, 200), 0f);
        assertEquals(-50f, ScanZoom.limit(-80, 300, 200), 0f);
        assertEquals(10f, ScanZoom.limit(10, 300, 200), 0f);
        assertEquals(0f, ScanZoom.limit(30, 100, 200), 0f);
        // Zoom clamps to 1..5.
        assertEquals(1f, ScanZoom.scale(0.5f), 0f);
        assertEquals(5f, ScanZoom.scale(7f), 0f);
        assertEquals(2.5f, ScanZoom.scale(2.5f), 0f);
        assertEquals(-30f, ScanZoom.pivot(10, 50, 2), 0f);
    }

    @Test
    public void previewCoversContainer() {
        assertArrayEquals(new float[]{1, 2}, PreviewFit.cover(200, 100, 100, 100, false), 0f);
        assertArrayEquals(new float[]{1, 1}, PreviewFit.cover(200, 100, 100, 50, false), 0f);
        // The flag doubles the scale for the same sizes; a zero first size gives 1, 1.
        assertArrayEquals(new float[]{2, 2}, PreviewFit.cover(200, 100, 100, 50, true), 0f);
        assertArrayEquals(new float[]{1, 1}, PreviewFit.cover(0, 100, 100, 50, false), 0f);
    }
}
