/*
 * Stand-in for a Cloud Firestore collection (see FirebaseFirestore in this folder): get() reads
 * the collection's JSON file and completes a real play-services Task with its documents, or
 * fails it with the exception when the file is missing or unreadable.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        try {
            File file = new File(System.getProperty("firestore.data.dir", "stubs/data"), path + ".json");
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            for (JsonElement document : JsonParser.parseString(json).getAsJsonArray()) {
                documents.add(new QueryDocumentSnapshot(document.getAsJsonObject()));
            }
            source.setResult(new QuerySnapshot(documents));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
