/*
 * Builds a new scan title from its start time, formatted in the given zone, and appends " (1)", "
 * (2)" and so on while key(candidate) is in used. Callers should fill used with key() results,
 * since lookups compare keys.
 */
package com.lannorel.scanlite;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Pure, unique date-based naming for new scans. */
final class ScanNames {
    private ScanNames() {}

    static String next(long startedAt, TimeZone zone, Collection<String> used) {
        // A non-positive start time yields an empty name.
        if (startedAt <= 0L) return "";
        SimpleDateFormat formatter =
                new SimpleDateFormat("dd-MM-yy HH.mm", Locale.US);
        formatter.setTimeZone(zone);
        String base = "DocuRay "
                + formatter.format(new Date(startedAt));
        String candidate = base;
        for (int suffix = 1; used.contains(key(candidate)); suffix++) {
            candidate = base + " (" + suffix + ")";
        }
        return candidate;
    }

    static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
