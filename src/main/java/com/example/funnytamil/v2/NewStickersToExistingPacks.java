package com.example.funnytamil.v2;

import com.example.funnytamil.v2.models.NewSticker;

import java.util.List;

/**
 * HOME's second row: the stickers that have isNewCount, highest first.
 */
public class NewStickersToExistingPacks extends HomePageElement {
    List<NewSticker> newStickers;

    public NewStickersToExistingPacks(List<NewSticker> newStickers) {
        this.newStickers = newStickers;
    }
}
