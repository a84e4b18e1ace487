package com.mivorio.dev756127.app887496;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client a weak reference to the service. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
