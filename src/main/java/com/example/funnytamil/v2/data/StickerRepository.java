package com.example.funnytamil.v2.data;

import com.example.funnytamil.v2.models.NewStickerPack;

import java.util.List;

/**
 * Process-wide holder of the sticker packs that the screens show. Null until the entry screen
 * has loaded them.
 */
public class StickerRepository {
    private static final StickerRepository INSTANCE = new StickerRepository();

    public boolean fresh;
    private List<NewStickerPack> stickerPacks;

    public static StickerRepository getInstance() {
        return INSTANCE;
    }

    public List<NewStickerPack> getStickerPacks() {
        return stickerPacks;
    }

    public void setStickerPacks(List<NewStickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }
}
