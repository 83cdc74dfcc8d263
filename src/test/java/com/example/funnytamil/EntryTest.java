/*
 * Tests NewEntryActivity's start-up and LandingActivity's toolbar. On start, the entry screen
 * takes packs from the contents file if it holds data, and otherwise from the Firestore
 * collection. It then fills the repository, writes the contents file, starts LandingActivity and
 * finishes. A failed query leaves it in place. Each test builds the activity and calls idle()
 * before asserting, so the work posted during setup has run first.
 */
package com.example.funnytamil;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.NewEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the landing screen and sharing. */
public class EntryTest extends AppTestBase {

    @Test
    public void firstRunLoadsPacksFromFirestoreAndOpensLanding() throws Exception {
        // The two packs are expected in the repository in collection order, so index 1 is "b".
        writeCollection(pack("a", 3), pack("b", 4));
        NewEntryActivity entry = Robolectric.buildActivity(NewEntryActivity.class).setup().get();
        idle();

        assertEquals(2, repositoryPacks().size());
        assertEquals("b", repositoryPacks().get(1).identifier);
        // The fetched packs must be written to the contents file as JSON, because a later run
        // reads them from there, as the next test shows.
        assertTrue(StickerContentProvider.fileToString(contentsFile()).contains("\"identifier\":\"b\""));
        assertEquals(LandingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void laterRunReadsPacksFromFileWithoutQuery() throws Exception {
        // With both sources present the file wins: "remote" reaches neither the repository nor the
        // rewritten file.
        writeContents(pack("cached", 3));
        writeCollection(pack("remote", 5));
        Robolectric.buildActivity(NewEntryActivity.class).setup();
        idle();

        assertEquals(1, repositoryPacks().size());
        assertEquals("cached", repositoryPacks().get(0).identifier);
        assertFalse(StickerContentProvider.fileToString(contentsFile()).contains("remote"));
        assertEquals(LandingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFileFetchesFromFirestoreAndOpensLandingOnce() throws Exception {
        // A zero-byte file counts as no data, so the query runs. The later null start checks that
        // LandingActivity is started only once, not once for the file and once for the query.
        Files.write(contentsFile().toPath(), new byte[0]);
        writeCollection(pack("remote", 2));
        Robolectric.buildActivity(NewEntryActivity.class).setup();
        idle();

        assertEquals("remote", repositoryPacks().get(0).identifier);
        assertEquals(LandingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(nextStartedActivity());
    }

    @Test
    public void failedQueryKeepsEntryScreen() {
        // No collection is written here, so the query fails. The test expects no repository, no
        // navigation, no contents file, and the entry screen still open.
        NewEntryActivity entry = Robolectric.buildActivity(NewEntryActivity.class).setup().get();
        idle();

        assertNull(repositoryPacks());
        assertNull(nextStartedActivity());
        assertFalse(entry.isFinishing());
        assertFalse(contentsFile().exists());
    }

    @Test
    public void landingHasHomeAndBrowseTabsAndToolbarActionBar() {
        LandingActivity activity = startLanding(true, pack("a", 3));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        assertEquals(2, tabs.getTabCount());
        assertEquals("HOME", tabs.getTabAt(0).getText());
        assertEquals("BROWSE", tabs.getTabAt(1).getText());
        // The toolbar serves as the action bar, so the share item must be the first item of its
        // menu and the toolbar must carry the activity's title.
        assertSame(toolbar.getMenu().findItem(R.id.menu_item_share), toolbar.getMenu().getItem(0));
        assertEquals(activity.getTitle(), toolbar.getTitle());
    }

    @Test
    public void shareItemOpensChooserWithText() {
        LandingActivity activity = startLanding(true, pack("a", 3));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_share));

        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, as Intent.createChooser
        // builds it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("funny stickers"));
    }
}
