package com.miletia.peacocksounds.peacockcall;

/** Asks a running load or save, from another thread, to stop. */
interface CancelToken
{
    void cancel();

    boolean isCancelled();
}
