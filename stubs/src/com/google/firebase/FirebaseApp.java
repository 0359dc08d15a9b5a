/*
 * Stand-in for Firebase's FirebaseApp (a crash and analytics service that is not rebuilt here):
 * initialisation is accepted and does nothing else.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
