package com.quanetia.ai;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the screens that are alive; AIBaseActivity adds each one after its setup and removes it in
 * onDestroy.
 */
public class AIAppManager {

    private static volatile AIAppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AIAppManager() {
    }

    public static AIAppManager getInstance() {
        if (instance == null) {
            synchronized (AIAppManager.class) {
                if (instance == null) {
                    instance = new AIAppManager();
                }
            }
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
