package com.brinelin.imageeditlibrary.editimage.adapter.background;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinelin.imageeditlibrary.R;
import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundSelectListener;

/**
 * What the background lists share: square items, the selected one marked, and a tap that selects
 * its item and hands it on through picked(). Nothing is handed on once listener is null.
 */
abstract class BackgroundListAdapter extends RecyclerView.Adapter<BackgroundListAdapter.Holder> {
    public Context context;
    public BackgroundSelectListener listener;
    /** -1 while nothing is selected. */
    public int selectedPosition = -1;

    BackgroundListAdapter(Context context, BackgroundSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Shows the item at position. */
    abstract void show(ImageView image, int position);

    /** Hands the item at position to listener. */
    abstract void picked(int position);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.image.setSelected(position == selectedPosition);
        show(holder.image, position);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedPosition = position;
                notifyDataSetChanged();
                picked(position);
            }
        });
    }

    public void resetSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView;
        }
    }
}
