/*
 * Holds one int resource id as a static final, set once when the class loads.
 */
package com.pelnemex.mvvmframework;

public final class StringIds {
    public static final int resId;

    static {
        resId = 2131820836;
    }
}
