// Stand-in for com.google.firebase.FirebaseApp (Firebase, late 2018): initialisation only.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Needs no options resources, so it never returns null as Firebase can.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.applicationContext != context.getApplicationContext())
            instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }
}
