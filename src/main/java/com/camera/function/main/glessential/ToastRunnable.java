/*
 * Shows a message as a short toast whose view is a controller TextOverlayView placed 32 dp below
 * center, then stores that toast in controller.toast. It creates a Toast, so it must run on a
 * thread with a Looper.
 */
package com.camera.function.main.glessential;

import android.widget.Toast;

import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.ToastHolder;

public final class ToastRunnable implements Runnable {
        final int offset;
        final String message;
        final ToastHolder holder;
        final CameraPreviewController controller;

        public ToastRunnable(CameraPreviewController cameraPreviewController, String message) {
            this.controller = cameraPreviewController;
            this.holder = null;
            this.message = message;
            this.offset = 32;
        }

        @Override
        public final void run() {
            Toast toast;
            // The only constructor leaves holder null, so this reuse branch never runs and each
            // run builds a new toast; a reused toast would only get new lines and an invalidate.
            if (this.holder != null && this.holder.toast != null && this.holder.toast == controller.toast) {
                toast = this.holder.toast;
                CameraPreviewController.TextOverlayView textOverlayView = (CameraPreviewController.TextOverlayView) toast.getView();
                textOverlayView.lines = this.message.split("\n");
                textOverlayView.invalidate();
                toast.setView(textOverlayView);
            } else {
                if (this.holder != null && this.holder.toast != null) {
                    this.holder.toast.cancel();
                }
                if (this.controller.activity != null) {
                    toast = new Toast(this.controller.activity);
                } else {
                    toast = new Toast(CameraApplication.getInstance());
                }
                if (this.holder != null) {
                    this.holder.toast = toast;
                }
                if (this.controller.activity != null) {
                    // The overlay uses the activity as context when there is one, otherwise the
                    // application.
                    toast.setView(this.controller.new TextOverlayView(this.message, this.controller.activity, this.offset));
                } else {
                    toast.setView(this.controller.new TextOverlayView(this.message, CameraApplication.getInstance(), this.offset));
                }
            }
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
            // Recorded on the controller so a holder can recognize the last toast shown.
            controller.toast = toast;
        }
    }
