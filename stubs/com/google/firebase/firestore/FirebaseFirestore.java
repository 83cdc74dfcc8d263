/*
 * Stand-in for Cloud Firestore, a server that can't be reached here: only the members that the
 * app calls. Each collection is read from <dir>/<collection>.json, a JSON array of documents,
 * where <dir> is the system property "firestore.data.dir" (default: the sample data in
 * stubs/data).
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean started;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Like Firestore, refuses changed settings once the instance has run a query; settings equal
     * to those in force are accepted again.
     */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (started && !settings.equals(this.settings)) {
            throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no longer be changed.");
        }
        this.settings = settings;
    }

    public synchronized CollectionReference collection(String collectionPath) {
        started = true;
        return new CollectionReference(collectionPath);
    }
}
