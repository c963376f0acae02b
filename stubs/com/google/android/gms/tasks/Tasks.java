/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.Tasks): await hands back a
 * finished task's result, or its failure wrapped in an ExecutionException.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }
}
