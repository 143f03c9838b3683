/*
 * Stand-in for the Play-services Tasks API (com.google.android.gms.tasks), which no registry serves
 * here: a task that ends once, telling its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean complete;
    private T result;
    private Exception exception;

    public void succeed(T value) {
        result = value;
        complete = true;
    }

    public void fail(Exception e) {
        exception = e;
        complete = true;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        // In this stub, a listener added before succeed or fail is never called, unlike Play
        // services, which calls it once the task completes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (complete && exception == null) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (complete && exception != null) {
                    listener.onFailure(exception);
                }
            }
        });
        return this;
    }
}
