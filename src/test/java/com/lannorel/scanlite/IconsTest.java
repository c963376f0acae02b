/*
 * Draws Icons drawables into a 48x48 bitmap and counts pixels exactly equal to the icon colour.
 * Each type from CAMERA to SHARPNESS must paint some pixels. Filled folder, home and cloud must
 * paint more pixels than their outlines, and type 39 must paint none. Every draw must restore the
 * canvas save count.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Every icon type drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest {

    /**
     * Opaque pure red; only exact matches count, so blended edge pixels are left out.
     */
    private static final int RED = 0xFFFF0000;

    /** Pixels of the icon's colour after drawing it at 48x48; the save count must come back. */
    private static int draw(Icons icon) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int saves = c.getSaveCount();
        icon.setBounds(0, 0, 48, 48);
        icon.draw(c);
        assertEquals(saves, c.getSaveCount());
        int n = 0;
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) if (b.getPixel(x, y) == RED) n++;
        return n;
    }

    @Test
    public void everyTypeDrawsInItsColour() {
        // Relies on the type constants being consecutive ints from CAMERA to SHARPNESS.
        for (int type = Icons.CAMERA; type <= Icons.SHARPNESS; type++) {
            assertTrue("type " + type, draw(new Icons(type, RED)) > 0);
        }
    }

    @Test
    public void filledVariantsCoverMore() {
        for (int type : new int[]{Icons.FOLDER, Icons.HOME, Icons.CLOUD}) {
            assertTrue("type " + type, draw(new Icons(type, RED, true)) > draw(new Icons(type, RED, false)));
        }
    }

    @Test
    public void unknownTypeDrawsNothing() {
        assertEquals(0, draw(new Icons(39, RED)));
    }
}
