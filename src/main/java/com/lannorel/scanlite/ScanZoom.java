/*
 * Math for a zoomed scan preview: a fit scale that keeps all content visible, zoom clamped to 1–5,
 * pan clamped to half the overflow, and points scaled about a centre.
 */
package com.lannorel.scanlite;

final class ScanZoom {
    private ScanZoom() {}

    static float fit(int viewW, int viewH,
                     int contentW, int contentH) {
        return Math.min((float) viewW / Math.max(1, contentW),
                (float) viewH / Math.max(1, contentH));
    }

    static float limit(float shift, float canvasSize,
                       float displaySize) {
        // A 300 canvas shown at 200 allows ±50 of shift, and a smaller canvas allows none.
        float max = Math.max(0f,
                (canvasSize - displaySize) * 0.5f);
        return Math.max(-max, Math.min(max, shift));
    }

    static float scale(float value) {
        return Math.max(1f, Math.min(5f, value));
    }

    static float pivot(float point, float center,
                       float factor) {
        return center + (point - center) * factor;
    }
}
