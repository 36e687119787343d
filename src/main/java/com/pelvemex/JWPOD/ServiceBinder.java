/*
 * Wraps a service for local binding. Clients reach it through serviceRef.get(), which gives null
 * once the service has been garbage-collected.
 */
package com.pelvemex.JWPOD;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It only holds a weak reference, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
