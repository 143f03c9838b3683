/* Stand-in for OkGo's download progress (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    /** -1 while the server gives no length. */
    public long totalSize;
    public float fraction;
}
