// Stand-in for the Getui OneID SDK's internal response holder (com.getui.oneid.a.c), as OneIDManager calls it.
package com.getui.oneid.a;

import com.getui.oneid.OneResponse;

public final class c_2 {
    static volatile OneResponse response;

    /**
     * The last OneID answer; null before initialisation.
     */
    public static OneResponse b() {
        return response;
    }
}
