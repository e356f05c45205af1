package com.TorriDor.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids (e.g. PendingIntent request codes) that differ on each call. */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
