// Stand-in for Getui GTC's DimCallback (com.getui.gtc.dim): reads one device-info value.
package com.getui.gtc.dim;

public interface DimCallback<P, V> {
    V get(P p);
}
