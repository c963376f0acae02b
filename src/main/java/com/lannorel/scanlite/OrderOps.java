/*
 * Static helpers for library ordering and view rules, with no shared state and nothing stored
 * between calls. They compare names and timestamps, test container membership, and reorder lists
 * by moving one item, moving a group, or writing a filtered order back into the full list. They
 * also clamp values for sliders, grid columns and zoom, offset overlays, test whether a drop lands
 * on a folder, and pick which empty state to show. Only move and moveGroup change the list they
 * are given; applyVisibleOrder returns a new copy.
 */
package com.lannorel.scanlite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Pure folder/document ordering rules kept outside Android UI wiring. */
public final class OrderOps {
    /**
     * Symmetric bounds for the eight values customInitial returns, in the same order: index 2
     * allows ±180 and every other index ±100.
     */
    public static final int[] CUSTOM_LIMITS = {100, 100, 180, 100, 100, 100, 100, 100};

    private OrderOps() {}

    public static int cmpLong(long a, long b, boolean asc) {
        int c = Long.compare(a, b);
        return asc ? c : -c;
    }

    /**
     * Null counts as empty, and empty names always sort after non-empty ones whatever asc is, so
     * ("", "b", false) gives 1.
     */
    public static int cmpName(String a, String b, boolean asc) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        if (left.isEmpty() != right.isEmpty()) return left.isEmpty() ? 1 : -1;
        int c = left.compareToIgnoreCase(right);
        return asc ? c : -c;
    }

    /**
     * Null and empty are treated as the same container, and the match is exact and case-sensitive.
     */
    public static boolean inContainer(String container, String existing) {
        String wanted = container == null ? "" : container;
        String actual = existing == null ? "" : existing;
        return actual.equals(wanted);
    }

    /** Every page is visible when all folders are shown; otherwise only pages in the container. */
    public static boolean pageVisible(String container, String page, boolean allFolders) {
        return allFolders || inContainer(container, page);
    }

    /** First and last index whose flag equals the wanted value, or -1 when none does. */
    public static int[] groupRange(boolean[] selected, boolean root) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] != root) continue;
            if (first < 0) first = i;
            last = i;
        }
        return new int[]{first, last};
    }

    public static <T> boolean move(List<T> list, int from, int to) {
        if (list == null || from < 0 || from >= list.size()) return false;
        // The destination is clamped rather than rejected, so in a five-item list move(1, 9)
        // targets index 4, and the item ends at that index of the final list.
        int target = Math.max(0, Math.min(list.size() - 1, to));
        if (target == from) return false;
        list.add(target, list.remove(from));
        return true;
    }

    /**
     * Applies a filtered visual order back into the persisted full list in the
     * exact slots already occupied by the visible items. Hidden values keep
     * their slots; if the visible list has duplicates or does not match the
     * full list's items exactly once each, the full list is returned unchanged.
     */
    public static <T> ArrayList<T> applyVisibleOrder(List<T> full,
                                                     List<T> visible) {
        // The caller's list is copied, so every early return hands back an unchanged copy.
        ArrayList<T> out = new ArrayList<>(full);
        if (visible == null || visible.isEmpty()) return out;
        HashSet<T> visibleSet = new HashSet<>(visible);
        if (visibleSet.size() != visible.size()) return out;

        HashSet<T> present = new HashSet<>();
        for (T item : full) {
            // If a visible item appears twice in full, there is no single slot to write it to, so
            // the order is left alone.
            if (visibleSet.contains(item) && !present.add(item)) {
                return out;
            }
        }
        // A visible item that is missing from full leaves the sizes unequal and cancels the
        // reorder.
        if (present.size() != visibleSet.size()) return out;

        int next = 0;
        // Slots are filled in visible order, so full [A,B,C,D] with visible [D,B] becomes
        // [A,D,C,B].
        for (int i = 0; i < out.size() && next < visible.size(); i++) {
            if (visibleSet.contains(out.get(i))) {
                out.set(i, visible.get(next++));
            }
        }
        return out;
    }

    /** Offsets an overlay position by the scroll delta minus its anchor. */
    public static float[] overlayPos(float x, float y,
                                     float scrollDx, float scrollDy,
                                     float anchorBefore, float anchorAfter) {
        // x subtracts anchorBefore and y subtracts anchorAfter, so (10,20) with deltas (5,5) and
        // anchors (2,3) gives (13,22).
        return new float[]{
                x + scrollDx - anchorBefore,
                y + scrollDy - anchorAfter
        };
    }

    public static int pinchColumns(int current, boolean zoomOut) {
        // current is clamped to 1..4 first, so an out-of-range 7 with zoomOut still steps down to
        // 3.
        int base = Math.max(1, Math.min(4, current));
        return zoomOut ? Math.max(1, base - 1) : Math.min(4, base + 1);
    }

    public static int[] indexRange(int a, int b) {
        return new int[]{Math.min(a, b), Math.max(a, b)};
    }

    /** Moves only items currently present, dropping ghosts and duplicates first. */
    public static <T> boolean moveGroup(List<T> list, List<T> group, int target) {
        if (list == null || group == null || group.isEmpty()) return false;
        // Only items found in list are kept, each once, in the group's own order.
        ArrayList<T> cleanGroup = new ArrayList<>();
        for (T item : group) {
            if (list.contains(item) && !cleanGroup.contains(item)) {
                cleanGroup.add(item);
            }
        }
        if (cleanGroup.isEmpty()) return false;
        // The clamp keeps the whole group inside the list, so a six-item list with a two-item
        // group and target 10 gives 4.
        int wanted = Math.max(0, Math.min(list.size() - cleanGroup.size(), target));
        boolean alreadyThere = true;
        for (int i = 0; i < cleanGroup.size(); i++) {
            // This check compares references, not equals, and when every slot already holds the
            // group in order, no change is reported.
            if (list.get(wanted + i) != cleanGroup.get(i)) {
                alreadyThere = false;
                break;
            }
        }
        if (alreadyThere) return false;
        // removeAll drops every equal occurrence, so the list can shrink by more than the group
        // size; the clamp on the next line keeps the insert index valid.
        list.removeAll(cleanGroup);
        list.addAll(Math.max(0, Math.min(list.size(), wanted)), cleanGroup);
        return true;
    }

    public static float[] customInitial(float[] saved, boolean follow) {
        float[] out = new float[8];
        // Returns all zeros when not following or nothing is saved; a shorter array leaves its
        // trailing slots at zero.
        if (!follow || saved == null) return out;
        for (int i = 0; i < 8 && i < saved.length; i++) {
            float value = saved[i];
            // NaN and infinite values become 0 before clamping, so they never reach the sliders.
            if (Float.isNaN(value) || Float.isInfinite(value)) value = 0f;
            int limit = CUSTOM_LIMITS[i];
            out[i] = Math.max(-limit, Math.min(limit, value));
        }
        return out;
    }

    public static int sliderProgress(float value, int limit) {
        // Maps [-limit, limit] onto [0, 2*limit]; with limit 100, value -30.4 rounds to -30 and
        // gives progress 70.
        return Math.round(Math.max(-limit, Math.min(limit, value))) + limit;
    }

    public static int sliderValue(int progress, int limit) {
        // Inverse of sliderProgress: progress 70 with limit 100 gives -30, and out-of-range
        // progress is clamped.
        return Math.max(-limit, Math.min(limit, progress - limit));
    }

    public static boolean connectErrorVisible(String errorCode,
                                              long activeId) {
        // A whitespace-only code counts as no error, and a non-positive id never shows one.
        return errorCode != null && !errorCode.trim().isEmpty()
                && activeId > 0L;
    }

    /**
     * Precedence for the empty-library surfaces; 0 means no empty state is shown.
     */
    public static int emptyKind(int total, int visible, int pending,
                                boolean hasSearch, boolean loadFailed) {
        // Pending work hides every empty state; an active search (3) outranks a load failure (2);
        // 1 needs both counts at zero.
        if (pending > 0) return 0;
        if (hasSearch) return 3;
        if (loadFailed) return 2;
        return (total == 0 && visible == 0) ? 1 : 0;
    }

    public static boolean isDropOnFolder(float x,
                                         float y,
                                         float left,
                                         float top,
                                         float width,
                                         float height) {
        // A zero or negative size never accepts. A 12% inset on each side leaves only the middle
        // as a hit, so with left 0 and width 100, x must be between 12 and 88.
        if (width <= 0f || height <= 0f) return false;
        float insetX = width * 0.12f;
        float insetY = 0.12f * height;
        return x >= left + insetX
                && x <= left + width - insetX
                && y >= top + insetY
                && y <= top + height - insetY;
    }
}
