package com.mivorio.dev842139.app994095;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a fresh one, so that no earlier
 * PendingIntent with stale extras is handed back.
 */
public class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
