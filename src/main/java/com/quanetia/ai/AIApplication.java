package com.quanetia.ai;

import android.app.Application;
import android.content.Context;

/**
 * The AI app's application: gives its context to code that has none of its own (network state,
 * settings read by the face services).
 */
public class AIApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
