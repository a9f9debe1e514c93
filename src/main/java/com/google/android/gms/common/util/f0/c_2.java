package com.google.android.gms.common.util.f0;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@KeepForSdk
public class c_2 implements ThreadFactory {
    private final AtomicInteger b = new AtomicInteger();
    private final ThreadFactory c = Executors.defaultThreadFactory();
    private final String a;

    @KeepForSdk
    public c_2(@NonNull String str) {
        Preconditions.checkNotNull(str, "Name must not be null");
        this.a = str;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread newThread = this.c.newThread(new d_2(runnable, 0));
        String str = this.a;
        int andIncrement = this.b.getAndIncrement();
        // Appends a per-factory counter from 0, e.g. name "io" gives "io[0]", then "io[1]"; 13
        // extra chars fit brackets plus any int.
        newThread.setName(new StringBuilder(str.length() + 13).append(str).append("[").append(andIncrement).append("]").toString());
        return newThread;
    }
}
