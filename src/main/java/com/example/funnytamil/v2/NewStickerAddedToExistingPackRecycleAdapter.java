/*
 * Shows a capped horizontal list of newly added stickers. Each cell loads its image from the
 * sticker's URL. Tapping a cell finds the sticker's parent pack in StickerRepository by
 * parentIdentifier, logs an analytics event with the pack and sticker file, and opens
 * NewStickerPackDetailsActivity for that pack with the up button shown. The analytics instance is
 * set in onCreateViewHolder, which always runs before any bind.
 */
package com.example.funnytamil.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.funnytamil.R;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

class NewStickerAddedToExistingPackRecycleAdapter extends RecyclerView.Adapter<NewStickerAddedToExistingPackItemViewHolder> {
    List<NewSticker> newStickers;
    private FirebaseAnalytics mFirebaseAnalytics;

    public NewStickerAddedToExistingPackRecycleAdapter(List<NewSticker> newStickerList) {
        newStickers = newStickerList;
    }


    @Override
    public int getItemCount() {
        // Only the first 20 stickers are shown. For example, 35 stickers shows 20, and 7 shows all
        // 7.
        return Math.min(newStickers.size(), 20);
    }

    @Override
    public void onBindViewHolder(@NonNull NewStickerAddedToExistingPackItemViewHolder newStickerAddedToExistingPackItemViewHolder, int i) {


        newStickerAddedToExistingPackItemViewHolder.container.setClickable(true);

        // The listener captures the position from bind time. The pack is looked up when the cell
        // is tapped, not when it is bound.
        newStickerAddedToExistingPackItemViewHolder.container.setOnClickListener(view -> {
            NewStickerPack stickerPack = null;
            for (NewStickerPack pack : StickerRepository.getInstance().getStickerPacks()) {
                // Takes the first pack whose identifier equals the sticker's parentIdentifier. The
                // repository list must already be filled by the entry screen.
                if (pack.identifier.equals(newStickers.get(i).parentIdentifier)) {
                    stickerPack = pack;
                    break;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, stickerPack.identifier);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stickerPack.name);
            bundle.putString("sticker_clicked", newStickers.get(i).imageFile);
            mFirebaseAnalytics.logEvent("open_pack_from_sticker_view", bundle);

            Intent intent = new Intent(newStickerAddedToExistingPackItemViewHolder.container.getContext(), NewStickerPackDetailsActivity.class);
            intent.putExtra("show_up_button", true);
            // The details screen receives only the pack identifier, not the pack object.
            intent.putExtra("sticker_pack_id", stickerPack.identifier);
            newStickerAddedToExistingPackItemViewHolder.container.getContext().startActivity(intent);
        });


        newStickerAddedToExistingPackItemViewHolder.imageView.setImageURI(Uri.parse(newStickers.get(i).imageURL));
    }

    @NonNull
    @Override
    public NewStickerAddedToExistingPackItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        View view = LayoutInflater.from(context).inflate(R.layout.item_new_sticker_to_existing_pack, viewGroup, false);
        return new NewStickerAddedToExistingPackItemViewHolder(view);
    }
}
