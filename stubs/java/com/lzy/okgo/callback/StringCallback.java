/* Stand-in for OkGo's StringCallback (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.callback;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return response.body().string();
    }
}
