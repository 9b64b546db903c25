/*
 * Adapts a wrapped view to the footer role. When that view is itself a RefreshInternal, g gives it
 * a dynamic RefreshKernel proxy instead of the real kernel. invoke then redirects three kernel
 * methods to counterparts on the real kernel and forwards every other call by reflection. g finds
 * those three methods at runtime by calling them on the proxy before the real kernel is stored in
 * c, so invoke records each one as it arrives.
 */
package com.scwang.smartrefresh.layout.impl;

import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RefreshFooterWrapper extends RefreshInternalWrapper implements RefreshFooter, InvocationHandler {

    //<editor-fold desc="属性命令">
    public RefreshKernel c;

    /**
     * Filled by invoke in the order d, e, f, which is not the declaration order: after g, d holds
     * h, e holds c and f holds b. Once set, these fields are never cleared.
     */
    public Method d;
    public Method f;
    public Method e;
    //</editor-fold>

    //<editor-fold desc="构造方法">
    protected RefreshFooterWrapper() {
        super(null);
    }
    //</editor-fold>

    //<editor-fold desc="RefreshFooter">
    @Override
    public final void g(RefreshKernel refreshKernel, int height, int extendHeight) {
        View thisView = this.a;
        if (thisView instanceof RefreshInternal) {
            RefreshKernel proxyKernel = (RefreshKernel) Proxy.newProxyInstance(RefreshKernel.class.getClassLoader(), new Class[] { RefreshKernel.class },this);
            // These calls must come before c is assigned. While c is still null, invoke forwards
            // nothing and only records the Method objects, so reordering the calls would swap the
            // redirections.
            proxyKernel.h(0);
            proxyKernel.c();
            proxyKernel.b(false);
            this.c = refreshKernel;
            ((RefreshInternal)thisView).g(proxyKernel, height, extendHeight);
        } else {
            // A plain view gets no proxy and c stays unset; only its layout param a, if present,
            // is passed to the kernel's a.
            ViewGroup.LayoutParams lp = thisView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                refreshKernel.a(((SmartRefreshLayout.LayoutParams) lp).a);
            }
        }
    }

    @Override
    public final boolean h() {
        View thisView = this.a;
        if (thisView instanceof RefreshFooter) {
            return ((RefreshFooter) thisView).h();
        }
        // False when the wrapped view is not a RefreshFooter.
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="InvocationHandler">
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object value = null;
        if (c != null) {
            if (method.equals(d)) {
                c.a((Integer) args[0]);
            } else if (method.equals(e)) {
                c.f();
            } else if (method.equals(f)) {
                c.e((Boolean) args[0]);
            } else {
                value = method.invoke(c, args);
            }
        }

        Class<?> ret = method.getReturnType();
        // Methods that return RefreshKernel hand back the proxy, so chained calls stay routed
        // through this handler. Only such methods can be recorded.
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
