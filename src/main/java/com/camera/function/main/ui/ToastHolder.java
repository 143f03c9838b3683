package com.camera.function.main.ui;

import android.widget.Toast;

/** Keeps the toast last shown, so the next message can reuse or cancel it. */
public final class ToastHolder {
    public Toast toast;
}
