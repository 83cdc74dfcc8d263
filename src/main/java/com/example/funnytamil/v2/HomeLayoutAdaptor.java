/*
 * Turns the repository's sticker packs into a home list with exactly two sections. Position 0
 * shows packs that carry an order, highest first and at most 8, in a single horizontal row.
 * Position 1 shows every sticker that has an isNewCount, highest first, in a three-row horizontal
 * grid. Both sections are computed once in the constructor, so a changed pack list needs a new
 * adaptor. Each section header takes its subtitle from the comment of its first item.
 */
package com.example.funnytamil.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.funnytamil.R;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HomeLayoutAdaptor extends RecyclerView.Adapter {
    /**
     * The view types match the fixed positions: 0 for recent packs, and any other position for new
     * stickers.
     */
    private static final int RECENT_STICKER_PACK = 0;
    private static final int NEW_STICKER_TO_EXISTING_PACK = 1;
    List<HomePageElement> homePageElements;
    RecentStickerPacks recentStickerPacks;
    NewStickersToExistingPacks newStickersToExistingPacks;

    /**
     * The order in which sections are added sets their order on screen; getItemCount is always 2.
     */
    public HomeLayoutAdaptor(List<NewStickerPack> newStickerPacks) {
        homePageElements = new ArrayList<>();

        recentStickerPacks = getRecentStickerPacks(newStickerPacks);
        this.homePageElements.add(recentStickerPacks);

        newStickersToExistingPacks = new NewStickersToExistingPacks(getNewStickers(newStickerPacks));

        this.homePageElements.add(newStickersToExistingPacks);

    }

    @NonNull
    private List<NewSticker> getNewStickers(List<NewStickerPack> newStickerPacks) {
        List<NewSticker> newStickers = new ArrayList<>();
        for (NewStickerPack stickerPack : newStickerPacks) {
            List<NewSticker> stickers = stickerPack.getStickers();
            for (NewSticker sticker : stickers) {
                // Writes the owning pack's identifier onto every sticker, new or not, which
                // changes the pack objects shared with the repository.
                sticker.parentIdentifier = stickerPack.identifier;
                // A null isNewCount marks a sticker as not new, and it is left out.
                if (sticker.isNewCount != null) {
                    newStickers.add(sticker);
                }
            }
        }

        //sort the stickers by is new
        Collections.sort(newStickers, (o1, o2) -> o2.isNewCount.compareTo(o1.isNewCount));

        // Highest isNewCount comes first, e.g. counts 3, 7, 5 come back as 7, 5, 3;
        // Collections.sort is stable, so equal counts keep pack order.
        return newStickers;
    }

    @NonNull
    private RecentStickerPacks getRecentStickerPacks(List<NewStickerPack> newStickerPacks) {
        List<NewStickerPack> recentStickerPacks = new ArrayList<>();
        // add any pack where the order is present
        for (NewStickerPack newStickerPack : newStickerPacks) {
            // A null order keeps a pack out of the recent section.
            if (newStickerPack.order != null) {
                recentStickerPacks.add(newStickerPack);
            }
        }

        // here sorting has to be reversed
        Collections.sort(recentStickerPacks, (o1, o2) -> o2.order.compareTo(o1.order));

        // Packs come back with the highest order first, e.g. orders 2, 9, 4 give 9, 4, 2.
        return new RecentStickerPacks(recentStickerPacks);
    }

    @Override
    public int getItemCount() {
        return this.homePageElements.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return RECENT_STICKER_PACK;
        else return NEW_STICKER_TO_EXISTING_PACK;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NewStickersPackContainerViewHolder) {
            NewStickersPackContainerViewHolder newStickersPackContainerViewHolder = (NewStickersPackContainerViewHolder) holder;
            // Only the inner grid items react to taps; the section card itself is made
            // non-clickable.
            newStickersPackContainerViewHolder.container.setClickable(false);
            newStickersPackContainerViewHolder.title.setText("Recently added packs");
            // The subtitle comes from the first pack's comment and is hidden when that comment is
            // null or no pack has an order.
            if (!recentStickerPacks.stickerPacks.isEmpty() && recentStickerPacks.stickerPacks.get(0).comment != null) {
                newStickersPackContainerViewHolder.subtitle.setText(recentStickerPacks.stickerPacks.get(0).comment);
            } else {
                newStickersPackContainerViewHolder.subtitle.setVisibility(View.GONE);
            }

            Context context = newStickersPackContainerViewHolder.recyclerView.getContext();
            // Span count 1 with horizontal orientation gives a single row of packs that scrolls
            // sideways.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false);


            newStickersPackContainerViewHolder.recyclerView.setLayoutManager(layoutManager);
            // show at most 8 recent packs
            int recentCount = Math.min(8, recentStickerPacks.stickerPacks.size());
            // subList is a view of the sorted list, not a copy; with fewer than 8 packs, all of
            // them are shown.
            newStickersPackContainerViewHolder.recyclerView.setAdapter(new NewStickerPackRecycleAdapter(recentStickerPacks.stickerPacks.subList(0, recentCount)));
        } else {
            NewStickersToExistingPackContainerViewHolder newStickersToExistingPackContainerViewHolder = (NewStickersToExistingPackContainerViewHolder) holder;
            newStickersToExistingPackContainerViewHolder.container.setClickable(false);
            newStickersToExistingPackContainerViewHolder.title.setText("New stickers added to existing packs");
            if (!newStickersToExistingPacks.newStickers.isEmpty() && newStickersToExistingPacks.newStickers.get(0).comment != null) {
                newStickersToExistingPackContainerViewHolder.subtitle.setText(newStickersToExistingPacks.newStickers.get(0).comment);
            } else {
                newStickersToExistingPackContainerViewHolder.subtitle.setVisibility(View.GONE);
            }

            Context context = newStickersToExistingPackContainerViewHolder.recyclerView.getContext();
            // Span count 3 with horizontal orientation gives three rows of stickers that scroll
            // sideways.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.HORIZONTAL, false);


            newStickersToExistingPackContainerViewHolder.recyclerView.setLayoutManager(layoutManager);
            // Every new sticker is passed, with no cap like the one on recent packs.
            newStickersToExistingPackContainerViewHolder.recyclerView.setAdapter(new NewStickerAddedToExistingPackRecycleAdapter(newStickersToExistingPacks.newStickers));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both sections inflate the same layout; only the holder class differs, and
        // onBindViewHolder uses that class to choose its branch.
        if (viewType == RECENT_STICKER_PACK) {
            v = inflater.inflate(R.layout.list_new_packs, parent, false);
            return new NewStickersPackContainerViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.list_new_packs, parent, false);
            return new NewStickersToExistingPackContainerViewHolder(v);
        }
    }
}
