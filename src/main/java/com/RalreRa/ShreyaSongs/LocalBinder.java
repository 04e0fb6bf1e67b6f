/*
 * Lets a client in the same process reach the service object directly through getService.
 */
package com.RalreRa.ShreyaSongs;

import android.os.Binder;

/**
 * Hands the service itself to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder (T service)
    {
        this.service = service;
    }

    public T getService ()
    {
        return service;
    }
}
