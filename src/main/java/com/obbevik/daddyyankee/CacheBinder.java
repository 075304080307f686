package com.obbevik.daddyyankee;

import android.os.Binder;

/**
 * The binder that a bound service hands its clients: the service itself.
 */
class CacheBinder<T> extends Binder {
    private final T service;

    CacheBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
