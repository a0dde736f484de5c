package com.miletia.peacocksounds.peacockcall;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique in this process, e.g. request codes of pending intents. */
final class IdGenerator
{
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
