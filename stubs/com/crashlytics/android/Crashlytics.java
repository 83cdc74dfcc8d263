/*
 * Plain stand-in for the Crashlytics crash-reporting kit, whose service can't be reached here.
 */
package com.crashlytics.android;

public class Crashlytics {
}
