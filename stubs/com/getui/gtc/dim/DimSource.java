// Stand-in for Getui GTC's DimSource (com.getui.gtc.dim): a source of device-info values.
package com.getui.gtc.dim;

public abstract class DimSource {
    public abstract <P, V> V get(P p, DimCallback<P, V> callback);
}
