/*
 * Stand-in for the Play-services Tasks API (com.google.android.gms.tasks), which no registry serves
 * here: a task that ends once, telling its listeners on the main thread.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
