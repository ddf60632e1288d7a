/*
 * Runs tasks on one background thread but keeps only the newest: submitting cancels the previous
 * Future with interruption, so a queued task never starts and a running one must check its
 * interrupt flag to stop.
 */
package org.priroto.snowflake.notes.data;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LatestTaskExecutor implements Executor {

    private ExecutorService executor;

    private Future<?> activeTask;

    public LatestTaskExecutor() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public synchronized void execute(@NonNull final Runnable runnable) {
        // A new task cancels the one still pending or running
        if (activeTask != null && !activeTask.isCancelled()) activeTask.cancel(true);
        activeTask = executor.submit(runnable);
    }
}
