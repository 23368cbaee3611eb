package com.valtarex.sort;

/**
 * Null-safe key comparisons shared by the comparators in this package.
 */
final class SortUtil {

    private SortUtil() {
    }

    /**
     * Case-insensitive; null sorts as empty text.
     */
    static int compareText(String a, String b) {
        return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
    }

    /**
     * Null counts as 0.
     */
    static int compareNumbers(Long a, Long b) {
        long x = a == null ? 0 : a;
        long y = b == null ? 0 : b;
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    static Long sum(Long a, Long b) {
        return (a == null ? 0 : a) + (b == null ? 0 : b);
    }
}
