/*
 * Computes per-axis scale factors that make a source fully cover its container, swapping the
 * container's sides when rotated, and returns {1,1} for any non-positive size. Example: a 200x100
 * container with a 100x100 source, unrotated, gives {1, 2}.
 */
package com.lannorel.scanlite;

final class PreviewFit {
    private PreviewFit() {}

    static float[] cover(float containerW, float containerH,
                         float sourceW, float sourceH,
                         boolean rotated) {
        if (containerW <= 0f || containerH <= 0f
                || sourceW <= 0f || sourceH <= 0f) {
            return new float[]{1f, 1f};
        }
        float logicalW = rotated ? containerH : containerW;
        float logicalH = rotated ? containerW : containerH;
        float scale = Math.max(logicalW / sourceW, logicalH / sourceH);
        return new float[]{
                sourceW * scale / containerW,
                sourceH * scale / containerH
        };
    }
}
