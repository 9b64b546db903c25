/*
 * Adapts a wrapped view to the header role with the same proxy scheme as the footer wrapper, but
 * with the roles swapped. g warms up a RefreshKernel proxy by calling a, f and e on it while c is
 * still null, which makes invoke record those methods. After c is set, invoke turns calls to them
 * into h, c and b on the real kernel and forwards all other calls by reflection.
 */
package com.scwang.smartrefresh.layout.impl;

import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RefreshHeaderWrapper extends RefreshInternalWrapper implements RefreshHeader, InvocationHandler {

    //<editor-fold desc="属性方法">
    public RefreshKernel c;

    /**
     * Filled in call order: after g, d is a, e is f and f is e. So a(x) reaches c.h(x), f()
     * reaches c.c(), and e(v) reaches c.b(v).
     */
    public Method d;
    public Method f;
    public Method e;
    //</editor-fold>

    //<editor-fold desc="构造方法">
    protected RefreshHeaderWrapper() {
        super(null);
    }
    //</editor-fold>

    //<editor-fold desc="RefreshHeader">
    @Override
    public final void g(RefreshKernel refreshKernel, int height, int extendHeight) {
        View thisView = this.a;
        if (thisView instanceof RefreshInternal) {
            RefreshKernel proxyKernel = (RefreshKernel) Proxy.newProxyInstance(RefreshKernel.class.getClassLoader(), new Class[] { RefreshKernel.class },this);
            proxyKernel.a(0);
            proxyKernel.f();
            proxyKernel.e(false);
            this.c = refreshKernel;
            ((RefreshInternal)thisView).g(proxyKernel, height, extendHeight);
        } else {
            // A view that is not a RefreshInternal gets no proxy; only its layout param a, if
            // present, goes to the kernel's h.
            ViewGroup.LayoutParams lp = thisView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                refreshKernel.h(((SmartRefreshLayout.LayoutParams) lp).a);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="InvocationHandler">
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object value = null;
        if (c != null) {
            if (method.equals(d)) {
                c.h((Integer) args[0]);
            } else if (method.equals(e)) {
                c.c();
            } else if (method.equals(f)) {
                c.b((Boolean) args[0]);
            } else {
                value = method.invoke(c, args);
            }
        }

        Class<?> ret = method.getReturnType();
        // Returning the proxy for RefreshKernel-typed methods keeps chained calls inside this
        // handler.
        if (ret.equals(RefreshKernel.class)) {
            if (c == null && RefreshKernel.class.equals(method.getDeclaringClass())) {
                if (d == null) {
                    d = method;
                } else if (e == null) {
                    e = method;
                } else if (f == null) {
                    f = method;
                }
            }
            return proxy;
        }
        return value;
    }
    //</editor-fold>

}
