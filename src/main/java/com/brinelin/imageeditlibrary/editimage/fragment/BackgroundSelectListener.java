package com.brinelin.imageeditlibrary.editimage.fragment;

/**
 * Told of the item picked in a background list. Position 0 of every list is plain white.
 */
public interface BackgroundSelectListener {

    /** path is the picture's file; null at position 0. */
    void onBitmapSelected(int position, String path);

    /** color is hex without '#', for example "FF0000". */
    void onColorSelected(int position, String color);
}
