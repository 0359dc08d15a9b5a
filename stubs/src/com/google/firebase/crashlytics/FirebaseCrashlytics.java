/*
 * Stand-in for Firebase Crashlytics (not rebuilt here): the collection switch is kept; there are
 * never unsent reports, so nothing is sent.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    private boolean collectionEnabled;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void checkForUnsentReports() {
    }

    public void sendUnsentReports() {
    }
}
