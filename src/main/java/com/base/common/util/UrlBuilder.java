package com.base.common.util;

import android.net.Uri;

/**
 * Builds the URLs of the content server. The server is named by the system property
 * {@code content.server}; the hidden text stays an opaque part of the path.
 */
public final class UrlBuilder {
    public static final String SERVER_PROPERTY = "content.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8090";

    public static String decode(String hidden) {
        return StringDecoder.decode(hidden);
    }

    public static String build(String hidden) {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/" + Uri.encode(decode(hidden));
    }

    public static String getUrl(String hidden) {
        return build(hidden);
    }
}
