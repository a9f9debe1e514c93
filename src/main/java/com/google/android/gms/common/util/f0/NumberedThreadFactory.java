/*
 * Builds threads named from a base name plus a running counter, such as io[0], then io[1]. Each
 * thread comes from the JVM's default factory and runs its task through a PriorityRunnable, which
 * first sets the default Android priority.
 */
package com.google.android.gms.common.util.f0;

import android.os.Process;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@KeepForSdk
public class NumberedThreadFactory implements ThreadFactory {
    /**
     * The counter belongs to this factory instance, so two factories with the same name both start
     * at 0. getAndIncrement keeps the numbers unique even when threads are created concurrently.
     */
    private final AtomicInteger nextNumber = new AtomicInteger();
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;

    @KeepForSdk
    public NumberedThreadFactory(@NonNull String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));
        // Appends a per-factory counter from 0, e.g. name "io" gives "io[0]", then "io[1]"; 13
        // extra chars fit brackets plus any int.
        newThread.setName(new StringBuilder(this.name.length() + 13).append(this.name).append("[").append(this.nextNumber.getAndIncrement()).append("]").toString());
        return newThread;
    }
}
