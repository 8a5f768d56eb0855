/*
 * Stores the application context in a static field when the Application is created, so static code
 * such as Settings can reach assets without a context of its own.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps its context for code that has none at hand.
 */
public class GBApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * The application context, set once the application is created.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
