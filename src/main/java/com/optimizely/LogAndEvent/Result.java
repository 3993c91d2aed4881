package com.optimizely.LogAndEvent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A small promise: resolved once, successfully or not, or cancelled. Handlers run when it
 * resolves, or at once if it already has.
 */
public class Result<T> {
    /**
     * An already resolved, unsuccessful result.
     */
    public static final Result FAILURE = new Result();

    static {
        // Resolved at class load, so a handler added later runs at once, with failure and a null
        // value.
        FAILURE.resolve(false, null);
    }

    @NonNull
    private final List<Handler<T>> handlers = new ArrayList<>();
    private boolean resolved;
    private boolean cancelled;
    private boolean success;
    @Nullable
    private T value;

    public void resolve(boolean success, @Nullable T value) {
        finish(success, value, false);
    }

    /**
     * Ends the result unsuccessfully; its handlers hear onCancelled.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        finish(false, null, true);
    }

    /**
     * The check and the add share one lock, so finish cannot run between them and miss the
     * handler.
     */
    public void then(@NonNull Handler<T> handler) {
        synchronized (this) {
            if (!resolved) {
                handlers.add(handler);
                return;
            }
        }
        // Already resolved: the handler runs in the calling thread before then returns.
        notify(handler);
    }

    /**
     * Waits until the result is resolved.
     *
     * @return true if it resolved successfully
     */
    public synchronized boolean getSuccess() {
        try {
            while (!resolved) {
                wait();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports failure instead of waiting on.
            Thread.currentThread().interrupt();
            return false;
        }
        return success;
    }

    /**
     * Only the first resolve or cancel counts; later calls return here and change nothing.
     */
    private void finish(boolean success, @Nullable T value, boolean cancelled) {
        List<Handler<T>> waiting;
        synchronized (this) {
            if (resolved) {
                return;
            }
            this.resolved = true;
            this.success = success;
            this.value = value;
            this.cancelled = cancelled;
            // Handlers are copied and cleared under the lock, then run outside it, so a handler
            // can call back into this result.
            waiting = new ArrayList<>(handlers);
            handlers.clear();
            // Wakes the threads blocked in getSuccess.
            notifyAll();
        }
        for (Handler<T> handler : waiting) {
            notify(handler);
        }
    }

    private void notify(@NonNull Handler<T> handler) {
        if (cancelled) {
            handler.onCancelled();
        } else {
            handler.onResolve(success, value);
        }
    }

    /**
     * Hears a result's outcome.
     */
    public static abstract class Handler<T> {
        public abstract void onResolve(boolean success, @Nullable T value);

        public void onCancelled() {
        }
    }
}
