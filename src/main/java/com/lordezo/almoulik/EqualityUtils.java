/*
 * Wraps Objects.equals: two nulls are equal, one null is not.
 */
package com.lordezo.almoulik;

import java.util.Objects;

/** Null-safe equality. */
final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
