/*
 * Tests the HOME cards, whose state lives in the "sticker_kadai" preferences. The intro card is
 * dismissed for good. The rate card uses "numberOfNoThanks", "lastNoThanks" and "reviewed".
 * startLanding with false runs the Firestore check, which compares sticker totals and shows a
 * refresh button; that button restarts the landing screen with "isForceRefresh". Each startLanding
 * call builds a fresh activity, so a second call shows what the saved state produces on the next
 * launch.
 */
package com.example.funnytamil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.NewEntryActivity;
import com.example.funnytamil.v2.models.NewStickerPack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HOME's intro and rate-us cards, the new-sticker check and the refresh button. */
public class HomeCardsTest extends AppTestBase {

    /**
     * The tests write and clear this file to set up the cards, and read it to check what the
     * buttons store.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("sticker_kadai", Context.MODE_PRIVATE);
    }

    private static int visibility(LandingActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void eitherIntroButtonHidesCardForGood() {
        // Both buttons must have the same lasting effect. Preferences are cleared on each pass, so
        // the second button starts from a visible card.
        for (int button : new int[]{R.id.grr, R.id.apology_accepted}) {
            settings().edit().clear().commit();
            LandingActivity activity = startLanding(true, pack("a", 3));
            assertEquals(View.VISIBLE, visibility(activity, R.id.intro_container));
            activity.findViewById(button).performClick();
            assertEquals(View.GONE, visibility(activity, R.id.intro_container));
            // A fresh landing screen reads the stored choice, so the card stays hidden across
            // launches.
            assertEquals(View.GONE, visibility(startLanding(true, pack("a", 3)), R.id.intro_container));
        }
    }

    @Test
    public void rateLaterHidesCardForTwoDays() {
        LandingActivity activity = startLanding(true, pack("a", 3));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rateUsContainer));
        activity.findViewById(R.id.rateLater).performClick();

        assertEquals(View.GONE, visibility(activity, R.id.rateUsContainer));
        // Each "later" adds one to numberOfNoThanks, which starts from 0.
        assertEquals(1, settings().getInt("numberOfNoThanks", 0));
        assertEquals(View.GONE, visibility(startLanding(true, pack("a", 3)), R.id.rateUsContainer));
        // lastNoThanks holds a DateFormat.getDateTimeInstance string. Backdating it by 3 days (3 *
        // 24 * 3600 * 1000 = 259,200,000 ms) passes the two-day limit, so the card shows again.
        settings().edit().putString("lastNoThanks", DateFormat.getDateTimeInstance()
                .format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L))).commit();
        assertEquals(View.VISIBLE, visibility(startLanding(true, pack("a", 3)), R.id.rateUsContainer));
        // An unparsable date must not hide the card: the test expects it visible.
        settings().edit().putString("lastNoThanks", "not a date").commit();
        assertEquals(View.VISIBLE, visibility(startLanding(true, pack("a", 3)), R.id.rateUsContainer));
    }

    @Test
    public void rateNowStoresReviewedAndOpensMarketOrWebListing() {
        LandingActivity activity = startLanding(true, pack("a", 3));
        activity.findViewById(R.id.rateNow).performClick();
        assertTrue(settings().getBoolean("reviewed", false));
        // checkActivities is off at this point, so Robolectric records the market: intent even
        // though nothing handles it.
        assertEquals(Uri.parse("market://details?id=whatsapp.vadivelu.tamil"), nextStartedActivity().getData());
        // With reviewed set, the rate card stays hidden on later launches.
        assertEquals(View.GONE, visibility(startLanding(true, pack("a", 3)), R.id.rateUsContainer));

        settings().edit().clear().commit();
        // With checkActivities on, starting an intent that no activity matches throws
        // ActivityNotFoundException. Nothing handles market:, so the app must fall back to the
        // https listing, which the browser registered below accepts.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        startLanding(true, pack("a", 3)).findViewById(R.id.rateNow).performClick();
        assertEquals("https", nextStartedActivity().getData().getScheme());
    }

    @Test
    public void checkShowsNewStickersWhenTotalGrew() throws Exception {
        // The remote total is 4 + 3 = 7 stickers against 3 local, so the check reports new
        // stickers. The repository and file then hold the remote packs.
        NewStickerPack grown = pack("a", 4);
        writeCollection(grown, pack("b", 3));
        LandingActivity activity = startLanding(false, pack("a", 3));

        assertEquals("New stickers available!", ((TextView) activity.findViewById(R.id.refreshText)).getText());
        assertEquals(View.VISIBLE, visibility(activity, R.id.refreshButton));
        assertEquals(View.GONE, visibility(activity, R.id.refreshProgress));
        assertEquals(2, repositoryPacks().size());
        assertEquals(4, repositoryPacks().get(0).stickers.size());
        assertTrue(StickerContentProvider.fileToString(contentsFile()).contains("\"identifier\":\"b\""));
    }

    @Test
    public void checkWithEqualTotalSaysUpToDate() throws Exception {
        // The remote total is 2 + 1 = 3, equal to the local 3, so the app reports up to date
        // although the packs differ. The repository keeps the same object (assertSame), while the
        // file is still rewritten with the remote packs.
        writeCollection(pack("a", 2), pack("b", 1));
        NewStickerPack current = pack("a", 3);
        LandingActivity activity = startLanding(false, current);

        assertEquals(View.GONE, visibility(activity, R.id.refreshText));
        assertEquals(View.GONE, visibility(activity, R.id.refreshButton));
        assertEquals("Stickers are up to date.", ShadowToast.getTextOfLatestToast());
        assertSame(current, repositoryPacks().get(0));
        assertTrue(StickerContentProvider.fileToString(contentsFile()).contains("\"identifier\":\"b\""));
    }

    @Test
    public void refreshRestartsLandingWithoutCheck() throws Exception {
        writeCollection(pack("a", 5));
        LandingActivity activity = startLanding(false, pack("a", 3));
        // The refresh button restarts the landing screen with isForceRefresh set and finishes the
        // current one.
        activity.findViewById(R.id.refreshButton).performClick();
        Intent intent = nextStartedActivity();
        assertTrue(intent.getBooleanExtra("isForceRefresh", false));
        assertTrue(activity.isFinishing());

        // The file is deleted before the restarted screen runs. It must stay absent, which shows
        // that a forced refresh skips the check and leaves every refresh view hidden.
        contentsFile().delete();
        LandingActivity refreshed = Robolectric.buildActivity(LandingActivity.class, intent).setup().visible().get();
        idle();
        assertFalse(contentsFile().exists());
        assertEquals(View.GONE, visibility(refreshed, R.id.refreshText));
        assertEquals(View.GONE, visibility(refreshed, R.id.refreshButton));
        assertEquals(View.GONE, visibility(refreshed, R.id.refreshProgress));
    }

    @Test
    public void emptyRepositoryGoesBackToEntryScreen() {
        // Built without startLanding filling the repository, the landing screen sends the user
        // back to NewEntryActivity exactly once.
        Robolectric.buildActivity(LandingActivity.class).setup();
        idle();
        Intent intent = nextStartedActivity();
        assertEquals(NewEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(nextStartedActivity());
    }
}
