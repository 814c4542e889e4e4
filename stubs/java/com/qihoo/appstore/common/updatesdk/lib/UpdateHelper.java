/*
 * STAND-IN for an app store's update SDK (not available here). A manual update check asks the
 * store whether a newer version of the package is offered; this stand-in has no store behind it,
 * so it always tells the user that none is offered.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;
import android.widget.Toast;

public class UpdateHelper {

    private static final UpdateHelper instance = new UpdateHelper();

    private Context context;

    public static UpdateHelper getInstance() {
        return instance;
    }

    /** themeColor colours the SDK's own update dialog, which this stand-in never shows. */
    public void init(Context context, int themeColor) {
        this.context = context;
    }

    public void setDebugMode(boolean debug) {
    }

    public void manualUpdate(String packageName) {
        Toast.makeText(context, "No newer version of " + packageName + " is offered", Toast.LENGTH_SHORT).show();
    }
}
