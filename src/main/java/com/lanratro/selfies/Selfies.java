/*
 * Sets up the app's shared services when the Android process starts and tells the datastore how to
 * open its database and which model classes it holds. The static block sets Volley's log tag and
 * turns its debug logging off before any instance exists. onCreate builds one request queue, then
 * initializes the datastore, the API client and the preloader in that order, and finally passes
 * the application to the build's app type hook. openDatabase and configure are the datastore
 * configuration callbacks.
 */
package com.lanratro.selfies;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.lanratro.selfies.api.Api;
import com.lanratro.selfies.model.Channel;
import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.Like;
import com.lanratro.selfies.model.PendingUpload;
import com.lanratro.selfies.model.Selfie;
import com.lanratro.selfies.model.SelfieReadState;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.SelfiePreloader;
import com.lanratro.selfies.stream.StreamSelfie;

/**
 * Android Application class. Used for accessing singletons.
 */
public class Selfies extends Application implements Datastore.Configuration {

    public static final String TAG = "Selfies";
    private static final String DATABASE_NAME = "selfies.sqlite3";

    private static RequestQueue sRequestQueue;

    static {
        Log.d(TAG, "Volley logging: " + "Selfies");
        VolleyLog.setTag("Selfies.Net");
        VolleyLog.DEBUG = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is built first because Api.initialize takes it as an argument; it is kept in a
        // static field for the life of the process.
        sRequestQueue = Volley.newRequestQueue(this);
        // The datastore is initialized before the API because Api.initialize is passed
        // Datastore.getInstance().
        Datastore.initialize(this);
        Api.initialize(this, sRequestQueue, Datastore.getInstance());
        SelfiePreloader.initialize(this);
        BuildConfig.APP_TYPE.afterCreateApplication(this);
    }

    @Override
    public SQLiteDatabase openDatabase() {
        // MODE_PRIVATE keeps the SQLite file private to this app, and the null cursor factory
        // selects the default cursors.
        return openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
    }

    @Override
    public void configure(Datastore ds) {
        ds.registerModel(Selfie.class);
        ds.registerModel(StreamSelfie.class);
        ds.registerModel(SelfieReadState.class);
        ds.registerModel(PendingUpload.class);
        ds.registerModel(Like.class);
        ds.registerModel(Channel.class);
        ds.registerModel(SelfieRelation.class);
    }

    public static Datastore getDatastore(){
        return Datastore.getInstance();
    }
}
