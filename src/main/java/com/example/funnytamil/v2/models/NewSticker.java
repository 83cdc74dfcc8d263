package com.example.funnytamil.v2.models;

/**
 * One sticker of a pack. imageFile is the name it is saved under in filesDir/identifier/.
 */
public class NewSticker {
    public String imageFile;
    public String imageURL;
    public Integer isNewCount;
    public String comment;
    public String parentIdentifier;
}
