package com.belritra.base.system;

import android.content.Context;

/**
 * Looks up the app's own resources by name.
 */
public class SbResourceUtils {

    /**
     * Returns the id of the named resource of the given type in the app's package, 0 when there is
     * none.
     */
    public static int getResIdentifier(Context context, String name, String type) {
        // Looked up by name at run time, so a renamed or missing resource gives 0 rather than a
        // build error.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
