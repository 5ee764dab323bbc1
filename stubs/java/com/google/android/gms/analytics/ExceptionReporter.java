// Stand-in for Google Analytics' exception reporter: sends an uncaught exception as a fatal
// exception hit, then hands it on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler wrapped;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler wrapped, Context context) {
        this.tracker = tracker;
        this.wrapped = wrapped;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(error.toString()).setFatal(true).build());
        if (wrapped != null)
            wrapped.uncaughtException(thread, error);
    }
}
