package com.base.common;

/** An installed app that takes an image share (see SdCardUtil.queryShareTargets). */
public class ShareTarget {
    public final String packageName;

    public ShareTarget(String packageName) {
        this.packageName = packageName;
    }
}
