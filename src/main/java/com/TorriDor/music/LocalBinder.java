package com.TorriDor.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of an in-process service: clients reach the service through it directly. */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
