/*
 * Runs the app from its launcher to the final screen and prints each tab's visible text.
 * AsyncTasks are made to run inline, then the main looper is idled after each activity so its
 * posted work completes. After that, every LandingActivity start found is followed. The last
 * activity's fragments are walked depth-first by print, which writes visible non-empty text and a
 * marker for images.
 */
package com.example.funnytamil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.NewEntryActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.whatsapp.StickerWhitelistCheckProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: plays the host's part for the app under Robolectric. It starts the
 * launcher, NewEntryActivity, on the stubs' data (WhatsApp's stand-in reports the first pack as
 * added), follows it into LandingActivity and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // AsyncTasks run on the calling thread at once, so idling the main looper is enough to
        // finish each load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StickerWhitelistCheckProvider.ADDED.add("vadivelu");
        // The provider is registered under its authority so the app's whitelist queries resolve to
        // it.
        Robolectric.buildContentProvider(StickerWhitelistCheckProvider.class).create(StickerWhitelistCheckProvider.AUTHORITY);

        Activity activity = Robolectric.buildActivity(NewEntryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Follows LandingActivity, which restarts itself on a refresh.
        while (next != null && LandingActivity.class.getName().equals(next.getComponent().getClassName())) {
            // Each landing screen is built from the intent that started it, so extras such as
            // isForceRefresh carry over.
            activity = Robolectric.buildActivity(LandingActivity.class, next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", toast: " + ShadowToast.getTextOfLatestToast());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Fragment i is taken as the page of tab i.
        List<Fragment> pages = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("== " + tabs.getTabAt(i).getText());
            print(pages.get(i).getView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A view that is hidden or gone is skipped along with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView, buttons included, prints its text. An empty one prints nothing, since it
        // is not a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof SimpleDraweeView) {
            System.out.println(indent + "[image]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Only children of a RecyclerView get extra indent, so list items appear nested
                // under their row.
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof RecyclerView ? "  " : ""));
            }
        }
    }
}
