/*
 * Hosts the two-tab main screen (home and browse) under a toolbar with a banner ad and an update
 * check, and shows progress for sticker pack downloads that other code reports through local
 * broadcasts. A download start creates a full-screen popup, progress broadcasts update its bar and
 * text, and completion dismisses it and asks the external app to enable the matching pack from the
 * list held in StickerRepository. The receivers are only registered between onResume and onPause.
 * The start broadcast must come before the progress and completion ones, because the other two use
 * the popup it creates. When the enable request returns anything but a cancel with data, the
 * activity restarts itself with isForceRefresh set, and that flag is passed to the home fragment.
 */
package com.example.funnytamil.v2;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.funnytamil.R;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.github.javiersantos.appupdater.AppUpdater;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class LandingActivity extends AppCompatActivity {

    /**
     * Intent extra key for sticker packs; nothing in this class reads or writes it.
     */
    public static final String EXTRA_STICKER_PACKS = "sticker_packs";

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private AdView mAdView;
    /**
     * Filled from the shared repository in onCreate and searched by identifier when a
     * download-completed broadcast arrives.
     */
    private List<NewStickerPack> stickerPacks = new ArrayList<>();
    private boolean isForceRefresh;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 200 is the request code passed to startActivityForResult in downloadCompleted, so only
        // the enable-pack request is handled here.
        if (requestCode == 200) {
            // Only a cancel that carries data counts as a failure. RESULT_OK, or RESULT_CANCELED
            // with a null intent, both fall through to the refresh branch.
            if (resultCode == RESULT_CANCELED && intent != null) {
                final String validationError = intent.getStringExtra("validation_error");
                if (validationError != null) {
                    Log.e(TAG, "Validation failed:" + validationError);
                }
            } else {
                // The sticker pack was added to WhatsApp.
                // We'll refresh this list to show "ADDED" in the button.
                Intent refreshIntent = new Intent(LandingActivity.this, LandingActivity.class);
                // onCreate reads this flag back and hands it to HomeFragment as a fragment
                // argument.
                refreshIntent.putExtra("isForceRefresh", true);
                startActivity(refreshIntent);
                finish();
                // Called after finish() with zero animations, so replacing this activity with a
                // fresh copy looks like an in-place refresh.
                overridePendingTransition(0, 0);
            }
        }
    }

    private static final String TAG = "StickerPackDetails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Sets the repository's shared fresh flag on every creation of this activity, including
        // the forced restart.
        StickerRepository.getInstance().fresh = true;

        mAdView = findViewById(R.id.adViewHome);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // NewEntryActivity stores the packs in the repository before it launches this activity, so
        // the list is normally filled by now.
        stickerPacks = StickerRepository.getInstance().getStickerPacks();
        isForceRefresh = getIntent().getBooleanExtra("isForceRefresh", false);
        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        // The bundle has to be set on the fragment before the adapter hands it out, so the home
        // page can see whether this start came from a forced refresh.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForceRefresh", isForceRefresh);
        Fragment fragment = new HomeFragment();
        fragment.setArguments(bundle);

        // The order of the addFragment calls sets the tab order. HOME is index 0 and BROWSE is
        // index 1.
        mSectionsPagerAdapter.addFragment(fragment, "HOME");
        mSectionsPagerAdapter.addFragment(new BrowseFragment(), "BROWSE");

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.landing_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Creates one tab per adapter page and takes the tab labels from getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // Runs in onCreate, so the update check repeats each time the activity is created,
        // including the self-restart after a pack is added.
        AppUpdater appUpdater = new AppUpdater(this);

        appUpdater.setButtonDoNotShowAgain(null); // Hides the "do not show again" button
        appUpdater.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here. It sends a plain-text promo message through the
        // system chooser, and every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_item_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String body = "Find out funny stickers of Vadivelu, Goundamani, Senthil, Santhanam AND MORE. https://play.google.com/store/apps/details?id=whatsapp.vadivelu.tamil";

            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(intent, "Sharing Option"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering in onPause means broadcasts sent while this activity is not in the
        // foreground are dropped. The popup is not touched by these events until the activity
        // resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStarted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadProgress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action strings must match the ones used by the code that sends the download
        // broadcasts.
        IntentFilter completedFilter = new IntentFilter("add_to_whatsapp");
        IntentFilter startedFilter = new IntentFilter("started_download");
        IntentFilter progressFilter = new IntentFilter("downloading_pack");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompleted, completedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadStarted, startedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadProgress, progressFilter);
    }

    /**
     * Dismisses the download popup, then looks for the first pack whose identifier equals the
     * broadcast's identifier. For that pack it starts the enable-sticker-pack intent with request
     * code 200. If no pack matches, the popup still closes but no intent is sent.
     */
    private BroadcastReceiver downloadCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String identifier = intent.getStringExtra("identifier");

            Log.d("Received data : ", identifier + "");
            popupWindow.dismiss();

            Intent enableIntent = new Intent();
            for (NewStickerPack stickerPack : stickerPacks) {
                if (stickerPack.identifier.equals(identifier)) {
                    enableIntent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                    enableIntent.putExtra("sticker_pack_id", stickerPack.identifier);
                    enableIntent.putExtra("sticker_pack_authority", "whatsapp.vadivelu.tamil.stickercontentprovider");
                    enableIntent.putExtra("sticker_pack_name", stickerPack.name);
                    try {
                        // Using startActivityForResult sends the outcome back to onActivityResult,
                        // which restarts this screen on success.
                        startActivityForResult(enableIntent, 200);
                    } catch (ActivityNotFoundException e) {
                        // The app that handles the enable action may not be installed, and in that
                        // case only a toast is shown.
                        Toast.makeText(context, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    };

    private ProgressBar popupProgressBar;
    private TextView popupProgressStatus;
    private TextView popupTitle;

    /**
     * Looks the views up again from the current popup's content view, because downloadStarted
     * builds a new popup for each download. For example, progress 42 sets the bar to 42 of max 100
     * and the text to "42%". A missing extra counts as 0.
     */
    private BroadcastReceiver downloadProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            Log.d("Received data : ", progress + "");

            popupProgressBar = popupWindow.getContentView().findViewById(R.id.popup_download_progress);
            popupProgressStatus = popupWindow.getContentView().findViewById(R.id.popup_download_progress_status);

            popupProgressBar.setProgress(progress);
            popupProgressStatus.setText(progress + "%");
        }
    };

    PopupWindow popupWindow;
    String identifierBeingDownloaded;
    boolean downloadRunning = false;
    /**
     * Builds a new full-screen popup over the pager for each download and resets its text to 0%
     * with the pack name. The popup reference is replaced each time, so only the latest popup is
     * updated or dismissed.
     */
    private BroadcastReceiver downloadStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packName = intent.getStringExtra("pack_name");
            identifierBeingDownloaded = intent.getStringExtra("identifier");

            Log.d("Received data : ", packName + "");

            View popupView = LayoutInflater.from(context).inflate(R.layout.popup_download, null);
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true);

            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // The pager is used only as the anchor that gives the popup its window token, and
            // CENTER with zero offsets places it in the middle.
            popupWindow.showAtLocation(mViewPager, Gravity.CENTER, 0, 0);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // The background drawable is set after showAtLocation, so update() is needed to apply
            // it to the popup that is already showing.
            popupWindow.update();

            popupProgressBar = popupWindow.getContentView().findViewById(R.id.popup_download_progress);
            // The max is 100, so the progress extras are read as percentages.
            popupProgressBar.setMax(100);

            popupProgressStatus = popupWindow.getContentView().findViewById(R.id.popup_download_progress_status);
            popupTitle = popupWindow.getContentView().findViewById(R.id.popup_pack_name);

            popupProgressStatus.setText("0%");
            popupTitle.setText("Downloading pack : " + packName);
        }
    };

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept as two parallel lists appended together by addFragment, so a fragment and its tab
         * title share the same index.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no stored fragment for the
            // position, and then keeps the returned instance.
            return mFragmentList.get(position);

        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


    }
}
