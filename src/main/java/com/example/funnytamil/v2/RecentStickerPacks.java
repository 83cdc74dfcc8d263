package com.example.funnytamil.v2;

import com.example.funnytamil.v2.models.NewStickerPack;

import java.util.List;

/**
 * HOME's first row: the packs that have an order, highest first.
 */
public class RecentStickerPacks extends HomePageElement {
    List<NewStickerPack> stickerPacks;

    public RecentStickerPacks(List<NewStickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }
}
