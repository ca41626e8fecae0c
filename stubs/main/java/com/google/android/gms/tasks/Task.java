/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which is
 * served only as an AAR that works through Google Play services. A task here is already complete;
 * like the real one, it calls its listeners later on the main thread, never inside the add call.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forFailure(Exception failure) { return new Task<>(null, failure); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) MAIN.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) MAIN.post(() -> listener.onFailure(failure));
        return this;
    }
}
