/*
 * Hands a same-process client the service object itself; the test casts onBind's result and calls
 * getService.
 */
package com.FenveRex.sansinternet;

import android.os.Binder;

/**
 * The binder a service hands to clients in its own process.
 * @param <T> The type of the service.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * @return The bound service.
     */
    public T getService() {
        return service;
    }
}
