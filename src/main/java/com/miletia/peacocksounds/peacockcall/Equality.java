/*
 * A null first argument equals only null; otherwise its equals method decides.
 */
package com.miletia.peacocksounds.peacockcall;

/** Null-safe equality. */
final class Equality
{
    private Equality() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
