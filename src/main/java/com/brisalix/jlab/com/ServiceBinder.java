/*
 * Lets a local service hand clients a binder holding a weak reference to itself; get() returns
 * null once the service has been collected.
 */
package com.brisalix.jlab.com;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns: it holds the service, weakly so that a binder kept by
 * a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
