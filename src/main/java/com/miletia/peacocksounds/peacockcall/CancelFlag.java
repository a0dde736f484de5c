package com.miletia.peacocksounds.peacockcall;

/** A cancel token that is a flag, set once. */
final class CancelFlag implements CancelToken
{
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
