/*
 * Holds a service object fixed at construction and returns that same object unchanged to a bound
 * client through getService.
 */
package com.renvetro.ahmad;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a bound client in the same process gets the service
 * from it.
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
