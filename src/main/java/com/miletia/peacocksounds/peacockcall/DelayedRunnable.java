package com.miletia.peacocksounds.peacockcall;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread from the time it is posted until cancel().
 * The caller posts {@link #runnable} itself and sets {@link #scheduled}; the runnable posts itself
 * again while scheduled is set.
 */
final class DelayedRunnable
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis;
    final Runnable runnable;
    boolean scheduled;

    DelayedRunnable(Runnable task) {
        this(task, 500);
    }

    DelayedRunnable(final Runnable task, long delayMillis) {
        this.delayMillis = delayMillis;
        this.runnable = new Runnable()
        {
            @Override
            public void run() {
                task.run();
                if (scheduled) {
                    handler.postDelayed(this, DelayedRunnable.this.delayMillis);
                }
            }
        };
    }

    /** Stops the repeats; a run already posted is removed. */
    void cancel() {
        scheduled = false;
        handler.removeCallbacks(runnable);
    }
}
