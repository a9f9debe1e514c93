/*
 * Stand-in for a Play services internal under its shrunk name: the null check, handed on to
 * play-services-basement's Preconditions.
 */
package com.google.android.gms.common.internal;

public final class r {
    private r() {
    }

    public static Object a(Object reference, String message) {
        return Preconditions.checkNotNull(reference, message);
    }
}
