package com.google.android.gms.common.util.f0;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@KeepForSdk
public class b_2 implements ThreadFactory {
    private final ThreadFactory b = Executors.defaultThreadFactory();
    private final String a;

    @KeepForSdk
    public b_2(@NonNull String str) {
        Preconditions.checkNotNull(str, "Name must not be null");
        this.a = str;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread newThread = this.b.newThread(new d_2(runnable, 0));
        // Every thread from this factory gets this same name, replacing the default factory's
        // numbered name.
        newThread.setName(this.a);
        return newThread;
    }
}
