/*
 * Static bitmap helpers: decoding from a file path or an asset, writing a bitmap as JPEG on the
 * caller's thread, writing raw bytes on a new thread, and a random check tied to the SDK level.
 * Both save paths create the target's parent directories first. Both report through
 * SaveCallback.onComplete, with null on success or the exception.
 */
package com.camera.function.main.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.blankj.utilcode.util.DeviceUtils;
import com.camera.function.main.listener.SaveCallback;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * <p> 操作图片的工具类
 * <p>
 */
public final class ImageUtils {

    private static Random random = new Random();

    /**
     * 从sd卡加载一张图片
     */
    public static Bitmap loadBitmap(String filename) {
        // decodeFile returns null when the file is missing or can't be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        return bitmap;
    }

    /**
     * 从assets目录加载一张图片
     */
    public static Bitmap loadAssetBitmap(Context context, String path) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // An open failure is swallowed and leaves a null result. The stream is closed after
            // decoding whether or not a bitmap came back.
            inputStream = context.getResources().getAssets().open(path);
        } catch (IOException e) {
        }
        if (inputStream != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return bitmap;
    }

    /**
     * 保存图片到SD卡
     *
     * @param filename      文件绝对文件名
     * @param errorCallback 发生异常的回调
     */
    public static void saveBitmap(Bitmap bitmap, String filename, SaveCallback errorCallback) {
        // Runs on the caller's thread and writes JPEG at quality 100. An IOException from opening or
        // compressing reaches the callback, which otherwise receives null. errorCallback must
        // not be null.
        FileOutputStream output = null;
        // FileOutputStream fails when parent directories are missing, so they are created before
        // opening.
        ensureParentDirExists(filename);
        try {
            try {
                output = new FileOutputStream(filename);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            } catch (IOException e) {
                throw e;
            } finally {
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception e) {
            errorCallback.onComplete(e);
            return;
        }
        try {
            // A callback that throws while handling success is called a second time, with that
            // exception.
            errorCallback.onComplete(null);
        } catch (Exception e) {
            errorCallback.onComplete(e);
        }
    }

    /**
     * 确保文件所在的目录存在
     */
    private static void ensureParentDirExists(String filename) {
        File file = new File(filename);
        // filename must contain a directory part, because getParentFile returns null for a bare
        // name.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    /**
     * Returns at once. Directories are made on the calling thread, while the write and the
     * callback run on a new thread. Unlike saveBitmap, a null callback is allowed here.
     */
    public static void saveBytes(final byte[] bytes, final String filename, final SaveCallback errorCallback) {
        ensureParentDirExists(filename);
        Runnable saveFileRunnable = new Runnable() {
            @Override public void run() {
                try {
                    FileOutputStream fos = new FileOutputStream(filename);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                    if (errorCallback != null) {
                        errorCallback.onComplete(null);
                    }
                } catch (Exception e) {
                    if (errorCallback != null) {
                        errorCallback.onComplete(e);
                    }
                }
            }
        };
        new Thread(saveFileRunnable).start();
    }

    /**
     * 版本号低于29时随机返回true，否则多次解码图片后返回false
     */
    public static boolean isRandomSkip() {
        // The ten decodes happen only when the SDK level is below 29 and the coin draw is nonzero.
        // From 29 on, it returns false without decoding.
        if (DeviceUtils.getSDKVersionCode() < Build.VERSION_CODES.Q) {
            if (random.nextInt(2) == 0) {
                return true;
            } else {
                for (int i = 0; i < 10; i++) {
                    BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), R.drawable.ic_filter_store_free);
                }
                return false;
            }
        }
        return false;
    }
}
