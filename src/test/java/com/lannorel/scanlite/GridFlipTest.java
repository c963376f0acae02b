/*
 * Checks that GridFlip animates a GridView's cells across an adapter change. snapshot records
 * where each id's cell sits, the shared ids list is then changed and the adapter notified, and
 * play sets up the motion for the next layout. The first pre-draw shows the starting frame. Moved
 * cells start offset to their old spot, new cells pop in only when asked, a later play ends a
 * running pop, and only the latest play counts. The main looper must be idled to run layout and
 * pre-draw.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Grid reflow on a GridView attached to a resumed activity. */
@RunWith(RobolectricTestRunner.class)
public class GridFlipTest {

    /**
     * Mutable because tests swap and add ids; the ArrayAdapter reads this same list, so
     * notifyDataSetChanged sees each change.
     */
    private final List<Object> ids = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
    private GridView grid;
    private ArrayAdapter<Object> adapter;

    @Before
    public void showGrid() {
        // setup() brings the activity to resumed, so the grid gets a window that dispatches layout
        // and pre-draw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new GridView(activity);
        grid.setNumColumns(2);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ids);
        grid.setAdapter(adapter);
        activity.setContentView(grid, new ViewGroup.LayoutParams(400, 400));
        // Lays the cells out before any test reads their positions.
        idle();
    }

    private static void idle() {
        // Runs the tasks due on the main looper, which include the traversal that lays out and
        // pre-draws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cell(Object id) {
        // The child index is the adapter position minus the first visible position; an id that is
        // off screen or absent gives an index out of range, and getChildAt returns null.
        return grid.getChildAt(ids.indexOf(id) - grid.getFirstVisiblePosition());
    }

    /** {translationX, translationY, alpha, scaleX} of each id's cell at the next pre-draw. */
    private float[][] firstPreDraw(Object... id) {
        float[][] first = new float[id.length][];
        // Reads the values play set up for the first frame, before any animation step moves them.
        grid.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so later pre-draws cannot overwrite the captured start.
                grid.getViewTreeObserver().removeOnPreDrawListener(this);
                for (int i = 0; i < id.length; i++) {
                    View v = cell(id[i]);
                    first[i] = new float[]{v.getTranslationX(), v.getTranslationY(), v.getAlpha(), v.getScaleX()};
                }
                return true;
            }
        });
        // The idle fires the listener; a row stays null if no pre-draw happened.
        idle();
        return first;
    }

    @Test
    public void movedCellsStartAtOldSpotAndGlideHome() {
        View d = cell("d");
        float oldX = d.getLeft(), oldY = d.getTop();
        GridFlip.Snap snap = GridFlip.snapshot(grid, ids);
        // Swapping a and d moves d from position 3 (row 1, column 1) to 0 (row 0, column 0), so
        // both old-minus-new offsets are positive; b stays at position 1, so its X offset is 0.
        Collections.swap(ids, 0, 3);
        adapter.notifyDataSetChanged();
        GridFlip.play(grid, ids, snap, false);
        float[][] start = firstPreDraw("d", "b");

        View moved = cell("d");
        assertEquals(oldX - moved.getLeft(), start[0][0], 0f);
        assertEquals(oldY - moved.getTop(), start[0][1], 0f);
        assertTrue(start[0][1] > 0);
        assertEquals(0f, start[1][0], 0f);
        // By the time firstPreDraw's idle returns, the glide has ended and d sits at its layout
        // position.
        assertEquals(0f, moved.getTranslationX(), 0f);
        assertEquals(0f, moved.getTranslationY(), 0f);
    }

    @Test
    public void newCellPopsOnlyWithEnterNew() {
        // Both passes use one grid, so the second snapshot already contains "e".
        for (boolean enterNew : new boolean[]{false, true}) {
            GridFlip.Snap snap = GridFlip.snapshot(grid, ids);
            ids.add(enterNew ? "f" : "e");
            adapter.notifyDataSetChanged();
            GridFlip.play(grid, ids, snap, enterNew);
            float[] start = firstPreDraw(ids.get(ids.size() - 1))[0];
            assertEquals(enterNew ? 0f : 1f, start[2], 0f);
            assertEquals(enterNew ? 0.92f : 1f, start[3], 0f);
        }
    }

    @Test
    public void laterPlayEndsAnEnterPopWhole() {
        GridFlip.Snap snap = GridFlip.snapshot(grid, ids);
        ids.add("e");
        adapter.notifyDataSetChanged();
        // Lays out "e" before play; dispatchOnPreDraw is then called directly, so the pop begins
        // at alpha 0 without any frame advancing it.
        idle();
        GridFlip.play(grid, ids, snap, true);
        grid.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0f, cell("e").getAlpha(), 0f);
        // A second play while the pop runs.
        GridFlip.play(grid, ids, GridFlip.snapshot(grid, ids), false);
        grid.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1f, cell("e").getAlpha(), 0f);
        assertEquals(1f, cell("e").getScaleX(), 0f);
    }

    @Test
    public void supersededPlayDoesNothing() {
        GridFlip.Snap older = GridFlip.snapshot(grid, ids);
        // Holds only an unrelated id, so applying it moves nothing.
        GridFlip.Snap newer = new GridFlip.Snap();
        newer.pos.put("elsewhere", new float[]{0, 0});
        Collections.swap(ids, 0, 3);
        adapter.notifyDataSetChanged();
        GridFlip.play(grid, ids, older, false);
        GridFlip.play(grid, ids, newer, false);
        // If the older play had applied, d's X and a's Y would start offset; zero shows the newer
        // call replaced it.
        float[][] start = firstPreDraw("d", "a");
        assertEquals(0f, start[0][0], 0f);
        assertEquals(0f, start[1][1], 0f);
    }
}
