package com.brinelin.imageeditlibrary.editimage.utils.download;

/**
 * The course of one DownloadHelper download, told on the main thread.
 */
public interface DownloadCallback {

    void onStart();

    void onSuccess();

    void onFailure();
}
