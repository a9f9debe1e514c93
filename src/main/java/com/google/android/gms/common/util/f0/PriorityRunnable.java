package com.google.android.gms.common.util.f0;

import android.os.Process;

import androidx.annotation.NonNull;

/**
 * Wraps a thread factory's task: the new thread takes the given priority, then runs the task.
 */
final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    PriorityRunnable(@NonNull Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(this.priority);
        this.runnable.run();
    }
}
