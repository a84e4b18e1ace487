package com.mivorio.dev756127.app887496;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
