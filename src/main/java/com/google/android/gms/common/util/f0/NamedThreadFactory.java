/*
 * Builds threads that all carry one fixed name. Each thread comes from the JVM's default factory,
 * and its task is wrapped in a PriorityRunnable, so the new thread sets the default Android
 * priority before running the caller's work.
 */
package com.google.android.gms.common.util.f0;

import android.os.Process;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@KeepForSdk
public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;

    @KeepForSdk
    public NamedThreadFactory(@NonNull String name) {
        // Rejects a null name with a NullPointerException carrying this message, so the failure
        // shows up when the factory is built rather than at the first thread.
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));
        // Every thread from this factory gets this same name, replacing the default factory's
        // numbered name.
        newThread.setName(this.name);
        return newThread;
    }
}
