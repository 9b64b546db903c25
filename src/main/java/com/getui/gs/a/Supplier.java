/*
 * A generic callback whose get takes nothing and returns an R.
 */
package com.getui.gs.a;

public interface Supplier<T, R> {

    R get();
}
