package com.ixlevan.makasarradios;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Hands a bound client its service, held weakly so that the binder doesn't keep the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
