/*
 * Gives same-process clients the service through serviceReference; a client must handle get()
 * returning null once the service has been collected.
 */
package com.lordezo.almoulik;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
