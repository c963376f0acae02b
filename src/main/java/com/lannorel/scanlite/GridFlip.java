/*
 * Animates grid cells from where they were drawn before a data change to where the new layout puts
 * them. The caller runs snapshot() on the old id list before touching the adapter, changes the
 * data, then calls play(), which waits for the next pre-draw and, for each visible cell, sets a
 * translation back to its old spot and animates it to zero. Cells are matched by item id, not by
 * position, so an item that moved is followed to its new place. A static WeakHashMap keeps only
 * the latest pending snapshot for each grid, so an older play whose pre-draw arrives late does
 * nothing.
 */
package com.lannorel.scanlite;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.GridView;

import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * live reflow for the review grid: capture where the visible cells are, let the framework lay out
 * the changed data, then animate each visible cell from its old position to its new one over a
 * brief, eased window.
 *
 * usage (caller drives everything - the grid doesn't know its adapter):
 *   GridFlip.Snap s = GridFlip.snapshot(gv, idAtPos);   // BEFORE notifyDataSetChanged/move
 *   ... mutate model + notify framework ...
 *   GridFlip.play(gv, idAtPos, s, false);               // snaps back, then eases to rest
 *
 * cells whose id has no old position (newly inserted) appear where laid out, optionally with a small
 * enter pop.
 */
final class GridFlip {

    /**
     * shared "glide" curve + durations.
     */
    static final PathInterpolator EASE =
            new PathInterpolator(0.2f, 0f, 0f, 1f);
    /**
     * Length of a glide in milliseconds.
     */
    static final long MOVE_MS = 240;
    /**
     * Length of the enter pop in milliseconds, which starts after a 50 ms delay.
     */
    static final long ENTER_MS = 200;

    private GridFlip() {
    }

    /**
     * captured "where everything is" for one pass. keyed by item id so identity survives reorder.
     */
    static final class Snap {
        final HashMap<Object, float[]> pos = new HashMap<>(); // id -> {x, y}
        boolean isEmpty() {
            return pos.isEmpty();
        }
    }

    /**
     * snapshot the CURRENT on-screen geometry of every visible cell, keyed by the id at that position at
     * the time of capture. call this BEFORE mutating the model/adapter.
     */
    static Snap snapshot(GridView gv, List<Object> idAtPos) {
        Snap s = new Snap();
        // Null input yields an empty Snap, and play() treats an empty one as nothing to animate.
        if (gv == null || idAtPos == null) return s;
        int first = gv.getFirstVisiblePosition();
        int count = gv.getChildCount();
        // Child i shows adapter position first + i, so ids are looked up at that offset; positions
        // past the end of idAtPos are skipped.
        for (int i = 0; i < count; i++) {
            int pos = first + i;
            if (pos < 0 || pos >= idAtPos.size()) continue;
            View v = gv.getChildAt(i);
            if (v == null) continue;
            // left/top + translation = the rendered position - that's the "old" spot to glide FROM.
            s.pos.put(idAtPos.get(pos), new float[]{v.getLeft() + v.getTranslationX(),
                    v.getTop() + v.getTranslationY()});
        }
        return s;
    }

    /**
     * glide every visible cell from its snapshotted old position to its new laid-out position. pass
     * enterNew=true to pop newly-appearing cells in. no-op if the grid isn't attached to a window.
     * runs once on the next pre-draw, after layout.
     */
    static void play(GridView gv, List<Object> idAtPos, Snap old, boolean enterNew) {
        // With an empty snapshot nothing runs, not even the enter pop for new cells.
        if (gv == null || idAtPos == null || old == null || old.isEmpty()) return;
        if (!gv.isAttachedToWindow()) return;
        // Registers this Snap as the latest for the grid; the listener below compares against it.
        pending.put(gv, old);
        gv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver vto = gv.getViewTreeObserver();
                // Removed at once so the listener fires only on one frame.
                if (vto.isAlive()) vto.removeOnPreDrawListener(this);
                // if a LATER play superseded us, bail (and leave it to the newer one). check by identity.
                if (pending.get(gv) != old) return true;
                pending.remove(gv);

                // Runs after layout, so idAtPos must now map positions to ids for the changed
                // data.
                int first = gv.getFirstVisiblePosition();
                int count = gv.getChildCount();
                for (int i = 0; i < count; i++) {
                    int pos = first + i;
                    if (pos < 0 || pos >= idAtPos.size()) continue;
                    View v = gv.getChildAt(i);
                    if (v == null) continue;
                    v.animate().setStartDelay(0); // clear a delay left over from an earlier enter pop
                    float[] o = old.pos.get(idAtPos.get(pos));
                    if (o == null) {
                        // newly-added cell (no old spot): optional enter pop.
                        if (enterNew) {
                            // Cancels a running animation before resetting alpha and scale so it
                            // cannot overwrite them.
                            v.animate().cancel();
                            v.setAlpha(0f);
                            v.setScaleX(0.92f);
                            v.setScaleY(0.92f);
                            // Grows from 92% scale and zero alpha to full size and opacity.
                            v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                                    .setStartDelay(50).setDuration(ENTER_MS).setInterpolator(EASE).start();
                        }
                        continue;
                    }
                    // delta = old rendered spot - new laid-out spot. glide that delta back to 0.
                    float dx = o[0] - v.getLeft();
                    float dy = o[1] - v.getTop();
                    // Under one pixel on both axes counts as no move; the translation is zeroed so
                    // a glide cut off earlier does not leave the cell offset, and alpha and scale
                    // are restored so a cut-off enter pop does not leave it faded.
                    if (Math.abs(dx) < 1f && Math.abs(dy) < 1f) {
                        v.animate().cancel();
                        v.setAlpha(1f);
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        v.setTranslationX(0);
                        v.setTranslationY(0);
                        continue; // didn't actually move
                    }
                    // Cancels any glide or enter pop still running so its updates do not fight
                    // the new start offset, and ends the pop at full size and opacity.
                    v.animate().cancel();
                    v.setAlpha(1f);
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setTranslationX(dx);
                    v.setTranslationY(dy);
                    v.animate().translationX(0).translationY(0)
                            .setDuration(MOVE_MS).setInterpolator(EASE).start();
                }
                // Returning true lets this frame draw with the start offsets already applied, so
                // no frame shows cells at their new spots first.
                return true;
            }
        });
    }

    /**
     * last-play-wins registry per grid, so a second play() before the first's pre-draw fires drops
     * the older capture. WeakHashMap so a discarded grid doesn't pin a stale Snap.
     */
    private static final WeakHashMap<GridView, Snap> pending = new WeakHashMap<>();
}
