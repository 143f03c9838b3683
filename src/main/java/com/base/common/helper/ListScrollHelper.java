package com.base.common.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Scrolls a list to a chosen item at its layout manager's smooth-scroll speed.
 */
public final class ListScrollHelper {

    public static void scrollToPosition(RecyclerView list, int position) {
        list.smoothScrollToPosition(position);
    }
}
