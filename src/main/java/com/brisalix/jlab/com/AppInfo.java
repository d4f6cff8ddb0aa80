/*
 * Looks up the app's display name: getAppNameId reads the label's resource id from the application
 * info, and getAppName turns that id into text.
 */
package com.brisalix.jlab.com;

import android.content.Context;

/**
 * The app's name, the text a share falls back to when no track is named.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's name.
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
