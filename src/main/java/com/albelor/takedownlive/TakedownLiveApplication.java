package com.albelor.takedownlive;

import android.app.Application;
import android.content.Context;

/**
 * The application; it keeps its context for code that runs outside an activity, such as the
 * messaging service.
 */
public class TakedownLiveApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getContext returns null before the application has been created.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
