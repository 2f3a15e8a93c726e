/*
 * Hands a service to the screens bound to it without the binder holding it strongly.
 */
package com.syratix.khalildidi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. A bound screen takes the running service
 * from serviceReference; the weak reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so callers must check before
        // use.
        serviceReference = new WeakReference<T>(service);
    }
}
