/*
 * Holds the service only weakly, so the binder never keeps it alive. Clients must expect
 * serviceRef.get() to return null.
 */
package com.welbera.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the in-process service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
