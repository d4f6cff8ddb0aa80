/*
 * Counts up from 1 atomically, so callers on any thread get distinct codes.
 */
package com.brisalix.jlab.com;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
