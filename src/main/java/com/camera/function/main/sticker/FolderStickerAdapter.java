/*
 * A RecyclerView adapter over the subfolders of one directory, for a sticker tab that downloads as
 * a whole. setFolder lists and sorts the folders and clears the selection. Each bind shows the
 * folder's first .png or .jpg by name and highlights the selected row. A tap records the row,
 * hands an EffectInfo for that folder to the listener, and repaints the list.
 */
package com.camera.function.main.sticker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.camera.function.main.sticker.data.EffectModel;
import com.camera.s9.camera.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Lists the stickers of a tab that downloads as a whole (emojis, other): each folder inside the
 * tab's folder is one sticker, shown by its first picture, and a tap chooses it.
 */
public final class FolderStickerAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Never null: a directory that cannot be listed leaves it empty, so getItemCount returns 0.
     */
    private File[] stickers = new File[0];
    /**
     * -1 means nothing is highlighted; each setFolder starts the new list this way.
     */
    public int selectedIndex = -1;
    private StickerAdapter.OnEffectChangeListener listener;

    public FolderStickerAdapter(Context context) {
        this.context = context;
    }

    public final void setOnEffectChangeListener(StickerAdapter.OnEffectChangeListener listener) {
        this.listener = listener;
    }

    /** Lists the sticker folders of dirPath by name; a missing or empty folder lists nothing. */
    public final void setFolder(String dirPath) {
        // Only directories count as stickers. A missing path makes listFiles return null, which
        // becomes an empty list.
        File[] folders = new File(dirPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        stickers = folders == null ? new File[0] : folders;
        // Sorted by path, so rows keep a stable order between listings.
        Arrays.sort(stickers);
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return stickers.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout, parent, false)) {
        };
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final File sticker = stickers[position];
        ImageView thumbView = (ImageView) holder.itemView.findViewById(R.id.effect_thumb_image);
        // The folder is listed again on every bind. The match is case-sensitive, so ".PNG" files
        // are not found.
        File[] pictures = sticker.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".png") || file.getName().endsWith(".jpg");
            }
        });
        if (pictures != null && pictures.length > 0) {
            Arrays.sort(pictures);
            // The placeholder shows while Glide loads. A folder with no picture gets the same
            // image set directly.
            Glide.with(context).load(pictures[0]).placeholder(R.drawable.ic_smile).dontAnimate().into(thumbView);
        } else {
            thumbView.setImageResource(R.drawable.ic_smile);
        }
        // Clearing the background on other rows matters because recycled rows keep the last one
        // set.
        holder.itemView.findViewById(R.id.effect_img_panel).setBackgroundResource(position == selectedIndex ? R.drawable.effect_item_selected_bg : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is used, not the bound one, so the highlight
                // follows the row after changes. It is -1 (NO_POSITION) if the row is gone.
                selectedIndex = holder.getAdapterPosition();
                if (listener != null) {
                    // The folder name serves as both id and name, and the folder path is what the
                    // renderer loads.
                    listener.onEffectSelected(new EffectModel.EffectInfo(sticker.getName(), sticker.getPath(), sticker.getName(), "effect"));
                }
                // Repaints every row, so the old highlight goes and the new one shows.
                notifyDataSetChanged();
            }
        });
    }
}
