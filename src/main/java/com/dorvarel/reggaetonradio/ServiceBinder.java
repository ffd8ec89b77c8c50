package com.dorvarel.reggaetonradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process: it gives them the service object itself. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
