/*
 * Binder that carries a direct reference to a service in the same process, so a bound client calls
 * it directly.
 */
package com.Galrovo.songs.safouanee;

import android.os.Binder;

/**
 * Hands a local service to the client that bound to it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
