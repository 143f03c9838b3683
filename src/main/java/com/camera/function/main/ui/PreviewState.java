package com.camera.function.main.ui;

/** What the preview overlay shows. */
public final class PreviewState {
    public boolean focusCircleHidden;
}
