/*
 * Holds one int resource id as a static final, set once when the class loads.
 */
package com.pelnemex.mvvmframework;

public final class LayoutIds {
    public static final int resId;

    static {
        resId = 2131492985;
    }
}
