/*
 * Binds each pack of the given list to a row with its tray image, loaded by URL, and its name, and
 * makes the row open NewStickerPackDetailsActivity for that pack. The list is kept as given, not
 * copied, so changes to it show only after a notify call. BrowseAdapter reuses onBindViewHolder
 * and PackViewHolder and adds its own button.
 */
package com.example.funnytamil.v2;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.funnytamil.R;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Lists packs with their tray image and name. Tapping one opens its details screen.
 */
class NewStickerPackRecycleAdapter extends RecyclerView.Adapter<NewStickerPackRecycleAdapter.PackViewHolder> {
    /**
     * Package-visible so that subclasses can read the pack at a position.
     */
    List<NewStickerPack> stickerPacks;

    public NewStickerPackRecycleAdapter(List<NewStickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }

    @NonNull
    @Override
    public PackViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PackViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_new_pack, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PackViewHolder holder, int i) {
        NewStickerPack stickerPack = stickerPacks.get(i);
        holder.name.setText(stickerPack.name);
        // Loads from titleURL, the remote image, not the saved tray file.
        holder.trayImage.setImageURI(stickerPack.titleURL);
        holder.itemView.setOnClickListener(view -> openPack(view.getContext(), stickerPack));
    }

    /**
     * Passes only the identifier. The details screen looks the pack up again in StickerRepository,
     * so the pack has to still be there.
     */
    static void openPack(Context context, NewStickerPack stickerPack) {
        Intent intent = new Intent(context, NewStickerPackDetailsActivity.class);
        intent.putExtra("show_up_button", true);
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        context.startActivity(intent);
    }

    static class PackViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView trayImage;
        TextView name;

        PackViewHolder(View view) {
            super(view);
            trayImage = view.findViewById(R.id.packTrayImage);
            name = view.findViewById(R.id.packName);
        }
    }
}
