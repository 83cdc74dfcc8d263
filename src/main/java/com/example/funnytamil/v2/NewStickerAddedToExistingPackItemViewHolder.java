/*
 * Holds one sticker thumbnail cell: the whole item view serves as the click target, and the Fresco
 * drawee inside it shows the image.
 */
package com.example.funnytamil.v2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.funnytamil.R;
import com.facebook.drawee.view.SimpleDraweeView;

class NewStickerAddedToExistingPackItemViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView imageView;
    View container;


    public NewStickerAddedToExistingPackItemViewHolder(View view) {
        super(view);
        this.container = view;
        imageView = itemView.findViewById(R.id.newStickerToExistingPack);
    }
}
