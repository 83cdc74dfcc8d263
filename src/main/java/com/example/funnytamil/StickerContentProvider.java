/*
 * Loads the pack list from new_contents.json in filesDir once, at creation, and answers WhatsApp's
 * sticker-pack queries from that in-memory list. query builds cursors of pack metadata or sticker
 * rows, openAssetFile streams one image from filesDir/identifier/, and getType names the MIME type
 * of each URI shape. All of these share the one UriMatcher, so a pattern added in onCreate also
 * needs handling in query, openAssetFile or update. update on force_update rereads the file and
 * replaces the list, so packs saved after creation are served only after that call.
 */
package com.example.funnytamil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the packs of new_contents.json to WhatsApp through its documented sticker-pack queries,
 * and their images from filesDir/identifier/. A force_update reloads the file.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * WhitelistCheck sends this same string as the authority query parameter, so WhatsApp can
     * match its answer to this provider.
     */
    static final String AUTHORITY = "whatsapp.vadivelu.tamil.stickercontentprovider";
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    private static final int FORCE_UPDATE = 5;
    /**
     * Gives the column order of every metadata row. addPackRow fills its values by position, so
     * the two lists have to change together.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
            "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};

    /**
     * In the patterns added in onCreate, '*' matches exactly one path segment, so stickers_asset
     * needs both an identifier and a file name.
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Never null: each load path assigns a list, and it is an empty one when the file is absent or
     * holds JSON null.
     */
    private List<NewStickerPack> stickerPacks = new ArrayList<>();

    /**
     * Reads the whole file as UTF-8. A missing file throws an IOException, which loadStickerPacks
     * turns into an empty list.
     */
    public static String fileToString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "metadata", METADATA);
        matcher.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        matcher.addURI(AUTHORITY, "stickers/*", STICKERS);
        matcher.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
        matcher.addURI(AUTHORITY, "force_update", FORCE_UPDATE);
        loadStickerPacks();
        return true;
    }

    private void loadStickerPacks() {
        try {
            // Gson gives null for an empty file or a literal null. That case maps to an empty
            // list, so query never iterates null.
            List<NewStickerPack> packs = new Gson().fromJson(
                    fileToString(new File(getContext().getFilesDir(), "new_contents.json")),
                    new TypeToken<List<NewStickerPack>>() {
                    }.getType());
            stickerPacks = packs == null ? new ArrayList<>() : packs;
        } catch (IOException e) {
            stickerPacks = new ArrayList<>();
        }
    }

    /**
     * A linear scan that returns the first pack whose identifier matches, so with duplicate
     * identifiers the later packs are never served. A null result makes query return an empty
     * cursor instead of failing.
     */
    private NewStickerPack findPack(String identifier) {
        for (NewStickerPack pack : stickerPacks) {
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor;
        switch (matcher.match(uri)) {
            case METADATA:
                cursor = new MatrixCursor(PACK_COLUMNS);
                for (NewStickerPack pack : stickerPacks) {
                    addPackRow(cursor, pack);
                }
                break;
            case METADATA_SINGLE_PACK:
                cursor = new MatrixCursor(PACK_COLUMNS);
                // The last segment is the identifier; for example, metadata/a finds pack a.
                NewStickerPack pack = findPack(uri.getLastPathSegment());
                if (pack != null) {
                    addPackRow(cursor, pack);
                }
                break;
            case STICKERS:
                cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                NewStickerPack stickerPack = findPack(uri.getLastPathSegment());
                if (stickerPack != null) {
                    // Each row carries the file name that openAssetFile later resolves under the
                    // pack folder, plus an empty emoji string.
                    for (NewSticker sticker : stickerPack.stickers) {
                        cursor.addRow(new Object[]{sticker.imageFile, ""});
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Lets observers registered on this URI hear about changes that are notified on it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private void addPackRow(MatrixCursor cursor, NewStickerPack pack) {
        // The values line up with PACK_COLUMNS: the identifier, the name, an empty publisher, and
        // titleIcon as the icon file name. Then come seven empty strings through
        // image_data_version, and 0 for both the no-cache flag and the animated flag.
        cursor.addRow(new Object[]{pack.identifier, pack.name, "", pack.titleIcon, "", "", "", "", "",
                "", "", 0, 0});
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // For stickers_asset/a/one.webp the segments are [stickers_asset, a, one.webp], so the
        // file is filesDir/a/one.webp. A missing file makes ParcelFileDescriptor.open throw
        // FileNotFoundException.
        List<String> segments = uri.getPathSegments();
        File file = new File(new File(getContext().getFilesDir(), segments.get(1)), segments.get(2));
        // Offset 0 with UNKNOWN_LENGTH hands over the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Matches the WebP files that DownloadPackAsyncTask writes.
                return "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != FORCE_UPDATE) {
            throw new UnsupportedOperationException("Not supported");
        }
        // Returns the number of packs now loaded, so a caller sees 0 when the file was missing.
        loadStickerPacks();
        return stickerPacks.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
