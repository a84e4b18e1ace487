package com.mivorio.dev756127.app887496;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents built with them
 * are never merged with one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same value. The first value is 1.
        return lastId.incrementAndGet();
    }
}
