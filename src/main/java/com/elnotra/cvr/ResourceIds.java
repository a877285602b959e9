/*
 * Holds one Context and looks up resource ids by name from it.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.content.res.Resources;

/**
 * Finds the plug-in's resources by type and name in the host's package. CVRPlugin calls init
 * before any view is made.
 */
public final class ResourceIds {
    /**
     * Stays null until init. getResources and getId then throw NullPointerException.
     */
    private static Context context;

    static void init(Context c) {
        context = c;
    }

    static Resources getResources() {
        return context.getResources();
    }

    public static int getId(String type, String name) {
        // getIdentifier returns 0 when the package has no resource of that type and name.
        return getResources().getIdentifier(name, type, context.getPackageName());
    }
}
