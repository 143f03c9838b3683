/* Stand-in for OkGo's callback base (see com.lzy.okgo.OkGo). Its on… callbacks run on the main thread. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public abstract class Callback<T> {

    /** Turns the server's answer into the body; runs on the request's own thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void downloadProgress(Progress progress) {
    }

    public void onFinish() {
    }
}
