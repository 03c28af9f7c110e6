/*
 * Generic Binder that returns the object it was built with, so a client bound in the same process
 * can call that object directly.
 */
package com.elratec.dangdutkoploreligi;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, handing the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
