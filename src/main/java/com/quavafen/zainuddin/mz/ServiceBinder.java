package com.quavafen.zainuddin.mz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns to its clients, which take the service itself
 * from serviceRef. The reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
