/*
 * Tests HOME's two rows, opening a pack from either row, and the pack details screen. Row 0 lists
 * packs that have an order, highest order first, and takes its subtitle from the first of them.
 * Row 1 lists stickers that have an isNewCount, highest first. Tapping an item starts
 * NewStickerPackDetailsActivity with the pack id, logs an analytics event, and the details screen
 * reads that pack from the repository.
 */
package com.example.funnytamil;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.NewStickerPackDetailsActivity;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HOME's two rows, opening a pack from them and the pack details screen. */
public class HomeRowsTest extends AppTestBase {

    /** Ten packs with orders 0 to 9, three new stickers each with isNewCount order*3+i. */
    private LandingActivity startWithTenPacks() {
        List<NewStickerPack> packs = new ArrayList<>();
        for (int p = 0; p < 10; p++) {
            NewSticker[] stickers = new NewSticker[3];
            for (int i = 0; i < 3; i++) {
                stickers[i] = sticker(p + "_" + i + ".webp", "file:///s/" + p + "_" + i + ".png", p * 3 + i);
            }
            // Only p9 has a subtitle; the row is expected to show it because p9 is listed first.
            packs.add(pack("p" + p, p, p == 9 ? "Fresh!" : null, stickers));
        }
        // A pack with no order, whose sticker has no isNewCount, must appear in neither row, so
        // "never shown" must never become the subtitle.
        packs.add(pack("unordered", null, "never shown", sticker("u.webp", "file:///u.png", null)));
        return startLanding(true, packs.toArray(new NewStickerPack[0]));
    }

    private static View row(LandingActivity activity, int position) {
        RecyclerView home = activity.findViewById(R.id.home_container);
        // Rows are read as children of the shown RecyclerView, with packs at index 0 and stickers
        // at index 1.
        return home.getChildAt(position);
    }

    private static RecyclerView items(View row) {
        return row.findViewById(R.id.recyclerView);
    }

    @Test
    public void rowsListRecentPacksAndNewStickersHighestFirst() {
        LandingActivity activity = startWithTenPacks();
        View recent = row(activity, 0);
        View stickers = row(activity, 1);

        assertEquals("Recently added packs", ((TextView) recent.findViewById(R.id.title)).getText());
        assertEquals("Fresh!", ((TextView) recent.findViewById(R.id.subtitle)).getText());
        // Of the 10 ordered packs only 8 are listed, highest order first: p9, then p8 (tapped
        // below).
        assertEquals(8, items(recent).getAdapter().getItemCount());
        assertEquals("Pack p9", ((TextView) items(recent).getChildAt(0).findViewById(R.id.packName)).getText());

        assertEquals("New stickers added to existing packs", ((TextView) stickers.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, stickers.findViewById(R.id.subtitle).getVisibility());
        // Of the 30 new stickers only 20 are listed, highest first. The first is p9_2 (9 * 3 + 2 =
        // 29), so tapping it opens p9.
        assertEquals(20, items(stickers).getAdapter().getItemCount());
    }

    @Test
    public void rowsStayEmptyWithoutOrderedPackOrNewSticker() {
        // With no ordered pack and no new sticker, both rows are empty and both subtitles hidden.
        LandingActivity activity = startLanding(true, pack("plain", null, "unused", sticker("s.webp", "file:///s.png", null)));
        for (int position = 0; position < 2; position++) {
            assertEquals(View.GONE, row(activity, position).findViewById(R.id.subtitle).getVisibility());
            assertEquals(0, items(row(activity, position)).getAdapter().getItemCount());
        }
    }

    @Test
    public void tappingStickerOrPackOpensItsPack() {
        LandingActivity activity = startWithTenPacks();
        // Clearing the log makes entry 0 under the analytics tag this tap's event. The analytics
        // stub logs the name first, so startsWith checks the event name.
        ShadowLog.clear();

        items(row(activity, 1)).getChildAt(0).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(NewStickerPackDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p9", intent.getStringExtra("sticker_pack_id"));
        assertTrue(intent.getBooleanExtra("show_up_button", false));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("open_pack_from_sticker_view"));

        items(row(activity, 0)).getChildAt(1).performClick();
        intent = nextStartedActivity();
        assertEquals(NewStickerPackDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p8", intent.getStringExtra("sticker_pack_id"));
    }

    @Test
    public void detailsShowPackStickersAndUpButtonCloses() {
        startLanding(true, pack("a", 3), pack("b", 5));
        // The details screen finds pack "b" in the repository that startLanding filled.
        // show_up_button turns on home-as-up.
        Intent intent = new Intent(app, NewStickerPackDetailsActivity.class)
                .putExtra("sticker_pack_id", "b").putExtra("show_up_button", true);
        NewStickerPackDetailsActivity details = Robolectric.buildActivity(NewStickerPackDetailsActivity.class, intent).setup().visible().get();
        idle();

        assertEquals("Pack b", ((TextView) details.findViewById(R.id.packName)).getText());
        assertEquals(5, ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue((details.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the up button's menu id; handling it finishes the screen.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertTrue(details.isFinishing());
    }
}
