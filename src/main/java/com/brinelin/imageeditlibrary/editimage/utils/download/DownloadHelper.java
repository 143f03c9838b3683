package com.brinelin.imageeditlibrary.editimage.utils.download;

import android.content.Context;

import com.blankj.utilcode.util.ZipUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a background set's zip and unpacks it where the set lives.
 */
public final class DownloadHelper {

    /**
     * Saves url as dir/fileName, unpacks it into dir and deletes the zip. It succeeds only when
     * the zip held the set's folder, dir/resourceName. The request is tagged with context, so
     * OkGo.cancelTag(context) stops it.
     */
    public static void download(Context context, String url, final String dir, String fileName,
                                final String resourceName, final DownloadCallback callback) {
        callback.onStart();
        OkGo.<File>get(url).tag(context).execute(new FileCallback(dir, fileName) {
            @Override
            public File convertResponse(okhttp3.Response response) throws Throwable {
                File zip = super.convertResponse(response);
                try {
                    ZipUtils.unzipFile(zip, new File(dir));
                } finally {
                    zip.delete();
                }
                if (!new File(dir, resourceName).isDirectory()) {
                    throw new IOException("no " + resourceName + " in " + zip.getName());
                }
                return zip;
            }

            @Override
            public void onSuccess(Response<File> response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Response<File> response) {
                callback.onFailure();
            }
        });
    }
}
