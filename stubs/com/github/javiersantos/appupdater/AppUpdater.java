/*
 * Plain stand-in for the update checker: no app store is reachable here, so start() finds no
 * update and shows nothing.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.util.Log;

public class AppUpdater {
    public AppUpdater(Context context) {
    }

    public AppUpdater setButtonDoNotShowAgain(String text) {
        return this;
    }

    public void start() {
        Log.d("AppUpdater", "No update found.");
    }
}
