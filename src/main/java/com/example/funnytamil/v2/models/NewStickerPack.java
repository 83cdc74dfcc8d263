package com.example.funnytamil.v2.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One document of the "sticker_packs" collection. Firestore's toObject and Gson map it by field
 * name, so new_contents.json holds the same fields.
 */
public class NewStickerPack {
    public String identifier;
    public String name;
    public String titleIcon;
    public String titleURL;
    public Integer order;
    public String comment;
    public List<NewSticker> stickers = new ArrayList<>();
    public boolean isWhitelisted;

    public List<NewSticker> getStickers() {
        return stickers;
    }
}
