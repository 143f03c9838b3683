package com.camera.function.main.listener;

public interface SaveCallback {
    /** Called once the save ends: null on success, else what went wrong. */
    void onComplete(Exception e);
}
