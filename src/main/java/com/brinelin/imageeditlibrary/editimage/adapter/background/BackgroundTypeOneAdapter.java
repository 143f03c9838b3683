package com.brinelin.imageeditlibrary.editimage.adapter.background;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundSelectListener;
import com.brinelin.imageeditlibrary.editimage.utils.download.BackgroundResource;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Lists background set one: position 0 is plain white, the set's pictures follow. The adapters
 * of sets three and four differ only in their pictures.
 */
public class BackgroundTypeOneAdapter extends BackgroundListAdapter {
    private File[] files;

    public BackgroundTypeOneAdapter(Context context, BackgroundSelectListener listener) {
        this(context, listener, 0);
    }

    /** set indexes BackgroundResource's sets. */
    BackgroundTypeOneAdapter(Context context, BackgroundSelectListener listener, int set) {
        super(context, listener);
        files = BackgroundResource.getFiles(context, set);
    }

    @Override
    void show(ImageView image, int position) {
        if (position == 0) {
            image.setImageDrawable(new ColorDrawable(Color.WHITE));
        } else {
            Glide.with(context).load(files[position - 1]).into(image);
        }
    }

    @Override
    void picked(int position) {
        listener.onBitmapSelected(position, position == 0 ? null : files[position - 1].getPath());
    }

    @Override
    public int getItemCount() {
        return files.length + 1;
    }

    /** Marks the white item, which the background starts from. */
    public void selectFirstItem() {
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    /** Lets go of the context, the listener and the pictures; only white is left. */
    public void release() {
        context = null;
        listener = null;
        files = new File[0];
        notifyDataSetChanged();
    }
}
