package com.base.common;

import com.base.common.util.UrlBuilder;

/**
 * The common library's settings from its host program. The one setting is the content server,
 * which the host names with the system property content.server (see UrlBuilder). get() is null
 * while the host names none, and the library keeps what it had.
 */
public final class BaseConfig {

    private BaseConfig() {
    }

    public static BaseConfig get() {
        return System.getProperty(UrlBuilder.SERVER_PROPERTY) == null ? null : new BaseConfig();
    }
}
