/*
 * A single shared DimSource whose get logs each call through b_2 and then returns the supplied
 * callback's result for the parameter, or null when no callback is given.
 */
package com.getui.gs;

import com.getui.gs.h.b_2;
import com.getui.gtc.dim.DimCallback;
import com.getui.gtc.dim.DimSource;

public class SdkSource extends DimSource {

    public static final SdkSource INSTANCE = new SdkSource();

    private SdkSource() {
    }

    @Override
    public <P, V> V get(P p, DimCallback<P, V> callback) {
        b_2.a_2.a().a.d("dim sys call from ido");
        if (callback != null) {
            return callback.get(p);
        }
        return null;
    }
}
