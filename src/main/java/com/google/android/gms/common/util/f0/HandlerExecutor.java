/*
 * Runs each task later on the thread of the looper given at construction, through a Handler bound
 * to that looper.
 */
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
public class HandlerExecutor implements Executor {
    private final Handler handler;

    @KeepForSdk
    public HandlerExecutor(@NonNull Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public final void execute(@NonNull Runnable runnable) {
        // A false result from post is ignored.
        this.handler.post(runnable);
    }
}
