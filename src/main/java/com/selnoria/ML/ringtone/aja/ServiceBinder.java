/*
 * A Binder that carries a weak reference to a service, so a client in the same process can reach
 * it.
 */
package com.selnoria.ML.ringtone.aja;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The weak reference does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must expect get() to return null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
