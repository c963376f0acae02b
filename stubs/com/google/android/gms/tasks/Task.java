/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.Task), which can't be had here:
 * a task that is already complete, holding either its result or its failure.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;
    final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }
}
