package com.example.funnytamil;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.funnytamil.v2.BrowseFragment;
import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.whatsapp.StickerWhitelistCheckProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BROWSE tab and adding a pack to WhatsApp. */
public class BrowseTest extends AppTestBase {

    private static RecyclerView browseList(LandingActivity activity) {
        // The fragment's root view is the RecyclerView itself.
        return (RecyclerView) fragment(activity, BrowseFragment.class).getView();
    }

    private static TextView rowView(LandingActivity activity, int row, int id) {
        // Reads a view inside the laid-out row at that child index.
        return browseList(activity).getChildAt(row).findViewById(id);
    }

    private NewStickerPack servedPack(String base) {
        // Sticker images come from the test server, but the tray keeps pack's file URL, so only
        // the tray fails to download.
        return pack("a", 1, null,
                sticker("one.webp", base + "/img/one.png", 1),
                sticker("two.webp", base + "/img/two.png", null),
                sticker("three.webp", base + "/img/three.png", null));
    }

    @Test
    public void browseListsEveryPackWithAddOrAdded() {
        // Marks b as already added before the list binds, so only its row reads ADDED.
        StickerWhitelistCheckProvider.ADDED.add("b");
        LandingActivity activity = startLanding(true, pack("a", 3), pack("b", 3));

        assertEquals(2, browseList(activity).getChildCount());
        assertEquals("Pack a", rowView(activity, 0, R.id.packName).getText());
        assertEquals("ADD", rowView(activity, 0, R.id.addButton).getText());
        assertEquals("Pack b", rowView(activity, 1, R.id.packName).getText());
        assertEquals("ADDED", rowView(activity, 1, R.id.addButton).getText());
    }

    @Test
    public void addDownloadsPackThenAsksWhatsAppToEnableIt() throws Exception {
        LandingActivity activity = startLanding(true, servedPack(startImageServer()));
        rowView(activity, 0, R.id.addButton).performClick();
        // Delivers the broadcasts the download posted; the popup state and the request checked
        // below come from them.
        idle();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("Downloading pack : Pack a", ((TextView) popup.getContentView().findViewById(R.id.popup_pack_name)).getText());
        // Three stickers plus the tray make four steps, and the last one reports 100.
        assertEquals("100%", ((TextView) popup.getContentView().findViewById(R.id.popup_download_progress_status)).getText());
        assertFalse(popup.isShowing());
        File folder = new File(app.getFilesDir(), "a");
        // one.webp holds the recompressed sample image, and three.webp shows that the loop reached
        // the last sticker.
        assertTrue(new File(folder, "one.webp").length() > 0 && new File(folder, "three.webp").exists());
        // The tray's file URL has nothing behind it, so saveImage deleted this file.
        assertFalse(new File(folder, "tray.webp").exists());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.intent.getAction());
        assertEquals("a", started.intent.getStringExtra("sticker_pack_id"));
        assertEquals("whatsapp.vadivelu.tamil.stickercontentprovider", started.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Pack a", started.intent.getStringExtra("sticker_pack_name"));
    }

    @Test
    public void addWithoutWhatsAppShowsError() throws Exception {
        // With activity checks on, starting an intent that no activity handles throws, as on a
        // device without WhatsApp.
        shadowOf(app).checkActivities(true);
        LandingActivity activity = startLanding(true, servedPack(startImageServer()));
        rowView(activity, 0, R.id.addButton).performClick();
        idle();
        assertEquals(app.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsAppResultRestartsOnlyWhenAdded() throws Exception {
        LandingActivity activity = startLanding(true, servedPack(startImageServer()));
        rowView(activity, 0, R.id.addButton).performClick();
        idle();
        Intent request = nextStartedActivity();

        // A cancel, even one with a validation error, has to neither restart nor finish the
        // screen.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "bad tray"));
        assertNull(nextStartedActivity());
        assertFalse(activity.isFinishing());

        StickerWhitelistCheckProvider.ADDED.add("a");
        // RESULT_OK triggers the restart carrying isForceRefresh.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        Intent restart = nextStartedActivity();
        assertTrue(restart.getBooleanExtra("isForceRefresh", false));
        LandingActivity restarted = Robolectric.buildActivity(LandingActivity.class, restart).setup().visible().get();
        idle();
        assertEquals("ADDED", rowView(restarted, 0, R.id.addButton).getText());
    }
}
