/*
 * Shows every pack held by StickerRepository in a vertical list. Each row adds an ADD or ADDED
 * button to the shared pack row, and its state comes from a WhitelistCheck query to WhatsApp made
 * on each bind. Tapping ADD starts DownloadPackAsyncTask with the application context. The task
 * writes the tray and sticker images under filesDir/identifier/ on a background thread and reports
 * start, progress and completion as local broadcasts, so the fragment holds no download state
 * itself.
 */
package com.example.funnytamil.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.funnytamil.R;
import com.example.funnytamil.WhitelistCheck;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * BROWSE tab: every pack of StickerRepository, each with a button that reads ADDED when WhatsApp
 * has the pack and ADD otherwise. ADD downloads the pack, which LandingActivity follows through
 * local broadcasts.
 */
public class BrowseFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Read once, when the view is created; packs set in the repository later appear only when
        // the view is recreated.
        List<NewStickerPack> stickerPacks = StickerRepository.getInstance().getStickerPacks();
        // With no packs yet, HomeFragment sends the user back to the entry screen.
        if (stickerPacks != null) {
            recyclerView.setAdapter(new BrowseAdapter(stickerPacks));
        }
        return recyclerView;
    }

    /**
     * The pack list of NewStickerPackRecycleAdapter (name, tray image, tap opens the pack) with an
     * ADD or ADDED button on each row.
     */
    static class BrowseAdapter extends NewStickerPackRecycleAdapter {

        BrowseAdapter(List<NewStickerPack> stickerPacks) {
            super(stickerPacks);
        }

        @NonNull
        @Override
        public PackViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new BrowseViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_browse_pack, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PackViewHolder holder, int i) {
            // The base bind sets the name, the tray image and the row tap that opens details; this
            // override only adds the button.
            super.onBindViewHolder(holder, i);
            NewStickerPack stickerPack = stickerPacks.get(i);
            Context context = holder.itemView.getContext();
            Button addButton = ((BrowseViewHolder) holder).addButton;
            // Queried on each bind, so a row scrolled back into view shows WhatsApp's current
            // answer.
            boolean added = WhitelistCheck.isWhitelisted(context, stickerPack.identifier);
            addButton.setText(added ? "ADDED" : "ADD");
            // An added pack gets a disabled button, so its click listener never fires.
            addButton.setEnabled(!added);
            // The task keeps the application context until it ends, and that context outlives this
            // row and its activity.
            addButton.setOnClickListener(view ->
                    new DownloadPackAsyncTask(context.getApplicationContext(), stickerPack).execute());
        }

        static class BrowseViewHolder extends PackViewHolder {
            Button addButton;

            BrowseViewHolder(View view) {
                super(view);
                addButton = view.findViewById(R.id.addButton);
            }
        }
    }

    /**
     * Saves the tray icon and every sticker image into filesDir/identifier/ as WebP, broadcasting
     * "started_download", then "downloading_pack" with the percentage done, then
     * "add_to_whatsapp". A failed image leaves no file.
     */
    static class DownloadPackAsyncTask extends AsyncTask<Void, Integer, Void> {
        private final Context context;
        private final NewStickerPack stickerPack;

        DownloadPackAsyncTask(Context context, NewStickerPack stickerPack) {
            this.context = context;
            this.stickerPack = stickerPack;
        }

        /**
         * Local broadcasts stay inside this process.
         */
        private void broadcast(Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute() {
            broadcast(new Intent("started_download")
                    .putExtra("pack_name", stickerPack.name)
                    .putExtra("identifier", stickerPack.identifier));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File packFolder = new File(context.getFilesDir(), stickerPack.identifier);
            // mkdirs does nothing if the folder already exists, and each FileOutputStream
            // overwrites, so adding a pack again rewrites the same files.
            packFolder.mkdirs();
            List<NewSticker> stickers = stickerPack.stickers;
            // One step for the tray plus one per sticker. With 3 stickers, total is 4 and progress
            // goes 25, 50, 75, 100. The last step is always exactly 100, and a pack with no
            // stickers publishes 100 right after the tray.
            int total = stickers.size() + 1;
            saveImage(stickerPack.titleURL, new File(packFolder, stickerPack.titleIcon));
            publishProgress(100 / total);
            for (int i = 0; i < stickers.size(); i++) {
                saveImage(stickers.get(i).imageURL, new File(packFolder, stickers.get(i).imageFile));
                // i + 2 counts the tray plus stickers 0 through i; for example, i = 0 with total 4
                // gives 2 * 100 / 4 = 50.
                publishProgress((i + 2) * 100 / total);
            }
            return null;
        }

        private void saveImage(String url, File file) {
            try (InputStream inputStream = new URL(url).openStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                // An answer that is not an image decodes to null, and the compress call then
                // throws into the same catch.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // Lossy WebP at quality 50.
                bitmap.compress(Bitmap.CompressFormat.WEBP, 50, fos);
            } catch (Exception e) {
                // Removes the partly written or empty file, so a failed image leaves nothing for
                // the provider to serve.
                file.delete();
                Log.d("DownloadPack", "Could not save " + url, e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread, with one broadcast per published value.
            broadcast(new Intent("downloading_pack").putExtra("progress", progress[0]));
        }

        @Override
        protected void onPostExecute(Void result) {
            // Sent once the background loop ends, whichever images were saved; the extra names the
            // pack to add.
            broadcast(new Intent("add_to_whatsapp").putExtra("identifier", stickerPack.identifier));
        }
    }
}
