package com.google.android.gms.common.util.f0;

import android.os.Process;

import androidx.annotation.NonNull;

/**
 * Wraps a thread factory's task: the new thread takes the given priority, then runs the task.
 */
final class d_2 implements Runnable {
    private final Runnable a;
    private final int b;

    d_2(@NonNull Runnable runnable, int priority) {
        this.a = runnable;
        this.b = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(this.b);
        this.a.run();
    }
}
