/*
 * Tests StickerContentProvider through its content URIs and the image downloads. The provider
 * serves packs from the contents file at metadata, metadata/<id> and stickers/<id>, and serves
 * files under filesDir/<pack>/<name> at stickers_asset. An update on force_update makes it read
 * the file again. Both the start and the home check save only missing images, and only for packs
 * the whitelist provider reports as added.
 */
package com.example.funnytamil;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.example.funnytamil.v2.NewEntryActivity;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.whatsapp.StickerWhitelistCheckProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sticker provider that WhatsApp reads, and the missing-image downloads. */
public class StickerProviderTest extends AppTestBase {
    /**
     * Paths appended to this base select which table or file the provider serves.
     */
    private static final String PROVIDER = "content://whatsapp.vadivelu.tamil.stickercontentprovider/";

    private Cursor query(String path) {
        return app.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
    }

    @Test
    public void providerServesPacksStickersAndFilesAndReloadsOnForceUpdate() throws Exception {
        writeContents(pack("a", 3), pack("b", 4));
        File saved = new File(app.getFilesDir(), "a/a0.webp");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = app.getContentResolver();

        Cursor packs = query("metadata");
        assertEquals(2, packs.getCount());
        packs.moveToLast();
        assertEquals("b", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_identifier")));
        assertEquals("Pack b", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
        assertEquals("tray.webp", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
        assertEquals("", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_publisher")));
        assertEquals(0, packs.getInt(packs.getColumnIndexOrThrow("animated_sticker_pack")));
        assertEquals(1, query("metadata/b").getCount());
        Cursor stickers = query("stickers/a");
        assertEquals(3, stickers.getCount());
        stickers.moveToFirst();
        assertEquals("a0.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
        try (InputStream in = resolver.openInputStream(Uri.parse(PROVIDER + "stickers_asset/a/a0.webp"))) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }

        writeContents(pack("c", 3));
        // Before this update the file has already been rewritten; afterwards only pack "c" must be
        // served.
        resolver.update(Uri.parse(PROVIDER + "force_update"), null, null, null);
        packs = query("metadata");
        assertEquals(1, packs.getCount());
        packs.moveToFirst();
        // Column 0 of the metadata cursor is the pack identifier.
        assertEquals("c", packs.getString(0));
    }

    /** Pack a (added to WhatsApp) has a kept file, a served image and one that 404s; b is not added. */
    private void writeCollectionWithMissingImages() throws Exception {
        // /img/ paths are served and /gone.png gives 404, so one download fails.
        String base = startImageServer();
        NewStickerPack added = pack("a", 1, null,
                sticker("kept.webp", base + "/img/kept.png", 1),
                sticker("new.webp", base + "/img/new.png", null),
                sticker("broken.webp", base + "/gone.png", null));
        added.titleURL = base + "/img/tray.png";
        NewStickerPack notAdded = pack("b", 1, null, sticker("b.webp", base + "/img/b.png", null));
        notAdded.titleURL = base + "/img/tray.png";
        writeCollection(added, notAdded);
        // Only "a" is reported as added, so pack b must get no folder at all.
        StickerWhitelistCheckProvider.ADDED.add("a");
        File kept = new File(app.getFilesDir(), "a/kept.webp");
        kept.getParentFile().mkdirs();
        // kept.webp already exists with "old"; the content staying "old" proves existing files are
        // not downloaded again.
        Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    }

    private void assertOnlyMissingImagesOfAddedPackSaved() throws Exception {
        File folder = new File(app.getFilesDir(), "a");
        assertEquals("old", StickerContentProvider.fileToString(new File(folder, "kept.webp")));
        // The tray image comes from titleURL and is saved as tray.webp.
        assertTrue(new File(folder, "tray.webp").length() > 0);
        assertTrue(new File(folder, "new.webp").length() > 0);
        // A failed download must leave no file, not an empty one.
        assertFalse(new File(folder, "broken.webp").exists());
        assertFalse(new File(app.getFilesDir(), "b").exists());
    }

    @Test
    public void startDownloadsMissingImagesOfAddedPacks() throws Exception {
        writeCollectionWithMissingImages();
        Robolectric.buildActivity(NewEntryActivity.class).setup();
        idle();
        assertOnlyMissingImagesOfAddedPackSaved();
    }

    @Test
    public void homeCheckDownloadsMissingImagesOfAddedPacks() throws Exception {
        writeCollectionWithMissingImages();
        // The home check, run with the false flag, must download exactly as the start does.
        startLanding(false, pack("a", 3));
        assertOnlyMissingImagesOfAddedPackSaved();
    }
}
