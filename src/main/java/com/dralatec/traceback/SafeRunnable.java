package com.dralatec.traceback;

/**
 * A Runnable whose failures are logged instead of reaching the looper.
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            LogUtils.LogError("SafeRunnable", "deferred work failed", t);
        }
    }

    public abstract void safeRun();
}
