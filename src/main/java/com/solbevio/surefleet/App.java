/*
 * Application subclass that prepares process-wide services at startup and exposes itself through a
 * static instance. onCreate starts Firebase, registers the activity lifecycle tracker and sets the
 * default Realm database. It then stores the instance, opens preferences, creates an external
 * folder, starts location tracking, restores the user id and logs a launch event. Other classes
 * reach the preferences, user id and files directory through getInstance().
 */
package com.solbevio.surefleet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.activeandroid.app.Application;
import com.solbevio.surefleet.model.UserEvent;
import com.google.firebase.FirebaseApp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class App extends Application {
    protected static App instance;
    public SharedPreferences preferences;
    private File appFilesDir;
    private String userId;

    public static App getInstance() {
        return instance;
    }

    private void initStorage() {
        preferences = getApplicationContext().getSharedPreferences("pref_key", Context.MODE_PRIVATE);
        File file  = new File(Environment.getExternalStorageDirectory().getPath() + "/4Sight/");
        if(!file.exists())
            file.mkdirs();
    }

    public void setUserId(String id) {
        userId = id;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before any other code loads classes from secondary
        // dex files.
        MultiDex.install(this);
    }

    public String getStoredUserId() {
        return userId;
    }

    public File getAppFilesDir() {
        return appFilesDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("4SightV1.realm")
                .deleteRealmIfMigrationNeeded()
                .build());

        // Assigned before the calls below, because they reach this object through getInstance().
        instance = this;
        appFilesDir = getApplicationContext().getFilesDir();

        App.getInstance().initStorage();
        LocationTracker.getInstance(this);
        // A missing preference yields the default "", so once startup finishes the stored id is
        // not null.
        if (App.getInstance().getStoredUserId() == null)
            App.getInstance().setUserId(App.getInstance().preferences.getString(getString(R.string.userID), ""));
        UserEvent.logEvent(null, UserEvent.EventType.LAUNCHED_APP, getApplicationContext());

    }
}
