package com.miletia.peacocksounds.peacockcall;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients reach the service through it. */
class ServiceBinder<T> extends Binder
{
    /** Weak, so a client that keeps the binder does not keep a destroyed service. */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
