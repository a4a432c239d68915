package com.lordezo.almoulik;

/** Null-safe equality. */
final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
