package com.example.funnytamil;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.example.funnytamil.v2.LandingActivity;
import com.example.funnytamil.v2.data.StickerRepository;
import com.example.funnytamil.v2.models.NewSticker;
import com.example.funnytamil.v2.models.NewStickerPack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.whatsapp.StickerWhitelistCheckProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh Firestore data folder, an empty repository and a WhatsApp stand-in
 * that has no pack; AsyncTasks run on the calling thread, their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Application app;
    protected File dataDir;
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void setUpApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs doInBackground inline on the calling thread; progress and post-execute callbacks
        // still wait on the main looper until idle runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dataDir = temp.newFolder();
        // Each test gets its own folder, so a collection written by one test does not carry into
        // the next.
        System.setProperty("firestore.data.dir", dataDir.getPath());
        // Clears any packs a previous test left in the process-wide singleton.
        StickerRepository.getInstance().setStickerPacks(null);
        // Activities of earlier tests stay registered with the process-wide broadcast manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StickerWhitelistCheckProvider.ADDED.clear();
        Robolectric.buildContentProvider(StickerWhitelistCheckProvider.class).create(StickerWhitelistCheckProvider.AUTHORITY);
        // The SimpleDraweeView rows need Fresco initialized before any layout holding them is
        // inflated.
        Fresco.initialize(app);
    }

    /**
     * Starts a loopback image server on a free port: /img/NAME answers the sample PNG, any other
     * path 404. Returns its base URL.
     */
    String startImageServer() throws IOException {
        // The path is relative to the test working directory.
        byte[] png = Files.readAllBytes(new File("stubs/data/images/sticker.png").toPath());
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/img/");
            // A length of -1 sends no body. Paths outside /img/ get a 404, which lets a test make
            // an image fail.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            // Closing ends the exchange, so the client's read completes.
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A stop delay of 0 closes the server at once and frees the port after each test.
            server.stop(0);
        }
    }

    static NewSticker sticker(String imageFile, String imageURL, Integer isNewCount) {
        NewSticker sticker = new NewSticker();
        sticker.imageFile = imageFile;
        sticker.imageURL = imageURL;
        sticker.isNewCount = isNewCount;
        return sticker;
    }

    static NewStickerPack pack(String identifier, Integer order, String comment, NewSticker... stickers) {
        NewStickerPack pack = new NewStickerPack();
        pack.identifier = identifier;
        pack.name = "Pack " + identifier;
        pack.titleIcon = "tray.webp";
        // A file URL with no file behind it, so downloading the tray fails and leaves no
        // tray.webp, which BrowseTest relies on.
        pack.titleURL = "file:///" + identifier + "/tray.png";
        pack.order = order;
        pack.comment = comment;
        // Arrays.asList gives a fixed-size list backed by the array.
        pack.stickers = Arrays.asList(stickers);
        return pack;
    }

    /** A pack that both HOME rows can show: it has an order and one new sticker. */
    static NewStickerPack pack(String identifier, int stickerCount) {
        NewSticker[] stickers = new NewSticker[stickerCount];
        for (int i = 0; i < stickerCount; i++) {
            stickers[i] = sticker(identifier + i + ".webp", "file:///" + identifier + "/" + i + ".png", i == 0 ? 1 : null);
        }
        return pack(identifier, 1, null, stickers);
    }

    void writeCollection(NewStickerPack... packs) throws IOException {
        // Named after the sticker_packs collection, inside the folder set as firestore.data.dir.
        Files.write(new File(dataDir, "sticker_packs.json").toPath(), new Gson().toJson(packs).getBytes(StandardCharsets.UTF_8));
    }

    File contentsFile() {
        return new File(app.getFilesDir(), "new_contents.json");
    }

    void writeContents(NewStickerPack... packs) throws IOException {
        // The same JSON list shape that StickerContentProvider parses into its packs.
        Files.write(contentsFile().toPath(), new Gson().toJson(packs).getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStartedActivity() {
        // Takes the oldest unread start, so each call returns the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    LandingActivity startLanding(boolean isForceRefresh, NewStickerPack... packs) {
        // The packs go into the repository first, so the fragments built during setup find them.
        StickerRepository.getInstance().setStickerPacks(Arrays.asList(packs));
        Intent intent = new Intent(app, LandingActivity.class).putExtra("isForceRefresh", isForceRefresh);
        // setup runs create through resume, and visible attaches the window, so list rows get laid
        // out and can be read by child index.
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, intent).setup().visible().get();
        // Delivers work posted to the main looper during startup.
        idle();
        return activity;
    }

    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type, and fails with a named AssertionError
        // when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static List<NewStickerPack> repositoryPacks() {
        return StickerRepository.getInstance().getStickerPacks();
    }
}
