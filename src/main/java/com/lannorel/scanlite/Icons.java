/*
 * Draws one of a fixed set of line icons into whatever bounds the drawable is given, with every
 * shape described in a 24-unit square coordinate space. The constructor fixes the icon type, color
 * and filled flag and sets up a single Paint that every draw reuses. draw scales and centres the
 * 24-unit square inside the bounds, then a switch on the type issues the canvas calls for that
 * icon. Several icons switch the shared Paint to fill, so draw resets stroke width and style at
 * the start of each call. Alpha and color filter changes go straight to that Paint and so apply to
 * all later draws.
 */
package com.lannorel.scanlite;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stroke icon set drawn wholly in code on a 24x24 viewport, with round caps/joins.
 */
public class Icons extends Drawable {

    // Icon types.
    public static final int CAMERA = 0, IMAGE = 1, EXPORT = 2, ROTATE = 3, CROP = 4, TRASH = 5;
    public static final int CHEV_LEFT = 6, CHEV_RIGHT = 7, CHECK = 8, STRAIGHTEN = 9;
    public static final int FOLDER = 10, FILTER = 11, PENCIL = 12, SORT = 13, CLOSE = 14;
    public static final int SEARCH = 15, GRID = 16, LIST = 17, CUT = 18, COPY = 19, PASTE = 20;
    public static final int MERGE = 21, MORE = 22, INFO = 23, PLUS = 24, GLOBE = 25;
    public static final int HOME = 26, CLOUD = 27, DOC = 28, SPARK = 29, BOLT = 30;
    public static final int BRIGHTNESS = 31, CONTRAST = 32, HUE = 33, SATURATION = 34;
    public static final int TEMPERATURE = 35, TINT = 36, GAMMA = 37, SHARPNESS = 38;

    /**
     * Chooses the case in draw; a value outside 0 to 38 matches the default branch, so the
     * drawable draws nothing.
     */
    private final int type;
    /**
     * Only FOLDER, HOME and CLOUD read this flag; every other type draws the same whether it is
     * true or false.
     */
    private final boolean filled;
    /**
     * Shared by every shape of every draw call; individual cases change its style, so draw must
     * restore the style before choosing a case.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Round caps and joins are set once here and never changed by draw, so open line ends such as
     * the chevrons and the rotate barbs end in half circles. The color keeps its own alpha until
     * setAlpha replaces it.
     */
    public Icons(int type, int color, boolean filled) {
        this.type = type;
        this.filled = filled;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
    }

    /**
     * Convenience form that always gives the outlined variant.
     */
    public Icons(int type, int color) {
        this(type, color, false);
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        float m = 24f;
        // Scale factor from viewport units to pixels, taken from the shorter side so the whole
        // 24-unit square fits; m is a float, so the integer width divides without truncation. For
        // bounds 48 by 32, s is 32 / 24, about 1.33. Empty bounds give 0, which collapses every
        // shape to nothing.
        float s = Math.min(b.width(), b.height()) / m;
        c.save();
        // Centres the scaled square on the longer axis: with 48 by 32 bounds at left 0, top 0, the
        // square is 32 pixels wide, so x moves by (48 - 32) / 2 = 8 and y by 0. The translate
        // comes before the scale so this offset stays in pixels.
        c.translate(b.left + (b.width() - m * s) / 2f, b.top + (b.height() - m * s) / 2f);
        c.scale(s, s);
        // Width is in viewport units and therefore grows with s; at s = 2 strokes are 3.8 pixels
        // wide. Width and style are reset on every call because the Paint outlives each draw and
        // cases such as LIST, MORE and SPARK leave it set to fill.
        p.setStrokeWidth(1.9f);
        p.setStyle(Paint.Style.STROKE);
        // Fresh path per call; each case adds its own subpaths and draws them, resetting the path
        // only where it draws in two passes.
        Path pa = new Path();
        switch (type) {
            case CAMERA:
                c.drawRoundRect(new RectF(3, 7, 21, 19.5f), 2.5f, 2.5f, p);
                pa.moveTo(8.5f, 7); pa.lineTo(10, 4.5f); pa.lineTo(14, 4.5f); pa.lineTo(15.5f, 7);
                c.drawPath(pa, p);
                c.drawCircle(12, 13.2f, 3.5f, p);
                break;
            case IMAGE:
                c.drawRoundRect(new RectF(3, 4, 21, 20), 2.5f, 2.5f, p);
                c.drawCircle(8.5f, 9.5f, 1.6f, p);
                pa.moveTo(3.5f, 17); pa.lineTo(9, 12.5f); pa.lineTo(14, 16.5f);
                pa.lineTo(17, 14);   pa.lineTo(20.5f, 17.5f);
                c.drawPath(pa, p);
                break;
            case EXPORT:
                pa.moveTo(12, 15); pa.lineTo(12, 3.5f);
                pa.moveTo(7.5f, 7.5f); pa.lineTo(12, 3.5f); pa.lineTo(16.5f, 7.5f);
                pa.moveTo(5, 11.5f); pa.lineTo(5, 20); pa.lineTo(19, 20); pa.lineTo(19, 11.5f);
                c.drawPath(pa, p);
                break;
            case ROTATE: {
                // 270° arc with a stroked arrowhead at its open end.
                c.drawArc(new RectF(4, 4, 20, 20), -50, 270, false, p);
                // Angle where the arc stops, 220 degrees. Positive sweeps run clockwise on screen
                // because y points down, so the tip sits at about (5.87, 6.86) on the radius-8
                // circle centred at (12, 12).
                double tipA = Math.toRadians(-50 + 270);
                float tx = (float) (12 + 8 * Math.cos(tipA));
                float ty = (float) (12 + 8 * Math.sin(tipA));
                double len = 4.2;
                double hd = tipA - Math.PI / 2; // back along the arc from its tip
                // Draws two barbs at 130 minus and plus 38 degrees, so 92 and 168 degrees, each
                // 4.2 units long; the 168-degree barb ends near (1.76, 7.73). Separate paths give
                // each barb two round caps and no join at the tip.
                for (int side = -1; side <= 1; side += 2) {
                    double a = hd + side * Math.toRadians(38);
                    Path head = new Path();
                    head.moveTo(tx, ty);
                    head.lineTo((float) (tx + len * Math.cos(a)), (float) (ty + len * Math.sin(a)));
                    c.drawPath(head, p);
                }
                break;
            }
            case CROP:
                pa.moveTo(7, 2.5f); pa.lineTo(7, 17); pa.lineTo(21.5f, 17);
                pa.moveTo(2.5f, 7); pa.lineTo(17, 7); pa.lineTo(17, 21.5f);
                c.drawPath(pa, p);
                break;
            case TRASH:
                pa.moveTo(4, 7); pa.lineTo(20, 7);
                pa.moveTo(9, 7); pa.lineTo(9, 4); pa.lineTo(15, 4); pa.lineTo(15, 7);
                pa.moveTo(6, 7); pa.lineTo(7, 20); pa.lineTo(17, 20); pa.lineTo(18, 7);
                pa.moveTo(10.2f, 11); pa.lineTo(10.2f, 16);
                pa.moveTo(13.8f, 11); pa.lineTo(13.8f, 16);
                c.drawPath(pa, p);
                break;
            case CHEV_LEFT:
                pa.moveTo(15, 4.5f); pa.lineTo(7.5f, 12); pa.lineTo(15, 19.5f);
                c.drawPath(pa, p);
                break;
            case CHEV_RIGHT:
                pa.moveTo(9, 4.5f); pa.lineTo(16.5f, 12); pa.lineTo(9, 19.5f);
                c.drawPath(pa, p);
                break;
            case CHECK:
                pa.moveTo(4.5f, 12.5f); pa.lineTo(10, 18); pa.lineTo(19.5f, 7);
                c.drawPath(pa, p);
                break;
            case STRAIGHTEN: {
                // Nested save so the -12 degree rotation about the viewport centre affects only
                // the rectangle; after restore the baseline and corner marker draw upright under
                // the outer scale.
                c.save();
                c.rotate(-12, 12, 12);
                c.drawRoundRect(new RectF(6, 7, 18, 17), 1.5f, 1.5f, p);
                c.restore();
                pa.moveTo(4, 20); pa.lineTo(20, 20);
                pa.moveTo(15, 4); pa.lineTo(19, 4); pa.lineTo(19, 8);
                c.drawPath(pa, p);
                break;
            }
            case FOLDER:
                // The filled folder is built from two overlapping rounded rectangles, a tab and a
                // body, instead of one path; the fill hides their seam.
                if (filled) {
                    p.setStyle(Paint.Style.FILL);
                    c.drawRoundRect(new RectF(3, 9, 21, 19.5f), 2f, 2f, p);
                    c.drawRoundRect(new RectF(3, 6, 12, 11), 2f, 2f, p);
                } else {
                    // Closed outline of tab and body, plus a second open subpath whose horizontal
                    // segment at y 10.5 marks the front flap.
                    pa.moveTo(3, 6.5f); pa.lineTo(9.5f, 6.5f); pa.lineTo(11.5f, 8.8f);
                    pa.lineTo(21, 8.8f); pa.lineTo(21, 19); pa.lineTo(3, 19); pa.close();
                    pa.moveTo(3, 6.5f); pa.lineTo(3, 10.5f); pa.lineTo(21, 10.5f);
                    c.drawPath(pa, p);
                }
                break;
            case FILTER:
                // Funnel drawn as one closed path; the spout's bottom edge slopes from (14.5, 19)
                // down to (9.5, 21).
                pa.moveTo(4, 5); pa.lineTo(20, 5); pa.lineTo(14.5f, 12.5f);
                pa.lineTo(14.5f, 19); pa.lineTo(9.5f, 21); pa.lineTo(9.5f, 12.5f); pa.close();
                c.drawPath(pa, p);
                break;
            case PENCIL:
                pa.moveTo(4.5f, 19.5f); pa.lineTo(5.8f, 15.2f); pa.lineTo(16.8f, 4.2f);
                pa.lineTo(19.8f, 7.2f); pa.lineTo(8.8f, 18.2f); pa.close();
                pa.moveTo(14.8f, 6.2f); pa.lineTo(17.8f, 9.2f);
                c.drawPath(pa, p);
                break;
            case SORT:
                pa.moveTo(7, 4); pa.lineTo(7, 18); pa.moveTo(3.8f, 14.8f); pa.lineTo(7, 18); pa.lineTo(10.2f, 14.8f);
                pa.moveTo(17, 20); pa.lineTo(17, 6); pa.moveTo(13.8f, 9.2f); pa.lineTo(17, 6); pa.lineTo(20.2f, 9.2f);
                c.drawPath(pa, p);
                break;
            case CLOSE:
                pa.moveTo(5.5f, 5.5f); pa.lineTo(18.5f, 18.5f);
                pa.moveTo(18.5f, 5.5f); pa.lineTo(5.5f, 18.5f);
                c.drawPath(pa, p);
                break;
            case SEARCH:
                c.drawCircle(10.5f, 10.5f, 6.5f, p);
                pa.moveTo(15.5f, 15.5f); pa.lineTo(21, 21);
                c.drawPath(pa, p);
                break;
            case GRID:
                c.drawRoundRect(new RectF(3.5f, 3.5f, 10.5f, 10.5f), 1.8f, 1.8f, p);
                c.drawRoundRect(new RectF(13.5f, 3.5f, 20.5f, 10.5f), 1.8f, 1.8f, p);
                c.drawRoundRect(new RectF(3.5f, 13.5f, 10.5f, 20.5f), 1.8f, 1.8f, p);
                c.drawRoundRect(new RectF(13.5f, 13.5f, 20.5f, 20.5f), 1.8f, 1.8f, p);
                break;
            case LIST:
                pa.moveTo(8.5f, 6); pa.lineTo(20.5f, 6);
                pa.moveTo(8.5f, 12); pa.lineTo(20.5f, 12);
                pa.moveTo(8.5f, 18); pa.lineTo(20.5f, 18);
                c.drawPath(pa, p);
                // Switched to fill only after the three lines are stroked, so the bullets are
                // solid dots; the style carries over until the next draw resets it.
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(4.5f, 6, 1.3f, p);
                c.drawCircle(4.5f, 12, 1.3f, p);
                c.drawCircle(4.5f, 18, 1.3f, p);
                break;
            case CUT:
                c.drawCircle(6, 6.5f, 2.8f, p);
                c.drawCircle(6, 17.5f, 2.8f, p);
                pa.moveTo(8.2f, 8.2f); pa.lineTo(20.5f, 19);
                pa.moveTo(8.2f, 15.8f); pa.lineTo(20.5f, 5);
                c.drawPath(pa, p);
                break;
            case COPY:
                c.drawRoundRect(new RectF(8.5f, 8.5f, 20.5f, 20.5f), 2f, 2f, p);
                pa.moveTo(15.5f, 8.5f); pa.lineTo(15.5f, 5.5f); pa.lineTo(5.5f, 5.5f);
                pa.lineTo(5.5f, 15.5f); pa.lineTo(8.5f, 15.5f);
                c.drawPath(pa, p);
                break;
            case PASTE:
                c.drawRoundRect(new RectF(5.5f, 4.5f, 18.5f, 20.5f), 2f, 2f, p);
                c.drawRoundRect(new RectF(9, 2.8f, 15, 6.5f), 1.5f, 1.5f, p);
                pa.moveTo(9, 11.5f); pa.lineTo(15, 11.5f);
                pa.moveTo(9, 15.5f); pa.lineTo(15, 15.5f);
                c.drawPath(pa, p);
                break;
            case MERGE:
                c.drawCircle(6.5f, 5.5f, 2.6f, p);
                c.drawCircle(6.5f, 18.5f, 2.6f, p);
                c.drawCircle(17.5f, 12, 2.6f, p);
                // Two cubic curves run from just off the left circles to the edge of the right
                // circle, joining the two branches into one.
                pa.moveTo(8.8f, 6.8f); pa.cubicTo(12, 8.5f, 12.5f, 9.5f, 14.9f, 11);
                pa.moveTo(8.8f, 17.2f); pa.cubicTo(12, 15.5f, 12.5f, 14.5f, 14.9f, 13);
                c.drawPath(pa, p);
                break;
            case MORE:
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 5.5f, 1.7f, p);
                c.drawCircle(12, 12, 1.7f, p);
                c.drawCircle(12, 18.5f, 1.7f, p);
                break;
            case INFO:
                c.drawCircle(12, 12, 8.5f, p);
                pa.moveTo(12, 11); pa.lineTo(12, 16.5f);
                c.drawPath(pa, p);
                // The stem is stroked first and the dot then filled, so these calls must stay in
                // this order.
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 7.8f, 1.4f, p);
                break;
            case PLUS:
                pa.moveTo(12, 4.5f); pa.lineTo(12, 19.5f);
                pa.moveTo(4.5f, 12); pa.lineTo(19.5f, 12);
                c.drawPath(pa, p);
                break;
            case GLOBE:
                c.drawCircle(12, 12, 8.5f, p);
                pa.moveTo(3.5f, 12); pa.lineTo(20.5f, 12);
                c.drawPath(pa, p);
                // The oval, narrower than the circle and of equal height, draws the meridian; the
                // shared Paint is still stroking at this point.
                c.drawOval(new RectF(8, 3.5f, 16, 20.5f), p);
                break;
            case HOME:
                if (filled) {
                    p.setStyle(Paint.Style.FILL);
                    // Even-odd filling turns the door rectangle into a hole. The rectangle ends at
                    // the house base, y 20.5, so the hole opens through the bottom edge and
                    // nothing of it lies outside the house to be filled.
                    pa.setFillType(Path.FillType.EVEN_ODD);
                    pa.moveTo(3, 10.5f); pa.lineTo(12, 3); pa.lineTo(21, 10.5f);
                    pa.lineTo(19.5f, 11); pa.lineTo(19.5f, 20.5f); pa.lineTo(4.5f, 20.5f);
                    pa.lineTo(4.5f, 11); pa.close();
                    pa.addRect(10, 14, 14, 20.5f, Path.Direction.CW);   // door cut-out
                    c.drawPath(pa, p);
                } else {
                    // Outline variant: roof as an open chevron, walls stopping below the roof
                    // line, and the door drawn as its own subpath.
                    pa.moveTo(4, 11); pa.lineTo(12, 4); pa.lineTo(20, 11);
                    pa.moveTo(6, 9.5f); pa.lineTo(6, 20); pa.lineTo(18, 20); pa.lineTo(18, 9.5f);
                    pa.moveTo(10, 20); pa.lineTo(10, 14.5f); pa.lineTo(14, 14.5f); pa.lineTo(14, 20);
                    c.drawPath(pa, p);
                }
                break;
            case CLOUD: {
                // Single closed cloud outline, filled when requested.
                if (filled) p.setStyle(Paint.Style.FILL);
                // Starts at the lower left and runs clockwise through six cubic curves, the top
                // bumps being the two middle segments; close draws the flat base back from (17.6,
                // 18.5) to (7, 18.5).
                pa.moveTo(7, 18.5f);
                pa.cubicTo(4.2f, 18.5f, 3, 16.6f, 3, 14.6f);
                pa.cubicTo(3, 12.4f, 4.6f, 10.8f, 6.6f, 10.4f);
                pa.cubicTo(7.4f, 7.6f, 9.8f, 5.8f, 12.4f, 5.8f);
                pa.cubicTo(15.4f, 5.8f, 17.7f, 8, 18, 10.8f);
                pa.cubicTo(19.8f, 11.3f, 21, 12.8f, 21, 14.7f);
                pa.cubicTo(21, 16.8f, 19.6f, 18.5f, 17.6f, 18.5f);
                pa.close();
                c.drawPath(pa, p);
                break;
            }
            case DOC:
                // Page with a folded top-right corner.
                pa.moveTo(7, 3.5f); pa.lineTo(14, 3.5f); pa.lineTo(18.5f, 8);
                pa.lineTo(18.5f, 20.5f); pa.lineTo(7, 20.5f); pa.close();
                c.drawPath(pa, p);
                // Clears the outline so the second draw holds only the fold and the two text
                // lines; otherwise the second drawPath would stroke the outline again.
                pa.reset();
                pa.moveTo(14, 3.5f); pa.lineTo(14, 8); pa.lineTo(18.5f, 8);  // fold
                pa.moveTo(9.5f, 12.5f); pa.lineTo(16, 12.5f);
                pa.moveTo(9.5f, 16); pa.lineTo(16, 16);
                c.drawPath(pa, p);
                break;
            case SPARK: {
                // 4-point star, filled.
                p.setStyle(Paint.Style.FILL);
                // Each cubic runs from one point of the star to the next with control points near
                // the centre lines, which pinches the sides inward.
                pa.moveTo(12, 3);
                pa.cubicTo(12.8f, 8.2f, 15.8f, 11.2f, 21, 12);
                pa.cubicTo(15.8f, 12.8f, 12.8f, 15.8f, 12, 21);
                pa.cubicTo(11.2f, 15.8f, 8.2f, 12.8f, 3, 12);
                pa.cubicTo(8.2f, 11.2f, 11.2f, 8.2f, 12, 3);
                pa.close();
                c.drawPath(pa, p);
                break;
            }
            case BOLT: {
                // Lightning bolt — filled zigzag.
                p.setStyle(Paint.Style.FILL);
                pa.moveTo(13, 2.5f); pa.lineTo(6.5f, 13.5f); pa.lineTo(11, 13.5f);
                pa.lineTo(9.8f, 21.5f); pa.lineTo(17.5f, 9.5f); pa.lineTo(12.8f, 9.5f);
                pa.close();
                c.drawPath(pa, p);
                // Puts the Paint back to stroke; draw's own reset would also do this on the next
                // call.
                p.setStyle(Paint.Style.STROKE);
                break;
            }
            case BRIGHTNESS:
                // Sun: circle outline + 8 short rays.
                c.drawCircle(12, 12, 4.5f, p);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
                    // Rays start at radius 7 and end at radius 9, leaving a 2.5-unit gap beyond
                    // the circle of radius 4.5. For i = 1, at 45 degrees, the ray runs from about
                    // (16.95, 16.95) to (18.36, 18.36).
                    c.drawLine(12 + 7f * cos, 12 + 7f * sin, 12 + 9f * cos, 12 + 9f * sin, p);
                }
                break;
            case CONTRAST:
                // Circle with its right half filled.
                c.drawCircle(12, 12, 8, p);
                p.setStyle(Paint.Style.FILL);
                // With useCenter true the arc becomes a wedge; starting at -90 degrees, straight
                // up, and sweeping 180 clockwise fills the right half of the outlined circle.
                c.drawArc(new RectF(4, 4, 20, 20), -90, 180, true, p);
                break;
            case HUE:
                // Color wheel: circle split into three sectors.
                c.drawCircle(12, 12, 8, p);
                // Three spokes from the centre: one straight up, two to points about 8.06 units
                // away at lower right and lower left.
                c.drawLine(12, 12, 12, 4, p);
                c.drawLine(12, 12, 19, 16, p);
                c.drawLine(12, 12, 5, 16, p);
                break;
            case SATURATION:
                // Teardrop "drop" (saturation).
                pa.moveTo(12, 3);
                // Tip at (12, 3); the bottom cubic, with control points at y 23, rounds the base
                // below the widest point at y 14.
                pa.cubicTo(10, 7, 5, 10, 5, 14);
                pa.cubicTo(5, 23, 19, 23, 19, 14);
                pa.cubicTo(19, 10, 14, 7, 12, 3);
                pa.close();
                c.drawPath(pa, p);
                // Horizontal line at y 15 marks a level inside the drop.
                c.drawLine(6, 15, 18, 15, p);
                break;
            case TEMPERATURE:
                // Thermometer.
                pa.moveTo(9, 14);
                pa.lineTo(9, 6);
                // This cubic caps the tube with a rounded top; the two lower cubics swing out
                // toward x 20 and x 4 to form the bulb, meeting at (12, 22).
                pa.cubicTo(9, 2, 15, 2, 15, 6);
                pa.lineTo(15, 14);
                pa.cubicTo(20, 19, 17, 22, 12, 22);
                pa.cubicTo(7, 22, 4, 19, 9, 14);
                pa.close();
                c.drawPath(pa, p);
                // Mercury line from inside the tube down into the bulb.
                c.drawLine(12, 8, 12, 18, p);
                break;
            case TINT:
                // Three overlapping circles (color tint).
                c.drawCircle(12, 8, 5, p);
                c.drawCircle(8, 15, 5, p);
                c.drawCircle(16, 15, 5, p);
                break;
            case GAMMA:
                // Axes with a bulging curve.
                pa.moveTo(4, 4); pa.lineTo(4, 20); pa.lineTo(21, 20);
                c.drawPath(pa, p);
                // Reset so the curve is drawn without stroking the axes again.
                pa.reset();
                // Curve starts inside the axes at (6, 18) and ends at (21, 5); its control points
                // keep it low first, then pull it sharply up.
                pa.moveTo(6, 18); pa.cubicTo(13, 18, 9, 7, 21, 5);
                c.drawPath(pa, p);
                break;
            case SHARPNESS:
                // Triangle outline with a vertical center line (sharp).
                pa.moveTo(12, 4); pa.lineTo(21, 20); pa.lineTo(3, 20); pa.close();
                c.drawPath(pa, p);
                c.drawLine(12, 9, 12, 16, p);
                break;
            // Unknown types fall here and draw nothing, but the outer restore below still runs,
            // keeping the canvas save count balanced.
            default:
                break;
        }
        // Undoes the translate and scale so anything drawn after this drawable sees the caller's
        // canvas state.
        c.restore();
    }

    /**
     * Overwrites the alpha of the color given at construction and keeps it for every later draw.
     */
    @Override public void setAlpha(int a) { p.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    /**
     * Always reports translucent, since the area around the strokes is left undrawn.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
