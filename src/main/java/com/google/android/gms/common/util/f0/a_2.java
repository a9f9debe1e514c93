package com.google.android.gms.common.util.f0;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.concurrent.Executor;

/**
 * Executor object that posts tasks to the supplied handler.
 */
@KeepForSdk
public class a_2 implements Executor {
    /**
     * Tasks run later on the given looper's thread; if that looper has quit, post drops them
     * without error.
     */
    private final Handler a;

    @KeepForSdk
    public a_2(@NonNull Looper looper) {
        this.a = new Handler(looper);
    }

    @Override
    public final void execute(@NonNull Runnable runnable) {
        this.a.post(runnable);
    }
}
