/* Stand-in for OkGo's HttpUtils (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.utils;

public final class HttpUtils {

    public static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
