/*
 * Builds the home screen from the sticker packs held in StickerRepository, shows an intro card and
 * a rate-us card driven by flags in a private preferences file, and, unless the isForceRefresh
 * argument is true, checks Firestore for a newer pack list. The fetch runs as a chain of tasks.
 * LookForNewStickers reads the sticker_packs collection, writes it to new_contents.json, notifies
 * the content provider and starts one WhiteListCheckAsyncTask per pack. Each whitelisted pack then
 * starts a DownloadImageInWhitelistedPack task for every image file not yet on disk. When the
 * fetched packs hold more stickers in total than the repository, the repository takes the new list
 * and a refresh button appears; pressing it restarts the landing activity with isForceRefresh set,
 * so the rebuilt screen uses the new packs and skips the fetch.
 */
package com.example.funnytamil.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.funnytamil.R;
import com.example.funnytamil.WhitelistCheck;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {
    private FirebaseFirestore db;
    private boolean isForceRefresh;
    /**
     * Filled from the repository in onCreateView; LookForNewStickers sums its stickers as the old
     * count to compare against the fetched list.
     */
    private List<NewStickerPack> stickerPacksFromRepository = new ArrayList<>();
    /**
     * These three views are shared with LookForNewStickers, which switches them once the query
     * result arrives.
     */
    Button refreshButton;
    ProgressBar refreshProgress;
    TextView refreshStatus;
    private HomeLayoutAdaptor homeLayoutAdaptor;

    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // The adaptor and the old sticker count both use this same list, so it must be read before
        // either is built.
        stickerPacksFromRepository = StickerRepository.getInstance().getStickerPacks();

        // no sticker packs loaded yet, go back to the entry screen
        if (stickerPacksFromRepository == null) {
            Intent intent = new Intent(getContext(), NewEntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Returning null leaves the fragment with no view while the entry screen starts; none
            // of the listeners below are set.
            return null;
        }
        Log.d("Debug1", stickerPacksFromRepository.toString());
        View rootView = layoutInflater.inflate(
                R.layout.home_fragment, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        layoutManager.setAutoMeasureEnabled(true);
        // Vertical layout for the two home sections the adaptor supplies.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // intializing widgets
        refreshButton = rootView.findViewById(R.id.refreshButton);
        refreshProgress = rootView.findViewById(R.id.refreshProgress);
        refreshStatus = rootView.findViewById(R.id.refreshText);

        RecyclerView homeContainerRecycler = rootView.findViewById(R.id.home_container);
        // The adaptor splits this list into its recent-packs and new-stickers sections; it needs a
        // non-null list, which the check above ensures.
        homeLayoutAdaptor = new HomeLayoutAdaptor(stickerPacksFromRepository);
        homeContainerRecycler.setAdapter(homeLayoutAdaptor);


        homeContainerRecycler.setLayoutManager(layoutManager);
        // With nested scrolling off, the list scrolls together with its parent instead of on its
        // own.
        homeContainerRecycler.setNestedScrollingEnabled(false);

        homeContainerRecycler.setHasFixedSize(false);

        // The intro and rating flags all live in this private preferences file.
        SharedPreferences settings = getActivity().getSharedPreferences("sticker_kadai", Context.MODE_PRIVATE);

        boolean apologyAccepted = settings.getBoolean("apologyAccepted", false);
        boolean grr = settings.getBoolean("grr", false);


        // Either flag hides the intro card on open; apologyAccepted is also written, so a user who
        // only pressed Grr has it set from the next open on.
        if (apologyAccepted || grr) {
            CardView intro_container = rootView.findViewById(R.id.intro_container);
            intro_container.setVisibility(View.GONE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("apologyAccepted", true);
            editor.apply();
        }

        Button grrButton = rootView.findViewById(R.id.grr);
        grrButton.setText("Grr! 😠");
        // Hides the card at once and records the choice, which the check above reads on every
        // later onCreateView.
        grrButton.setOnClickListener((View v) -> {
            CardView intro_container = rootView.findViewById(R.id.intro_container);

            intro_container.setVisibility(View.GONE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("grr", true);
            editor.apply();
        });
        Button apologyAcceptedButton = rootView.findViewById(R.id.apology_accepted);
        apologyAcceptedButton.setOnClickListener((View v) -> {
            CardView intro_container = rootView.findViewById(R.id.intro_container);

            intro_container.setVisibility(View.GONE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("apologyAccepted", true);
            editor.apply();
        });

        View rateUsContainer = rootView.findViewById(R.id.rateUsContainer);
        boolean reviewed = settings.getBoolean("reviewed", false);
        // numberOfNoThanks counts Later presses; once it reaches 10 the card is never shown again.
        int numberOfNoThanks = settings.getInt("numberOfNoThanks", 0);

        // One format instance both writes lastNoThanks in rateLater and parses it here, so the two
        // sides use the same pattern.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // With no "No thanks" stored yet, or one that no longer parses, the date is six days back,
        // so the gap is already over 2 days and the card can show.
        String lastNoThanksDate = settings.getString("lastNoThanks", dateFormat.format(weekBackdate()));
        Date lastNoThanksDateToDate = null;
        try {
            lastNoThanksDateToDate = dateFormat.parse(lastNoThanksDate);
        } catch (ParseException e) {
            e.printStackTrace();
            lastNoThanksDateToDate = weekBackdate();
        }
        // Whole days since the last Later press, truncated: 2 days 23 hours gives 2, which still
        // keeps the card hidden; abs makes a date in the future count the same way as a past one.
        long diff = new Date().getTime() - lastNoThanksDateToDate.getTime();
        long diffDays = Math.abs(diff) / (24 * 60 * 60 * 1000);
        // All three must hold. Example: 3 Later presses, the last one 3 days ago, and no Rate now
        // press shows the card; an 11th day or a 10th press does not matter once reviewed is true.
        if (numberOfNoThanks < 10 && diffDays > 2 && !reviewed) {

            rateUsContainer.setVisibility(View.VISIBLE);
        }
        Button rateNow = rootView.findViewById(R.id.rateNow);
        Button rateLater = rootView.findViewById(R.id.rateLater);
        // reviewed is saved before the store is opened, so the card stays hidden from then on.
        rateNow.setOnClickListener(v -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("reviewed", true);
            editor.apply();

            // The market: scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException and the web listing is opened instead.
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "whatsapp.vadivelu.tamil")));
            } catch (ActivityNotFoundException anfe) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "whatsapp.vadivelu.tamil")));
            }
            rateUsContainer.setVisibility(View.GONE);
        });
        rateLater.setOnClickListener(v -> {
            SharedPreferences.Editor editor = settings.edit();
            // Storing the press time restarts the two-day wait, and the counter moves one step
            // toward the limit of 10.
            editor.putString("lastNoThanks", dateFormat.format(new Date()));
            editor.putInt("numberOfNoThanks", settings.getInt("numberOfNoThanks", 0) + 1);
            editor.apply();
            rateUsContainer.setVisibility(View.GONE);
        });

        Bundle arguments = getArguments();
        // getArguments() must be non-null here; a missing key reads as false, which starts the
        // fetch.
        boolean isForceRestartPack = arguments.getBoolean("isForceRefresh");

        // Refresh does not rebind the adaptor in place; it restarts the landing activity so the
        // screen is rebuilt from the updated repository.
        refreshButton.setOnClickListener((View v) -> {
            goToHomePageWithoutRefreshButton();
        });
        // isForceRestartPack is set to true if the user already went through this drill, but app is still not restarted yet,

        if (isForceRestartPack == false) {
            // The spinner and status text show while the fetch runs; the refresh button stays
            // hidden until LookForNewStickers finds more stickers.
            refreshProgress.setVisibility(View.VISIBLE);
            refreshStatus.setVisibility(View.VISIBLE);
            refreshStatus.setText("Looking for new stickers...");
            refreshButton.setVisibility(View.GONE);
            Log.d(this.getClass().getName(), "Looking for new stickers...");
            // db must be set before the task is built, since the task keeps its own reference to
            // it.
            initializeFirestore();
            // The host activity must be a LandingActivity, or this cast throws ClassCastException.
            new LookForNewStickers((LandingActivity) getActivity(), db).execute();
        } else {
            refreshProgress.setVisibility(View.GONE);
            refreshStatus.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            Log.d(this.getClass().getName(), "Force restart. So update to date now.");
        }

        return rootView;
    }

    /**
     * Starts LandingActivity with isForceRefresh true, the same key onCreateView reads from its
     * arguments, then finishes the current activity; overridePendingTransition(0, 0) drops the
     * switch animation.
     */
    private void goToHomePageWithoutRefreshButton() {
        Intent intent = new Intent(getContext(), LandingActivity.class);
        intent.putExtra("isForceRefresh", true);
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);

    }

    /**
     * Turns on local persistence for the shared Firestore instance before LookForNewStickers runs
     * its query.
     */
    private void initializeFirestore() {
        db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        db.setFirestoreSettings(settings);
    }

    /**
     * Returns now minus six calendar days, keeping the time of day. The lenient Calendar rolls a
     * day below 1 into the previous month, so on March 3 the value -3 resolves to February 25 in a
     * non-leap year.
     */
    private Date weekBackdate() {
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
        cal.setTime(today);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 6);
        return cal.getTime();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super drops everything the fragment and its views saved, so a recreated
        // fragment starts with no restored state and rebuilds from the repository.
        outState.clear();
    }

    /**
     * Fetches one image from a URL and decodes it in the background, then writes it to the given
     * file as WEBP on the main thread in onPostExecute.
     */
    private class DownloadImageInWhitelistedPack extends AsyncTask<String, Void, Bitmap> {
        File file;
        private String TAG = "DownloadImage";
        private Context context;
        private NewStickerPack newStickerPack;

        public DownloadImageInWhitelistedPack(final File file, final Context context, final NewStickerPack newStickerPack) {
            this.file = file;
            this.context = context;
            this.newStickerPack = newStickerPack;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            // Only urls[0] is used; every caller starts the task with exactly one URL.
            return downloadImageBitmap(urls[0]);
        }

        /**
         * Downloads image
         *
         * @param sUrl URL of image
         * @return Downloaded bitmap
         */
        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                // Any failure here, such as a bad URL or no network, is logged and leaves bitmap
                // null; decodeStream also returns null for data it cannot decode.
                InputStream inputStream = new URL(sUrl).openStream(); // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream); // Decode Bitmap
                inputStream.close();
                Log.d("downloaded file", file.getAbsolutePath());
            } catch (Exception e) {
                Log.d(TAG, "Exception downloading file, Something went wrong!");
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task deletes its target file, so the next exists() check sees it missing
            // and downloads it again.
            file.delete();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            saveImage(context, bitmap, file, newStickerPack);
        }

        public void saveImage(Context context, Bitmap b, File file, NewStickerPack newStickerPack) {
            // Opening the stream creates or truncates the target file, and try-with-resources
            // closes it even when compress throws.
            try (FileOutputStream fos = new FileOutputStream(file)) {

                // WEBP at quality 50. A null bitmap from a failed download throws here, and the
                // catch deletes the file just created so a later whitelist pass retries it.
                b.compress(Bitmap.CompressFormat.WEBP, 50, fos);

                Log.d("File saved", file.getAbsolutePath() + " " + file.length() / 1024);
            } catch (Exception e) {
                file.delete();
                Log.d("saveImage", "Exception 2, Something went wrong!");
                e.printStackTrace();
            }

        }
    }

    // this class checks if the user can have access to the sticker pack
    // if a user does get access, we will download the stickers
    class WhiteListCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private NewStickerPack newStickerPack;

        WhiteListCheckAsyncTask(Context context, NewStickerPack newStickerPack) {
            this.context = context;
            this.newStickerPack = newStickerPack;
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // The whitelist lookup runs off the main thread; its result is handled in
            // onPostExecute on the main thread.
            return WhitelistCheck.isWhitelisted(context, newStickerPack.identifier);
        }

        @Override
        protected void onPostExecute(final Boolean isWhitelisted) {
            // The flag is stored on the pack object itself, which is the same object held in the
            // fetched list.
            newStickerPack.isWhitelisted = isWhitelisted;
            if (isWhitelisted) {
                // Images live in filesDir/<pack identifier>/; mkdir creates only this one level,
                // and filesDir already exists.
                File newStickerPackFolder = new File(context.getFilesDir(), newStickerPack.identifier);
                if (!newStickerPackFolder.exists()) {
                    newStickerPackFolder.mkdir();
                }
                File titleIconFile = new File(newStickerPackFolder, newStickerPack.titleIcon);
                // Only files not yet on disk are downloaded, so a rerun fetches just new or
                // previously failed images, with one task per image.
                if (!titleIconFile.exists()) {
                    new DownloadImageInWhitelistedPack(titleIconFile, context, newStickerPack).execute(newStickerPack.titleURL);
                }

                for (NewSticker sticker : newStickerPack.stickers) {
                    File stickerImageFile = new File(newStickerPackFolder, sticker.imageFile);
                    if (!stickerImageFile.exists()) {
                        new DownloadImageInWhitelistedPack(stickerImageFile, context, newStickerPack).execute(sticker.imageURL);
                    } else {
                        Log.d("File already exists", stickerImageFile.getAbsolutePath());
                    }
                }
            }

        }
    }

    class LookForNewStickers extends AsyncTask<Void, Void, Task<QuerySnapshot>> {
        /**
         * A weak reference keeps this task from holding the activity alive while the query is
         * pending.
         */
        private final WeakReference<LandingActivity> contextWeakReference;
        private ArrayList<NewStickerPack> newlyLoadedStickerPacks;
        private FirebaseFirestore db;

        LookForNewStickers(LandingActivity context, FirebaseFirestore db) {
            this.contextWeakReference = new WeakReference<>(context);
            this.db = db;
            newlyLoadedStickerPacks = new ArrayList<>();
        }

        /**
         * Starts one whitelist task per fetched pack; image downloads follow only for packs that
         * pass.
         */
        private void downloadNewAndMissingStickers() {
            for (NewStickerPack newStickerPack : newlyLoadedStickerPacks) {
                new WhiteListCheckAsyncTask(contextWeakReference.get(), newStickerPack).execute();
            }
        }

        /**
         * Serializes the whole fetched list with Gson and overwrites new_contents.json in the
         * private files directory; the File object only supplies the name and the logged path, and
         * write failures are only logged.
         */
        private void saveContentsToFile() {
            Gson gson = new Gson();
            String contents = gson.toJson(this.newlyLoadedStickerPacks);
            File file = new File(contextWeakReference.get().getFilesDir(), "new_contents.json");
            Log.d("file", file.getAbsolutePath());
            FileOutputStream outputStream;
            try {
                outputStream = contextWeakReference.get().openFileOutput(file.getName(), Context.MODE_PRIVATE);
                outputStream.write(contents.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Total stickers across all packs, e.g. packs of 30 and 20 give 50.
         */
        private int stickersCount(List<NewStickerPack> newStickerPackList) {
            int sum = 0;
            for (NewStickerPack stickerPack : newStickerPackList) {
                sum += stickerPack.stickers.size();
            }
            return sum;
        }

        @Override
        protected Task<QuerySnapshot> doInBackground(Void... voids) {
            Log.d(this.getClass().getName(), "Started fetching db content");
            // This only starts the query and returns its Task. The work happens in the listener,
            // which Firestore runs on the main thread, so it can change views directly;
            // onPostExecute runs before the data has arrived.
            return this.db.collection("sticker_packs")
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            assert (task.getResult() != null);
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                // Each document becomes a NewStickerPack through Firestore's
                                // field-name mapping, and the list keeps the query's order.
                                newlyLoadedStickerPacks.add(document.toObject(NewStickerPack.class));

                            }
                            // New content has been fetched
                            Log.d(getClass().getName(), "DB fetch successful. Now comparing old and new. New Length " + newlyLoadedStickerPacks.size());
                            // the `new stickers` have to be saved before content provider is notified of change
                            saveContentsToFile();
                            // The three null arguments pass no values or selection; the call only
                            // signals the force_update path of the provider.
                            contextWeakReference.get().getContentResolver().update(
                                    Uri.parse("content://whatsapp.vadivelu.tamil.stickercontentprovider/force_update"), null, null, null);
                            downloadNewAndMissingStickers();
                            // New stickers is saved. Missing and new stickers download triggered
                            int old_length = stickersCount(HomeFragment.this.stickerPacksFromRepository);
                            int new_length = stickersCount(newlyLoadedStickerPacks);

                            // compare the sticker counts to decide whether new stickers are available

                            Log.d(getClass().getName(), "Repo count " + old_length + ". New sticker count " + new_length);

                            // More stickers in total counts as new content, e.g. 50 in the
                            // repository against 55 fetched. The repository then takes the fetched
                            // list and the refresh button reloads the screen from it. Equal or
                            // lower totals leave the repository untouched, even if the packs
                            // themselves changed.
                            if (old_length < new_length) {
                                HomeFragment.this.refreshButton.setVisibility(View.VISIBLE);
                                HomeFragment.this.refreshStatus.setVisibility(View.VISIBLE);
                                HomeFragment.this.refreshStatus.setText("New stickers available!");
                                HomeFragment.this.refreshProgress.setVisibility(View.GONE);
                                StickerRepository.getInstance().setStickerPacks(newlyLoadedStickerPacks);
                                Log.d(getClass().getName(), "New stickers available");
                            } else {
                                HomeFragment.this.refreshStatus.setVisibility(View.GONE);
                                HomeFragment.this.refreshButton.setVisibility(View.GONE);
                                HomeFragment.this.refreshProgress.setVisibility(View.GONE);
                                Toast.makeText(contextWeakReference.get(), "Stickers are up to date.", Toast.LENGTH_SHORT).show();

                                Log.d(getClass().getName(), "Up to date. New stickers are NOT available");
                            }


                        } else {
                            // A failed query is only logged; the views set before the fetch are
                            // left as they were.
                            Log.w("Entry Async", "Error getting documents.", task.getException());
                        }
                    });
        }

        @Override
        protected void onPostExecute(final Task<QuerySnapshot> task) {
            super.onPostExecute(task);
        }
    }
}
