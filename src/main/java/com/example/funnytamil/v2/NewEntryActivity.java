/*
 * Entry screen that sets up crash reporting, Fresco and Firestore with offline persistence,
 * subscribes to the sticker alert topic and, on Android O and later, creates the notification
 * channel. It then loads the sticker pack list and opens LandingActivity. If the cached JSON file
 * in internal storage exists and is non-empty, it is parsed. Otherwise the Firestore collection is
 * fetched, saved to that file, and the content provider is told through its force_update path. In
 * both cases the list is put in StickerRepository before LandingActivity starts. After a network
 * fetch, each pack also gets a whitelist check, and each whitelisted pack gets its missing tray
 * icon and sticker images downloaded and saved as WEBP files in a folder named after the pack.
 */
package com.example.funnytamil.v2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.example.funnytamil.BaseActivity;
import com.example.funnytamil.R;
import com.example.funnytamil.StickerContentProvider;
import com.example.funnytamil.WhitelistCheck;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NewEntryActivity extends BaseActivity {

    private FirebaseFirestore db;

    private void initializeFirestore() {
        db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings firestoreSettings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        // Firestore settings must be applied before the instance is first used, so this runs
        // before any query is built in onCreate.
        db.setFirestoreSettings(firestoreSettings);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Fresco has to be initialized before any SimpleDraweeView is inflated, such as the
        // sticker items shown later.
        Fresco.initialize(this);
        setContentView(R.layout.activity_new_entry);

        initializeFirestore();
        overridePendingTransition(0, 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        FirebaseMessaging.getInstance().subscribeToTopic("sticker_alerts");
        // Create channel to show notifications.
        String channelId = "sticker_kadai_notif";
        String channelName = "New sticker alert";
        // This 0 is never used as is. The channel is only built on O and later, where the value is
        // replaced with IMPORTANCE_HIGH.
        int importance = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, importance);
            notificationChannel.setDescription("New stickers added!");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Uses the same file name that saveContentsToFile writes. A missing file means nothing has
        // been fetched yet, so the network path is taken.
        File file = new File(getFilesDir(), "new_contents.json");
        if (!file.exists()) {
            Log.d(getClass().getName(), "Fresh start. Fetching stickers from DB.");
            new LoadStickersAsync(this, db).execute();
        } else {
            new LoadOfflineStickersAsync(this, db, file).execute();
        }
    }

    /**
     * Parses the cached pack list off the main thread and opens the landing screen with it. If the
     * file is empty or unreadable, it hands off to LoadStickersAsync instead.
     */
    class LoadOfflineStickersAsync extends AsyncTask<Void, Void, ArrayList<NewStickerPack>> {
        private File contentsFile;
        private final FirebaseFirestore db;


        private final WeakReference<NewEntryActivity> contextWeakReference;

        LoadOfflineStickersAsync(NewEntryActivity context, FirebaseFirestore db, File file) {
            this.contextWeakReference = new WeakReference<>(context);
            this.db = db;
            this.contentsFile = file;
        }

        @Override
        protected ArrayList<NewStickerPack> doInBackground(Void... voids) {
            Log.d(getClass().getName(), "Data already present. Loading from file.");
            String contents = null;
            try {
                // A read failure is only printed, which leaves contents null and sends it down the
                // network fallback below.
                contents = StickerContentProvider.fileToString(contentsFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //if contents is empty fetch from DB and save it to file

            if (contents == null || contents.isEmpty()) {
                // Returning null tells onPostExecute to do nothing, so the landing screen is
                // started only once, by the fetch task.
                new LoadStickersAsync(contextWeakReference.get(), db).execute();
                return null;
            }

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // NewStickerPack objects rather than untyped maps.
            Type listType = new TypeToken<List<NewStickerPack>>() {
            }.getType();
            return gson.fromJson(contents, listType);
        }

        @Override
        protected void onPostExecute(ArrayList<NewStickerPack> stickerPacks) {
            // LoadStickersAsync opens the landing screen itself once the fetch is done.
            if (stickerPacks == null) return;
            Intent intent = new Intent(contextWeakReference.get(), LandingActivity.class);
            // The repository has to be filled before LandingActivity starts, because its onCreate
            // reads the list straight away.
            StickerRepository.getInstance().setStickerPacks(stickerPacks);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }

    }

    /**
     * doInBackground only starts the Firestore query and returns its Task at once, and the Task is
     * not used afterwards. All the real work happens in the completion listener, in this order:
     * collect the packs, write the cache file, notify the provider, open the landing screen, then
     * start the whitelist checks.
     */
    class LoadStickersAsync extends AsyncTask<Void, Void, Task<QuerySnapshot>> {

        private final WeakReference<NewEntryActivity> contextWeakReference;
        private FirebaseFirestore db;
        private ArrayList<NewStickerPack> stickerPacks;


        LoadStickersAsync(NewEntryActivity context, FirebaseFirestore db) {
            this.contextWeakReference = new WeakReference<>(context);
            this.db = db;
            // The list is created once per task, so each fetch adds documents to an empty list.
            stickerPacks = new ArrayList<>();
        }


        @Override
        protected Task<QuerySnapshot> doInBackground(Void... voids) {
            return db.collection("sticker_packs")
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                stickerPacks.add(document.toObject(NewStickerPack.class));
                            }
                            // Written before the provider update and before leaving this screen,
                            // so the next launch finds the file and takes the offline path.
                            saveContentsToFile();
                            NewEntryActivity.this.getContentResolver()
                                    .update(Uri.parse("content://whatsapp.vadivelu.tamil.stickercontentprovider/force_update"), null, null, null);
                            goToLandingPage();
                            downloadNewAndMissingStickers();
                        } else {
                            // On failure the error is only logged, and the entry screen stays open
                            // with no landing screen started.
                            Log.w("Entry Async", "Error getting documents.", task.getException());
                        }
                    });
        }

        private void downloadNewAndMissingStickers() {

            //Main check for missing stickers in a pack
            for (NewStickerPack pack : stickerPacks) {
                // Each pack gets its own whitelist task, and only whitelisted packs go on to
                // download images.
                new WhiteListCheckAsyncTask(contextWeakReference.get(), pack).execute();
            }
        }

        private void goToLandingPage() {
            NewEntryActivity activity = contextWeakReference.get();
            // Go to the next Activity
            StickerRepository.getInstance().setStickerPacks(stickerPacks);
            activity.startActivity(new Intent(activity, LandingActivity.class));
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }

        private void saveContentsToFile() {
            //Save everything to a file
            Gson gson = new Gson();
            String contents = gson.toJson(stickerPacks);

            File path = contextWeakReference.get().getFilesDir();
            File file = new File(path, "new_contents.json");

            Log.d("file", file.getAbsolutePath());

            FileOutputStream stream;
            try {
                // openFileOutput with the bare name writes into getFilesDir(), which is the same
                // path logged above. MODE_PRIVATE replaces any earlier contents.
                stream = contextWeakReference.get().openFileOutput(file.getName(), Context.MODE_PRIVATE);
                stream.write(contents.getBytes());
                stream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks on a background thread whether a pack is whitelisted and records the answer on the
     * pack object. For whitelisted packs, it starts one download task for each missing image: the
     * tray icon first, then each sticker whose file does not exist yet.
     */
    class WhiteListCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private NewStickerPack newStickerPack;


        WhiteListCheckAsyncTask(Context context, NewStickerPack stickerPack) {
            this.context = context;
            this.newStickerPack = stickerPack;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return WhitelistCheck.isWhitelisted(context, newStickerPack.identifier);
        }

        @Override
        protected void onPostExecute(Boolean isWhitelisted) {


            newStickerPack.isWhitelisted = isWhitelisted;

            if (isWhitelisted) {

                // Each pack's images go in a folder under internal storage named after the pack
                // identifier. The folder is created only if it does not exist.
                File dataDir = new File(context.getFilesDir(), newStickerPack.identifier);

                if (!dataDir.exists()) {
                    dataDir.mkdir();
                }

                File titleIconFile = new File(dataDir, newStickerPack.titleIcon);
                // The file names come from the pack model, so an image already on disk from an
                // earlier run is not downloaded again.
                if (!titleIconFile.exists()) {
                    new DownloadImageInWhitelistedPack(titleIconFile, context, newStickerPack).execute(newStickerPack.titleURL);
                }

                for (NewSticker sticker : newStickerPack.stickers) {
                    File file = new File(dataDir, sticker.imageFile);

                    if (file.exists()) {
                        Log.d("File already exists", file.getAbsolutePath());
                    } else {
                        new DownloadImageInWhitelistedPack(file, context, newStickerPack).execute(sticker.imageURL);
                    }

                }

            }
        }
    }

    /**
     * Downloads one image URL into a Bitmap on a background thread, then writes it to the target
     * file as WEBP at quality 50. A file that was cancelled or failed to save is deleted, so a
     * later whitelist check sees it as missing and tries again.
     */
    private class DownloadImageInWhitelistedPack extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";
        File file;
        private Context context;
        private NewStickerPack newStickerPack;

        public DownloadImageInWhitelistedPack(File file, Context context, NewStickerPack stickerPack) {
            this.file = file;
            this.context = context;
            this.newStickerPack = stickerPack;
        }

        private Bitmap downloadImageBitmap(String sUrl) {
            Bitmap bitmap = null;
            try {
                // Any download or decode error is caught below and leaves the bitmap null, and the
                // save step then handles it.
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
                Log.d("downloaded file", file.getAbsolutePath());
            } catch (Exception e) {
                Log.d(TAG, "Exception downloading file, Something went wrong!");
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadImageBitmap(urls[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Removes a partly written target so it is not taken as a finished image on the next
            // existence check.
            file.delete();
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            saveImage(context, bitmap, file, newStickerPack);
        }

        public void saveImage(Context context, Bitmap b, File imagePath, NewStickerPack stickerPack) {
            try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                b.compress(Bitmap.CompressFormat.WEBP, 50, fos);

                // The logged size is whole kilobytes. For example, 30,000 bytes logs as 29.
                Log.d("File saved", imagePath.getAbsolutePath() + " " + imagePath.length() / 1024);

            } catch (Exception e) {
                // Creating the FileOutputStream already creates the file, so a null bitmap or
                // write error would leave a bad file behind. Deleting it lets the image be fetched
                // again later.
                imagePath.delete();
                Log.d("saveImage", "Exception 2, Something went wrong!");
                e.printStackTrace();
            }
        }
    }

}
