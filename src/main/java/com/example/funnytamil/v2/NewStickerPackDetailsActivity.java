/*
 * Finds the pack whose identifier equals the sticker_pack_id extra by a linear search of
 * StickerRepository's packs. It then shows the pack's name and a four-column grid of its stickers,
 * each loaded from its imageURL. The show_up_button extra decides whether the action bar offers
 * Up, and Up simply finishes this screen.
 */
package com.example.funnytamil.v2;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.funnytamil.BaseActivity;
import com.example.funnytamil.R;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;

import java.util.List;

/**
 * Shows the pack of StickerRepository named by the sticker_pack_id extra, with its stickers.
 */
public class NewStickerPackDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sticker_pack_details);

        String identifier = getIntent().getStringExtra("sticker_pack_id");
        NewStickerPack stickerPack = null;
        // The first matching pack wins. The repository list is iterated directly, so it has to be
        // loaded before this screen opens.
        for (NewStickerPack pack : StickerRepository.getInstance().getStickerPacks()) {
            if (pack.identifier.equals(identifier)) {
                stickerPack = pack;
                break;
            }
        }
        if (getSupportActionBar() != null) {
            // Defaults to no Up arrow when the extra is absent; openPack always sets it to true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_up_button", false));
        }
        TextView packName = findViewById(R.id.packName);
        packName.setText(stickerPack.name);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Four stickers per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(new StickerAdapter(stickerPack.stickers));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes this screen rather than navigating to a parent, so the screen below
        // reappears as it was.
        finish();
        return true;
    }

    private static class StickerAdapter extends RecyclerView.Adapter<NewStickerAddedToExistingPackItemViewHolder> {
        private final List<NewSticker> stickers;

        StickerAdapter(List<NewSticker> stickers) {
            this.stickers = stickers;
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        @NonNull
        @Override
        public NewStickerAddedToExistingPackItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new NewStickerAddedToExistingPackItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_new_sticker_to_existing_pack, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NewStickerAddedToExistingPackItemViewHolder holder, int i) {
            // The grid shows the remote imageURL, not the downloaded copy under filesDir.
            holder.imageView.setImageURI(Uri.parse(stickers.get(i).imageURL));
        }
    }
}
